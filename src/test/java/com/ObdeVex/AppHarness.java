/*
 * Static helpers the Robolectric tests share to drive the app. startHost brings up the
 * StatuteServer and mounts external storage, and startMain and installLaws bring the app to a
 * ready state. The other helpers tap views, follow the intents an activity started and wait on
 * conditions. Results produced on background threads only appear after the main looper runs, so
 * every wait goes through waitUntil, which idles the looper between polls. Dialog and toast checks
 * read Robolectric's shadow records of what was last shown.
 */
package com.ObdeVex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import statute.StatuteServer;

/** The app's host as the tests use it: the stand-in server, a mounted card, and the main looper. */
final class AppHarness {
	private AppHarness() {
	}

	static void startHost() throws Exception {
		StatuteServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time: 20000 ms with a 10 ms sleep per round gives at most
		// about 2000 polls, fewer when idling takes time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs whatever background work has posted to the main thread, so the
			// condition sees those results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The failure text carries the latest alert dialog's message, which shows what the
				// app last reported.
				fail("timed out; last dialog: " + (dialog() == null ? null : message(dialog())));
			}
			Thread.sleep(10);
		}
	}

	/** Starts MainActivity and waits until its database is open. */
	static ActivityController<MainActivity> startMain() throws Exception {
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// dbLoaded is read from the application-wide manager, so the check sees the state shared
		// with every other screen.
		waitUntil(() -> manager(main.get()).dbLoaded);
		return main;
	}

	/** Opens the download screen once the check lists the server's databases. */
	static LawDownloadActivity openDownload() throws Exception {
		LawDownloadActivity screen = Robolectric.buildActivity(LawDownloadActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null);
		// populateItems lays out the rows, so getChildAt returns real row views for toggle and for
		// the tests that inspect checkboxes.
		shadowOf(list).populateItems();
		return screen;
	}

	/** Taps rows of the download screen, each toggling its tick. */
	static void toggle(LawDownloadActivity screen, int... rows) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		for (int row : rows) {
			// The row's view is passed along with the position and the id, both set to the row
			// index.
			list.performItemClick(list.getChildAt(row), row, row);
		}
	}

	/** Downloads what the download screen has ticked (every free database, unless toggled). */
	static void download(LawDownloadActivity screen) throws Exception {
		screen.findViewById(R.id.btn_down).performClick();
		// Blocks until the success dialog appears, so callers can assume the download finished.
		dialogSaying("恭喜!已成功下载所选法规！");
	}

	/** Starts the app and downloads the stand-in's free databases, law_r and law_g. */
	static MainActivity installLaws() throws Exception {
		MainActivity main = startMain().get();
		download(openDownload());
		return main;
	}

	/** Starts the activity that the last one started, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends android.app.Activity> T next(android.app.Activity from) throws Exception {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is loaded by the name in the intent's component; the unchecked cast trusts the
		// caller's T.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Passing the intent gives the new activity the extras the starting screen put in.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the list of a screen shows the number of rows. */
	static ListView listShowing(android.app.Activity screen, int rows) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitUntil(() -> list.getVisibility() == android.view.View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() == rows);
		return list;
	}

	/** Taps a row of a list of laws and opens the law in the reading view, as the list asks. */
	static LawViewActivity read(LawBrowseActivity browse, int row) throws Exception {
		((ListView) browse.findViewById(R.id.list)).performItemClick(null, row, row);
		// peek leaves the intent in the queue, so a later getNextStartedActivityForResult on the
		// same screen still finds it, as keepsAndDeletesFavourites needs.
		android.content.Intent intent = shadowOf(browse).peekNextStartedActivityForResult().intent;
		LawViewActivity view = Robolectric.buildActivity(LawViewActivity.class, intent).setup().get();
		// currentLaw is only set once the law has loaded, so returning earlier would let a test
		// read an empty view.
		waitUntil(() -> view.currentLaw != null);
		return view;
	}

	/** A context menu item chosen on a row of a list. */
	static android.view.MenuItem contextItem(int itemId, final int row) {
		return new org.robolectric.fakes.RoboMenuItem(itemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info has no target view and carries row as both the position and the
				// id.
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}

	static void waitForToast(String text) throws Exception {
		waitUntil(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** Counts the rows of a table of the app's database. */
	static int count(LawDatabase db, String table) {
		// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table
		// and the result is 0.
		android.database.Cursor cursor = db.query("select count(*) from " + table);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	static ObdeVexManager manager(android.content.Context context) {
		return ((MainApp) context.getApplicationContext()).getAppState();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a shown alert dialog whose message starts with the text. */
	static AlertDialog dialogSaying(String text) throws Exception {
		// A one-element array lets the lambda hand its match back, since it cannot assign a local
		// variable.
		final AlertDialog[] found = new AlertDialog[1];
		waitUntil(() -> {
			for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
				// Every shown dialog is checked, so when several match, the last one in the shown
				// list is returned.
				if (shown instanceof AlertDialog && message((AlertDialog) shown).startsWith(text)) {
					found[0] = (AlertDialog) shown;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into the text "null", so startsWith callers never
		// see a null.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the button's handler posted, so the caller sees its effects
		// immediately.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
