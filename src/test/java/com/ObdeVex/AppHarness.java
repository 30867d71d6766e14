package com.ObdeVex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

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
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out; last dialog: " + (dialog() == null ? null : message(dialog())));
			}
			Thread.sleep(10);
		}
	}

	/** Starts MainActivity and waits until its database is open. */
	static ActivityController<MainActivity> startMain() throws Exception {
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> manager(main.get()).dbLoaded);
		return main;
	}

	static ObdeVexManager manager(android.content.Context context) {
		return ((MainApp) context.getApplicationContext()).getAppState();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a shown alert dialog whose message starts with the text. */
	static AlertDialog dialogSaying(String text) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitUntil(() -> {
			for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
				if (shown instanceof AlertDialog && message((AlertDialog) shown).startsWith(text)) {
					found[0] = (AlertDialog) shown;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
