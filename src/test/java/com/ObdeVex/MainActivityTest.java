/*
 * Robolectric tests for MainActivity, built the way Robolectric starts it from the manifest: the
 * first start copies the database and welcomes the user, later starts keep it, and card mount and
 * removal broadcasts reopen or close it. A helper restarts the app with a law table installed to
 * reach the reminders, the new-law notice and the newer-version offer. The trial check reads a
 * stored day count, and the back key asks before leaving.
 */
package com.ObdeVex;

import static com.ObdeVex.AppHarness.click;
import static com.ObdeVex.AppHarness.dialog;
import static com.ObdeVex.AppHarness.manager;
import static com.ObdeVex.AppHarness.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start: MainActivity as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void startHost() throws Exception {
		AppHarness.startHost();
	}

	@Test
	public void showsFiveMainButtons() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] ids = { R.id.main_tb_all_law, R.id.main_tb_search_law, R.id.main_tb_update_law, R.id.main_tb_fav, R.id.main_tb_setting };
		for (int id : ids) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void firstStartCopiesTheDatabaseAndWelcomes() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The first dialog shown is the progress dialog of the copy.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("正在初始化数据,请稍候...", String.valueOf(shadowOf(progress).getMessage()));
		AppHarness.waitUntil(() -> manager(main.get()).dbLoaded);
		// A finished copy leaves the bar at 1 of 1.
		assertEquals(1, progress.getMax());
		assertEquals(1, progress.getProgress());
		assertEquals("初始化数据成功!", ShadowToast.getTextOfLatestToast());
		// The done flag set to "1" marks the copy as finished, so the next start skips it.
		assertEquals("1", manager(main.get()).dbHelper.getDoneFlag());
		AlertDialog welcome = dialog();
		assertTrue(message(welcome).startsWith("欢迎使用本软件，当前未下载任何的法规。"));
		// The positive button of the welcome dialog opens the download screen.
		click(welcome, AlertDialog.BUTTON_POSITIVE);
		assertEquals(LawDownloadActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startsWhereTheSystemRefusesFoldersOpenToOtherApps() throws Exception {
		// Setting targetSdkVersion to N before the start; startMain must still reach dbLoaded.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		AppHarness.startMain();
	}

	@Test
	public void nextStartKeepsTheDatabaseAndOffersTheDownload() throws Exception {
		AppHarness.startMain().pause().stop().destroy();
		ShadowToast.reset();
		AppHarness.startMain();
		// No toast on the second start shows that the copy did not run again.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("当前未下载任何的法规！您想下载最新法规吗？", message(dialog()));
	}

	@Test
	public void aDatabaseWithoutTheInitFlagIsCopiedAgain() throws Exception {
		ActivityController<MainActivity> first = AppHarness.startMain();
		// Clearing the done flag makes the next start copy the database again.
		manager(first.get()).dbHelper.saveDoneFlag("");
		first.pause().stop().destroy();
		ShadowToast.reset();
		ActivityController<MainActivity> next = AppHarness.startMain();
		assertEquals("初始化数据成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("1", manager(next.get()).dbHelper.getDoneFlag());
	}

	@Test
	public void checksTheCardAgainWhenItIsMountedOrRemoved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A removed card stops the start at a dialog, before the database opens.
		assertEquals("无法读取SD卡，请插入SD卡后再重试!", message(dialog()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		main.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		// A read-only card is refused as well; only a writable mount opens the database.
		AppHarness.dialogSaying("当前SD卡为只读模式，请去掉写保护后重试!");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		AppHarness.waitUntil(() -> manager(main.get()).dbLoaded);
		assertTrue(manager(main.get()).dbHelper.isOpen());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The removal broadcast closes the database and shows the card dialog again.
		main.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager(main.get()).dbHelper.isOpen());
		assertEquals("无法读取SD卡，请插入SD卡后再重试!", message(dialog()));
	}

	/** Installs a law table through the app's LawDatabase and starts the app again. */
	private static ActivityController<MainActivity> restartWithLawsInstalled(String version) throws Exception {
		ActivityController<MainActivity> first = AppHarness.startMain();
		LawDatabase db = manager(first.get()).dbHelper;
		db.createTable("law_r");
		// One named table is enough for the app to treat laws as installed.
		db.saveDbName("law_r", "国家法律");
		first.pause().stop().destroy();
		// Only create runs first, so appVersion is set before start and the later steps, which
		// then use it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
		manager(main.get()).appVersion = version;
		return main.start().postCreate(null).resume().visible();
	}

	@Test
	public void withLawsInstalledRemindsToUpdateAndTellsOfNewLaws() throws Exception {
		ActivityController<MainActivity> main = restartWithLawsInstalled("1.0");
		AlertDialog reminder = AppHarness.dialogSaying("自软件安装后，从未更新过数据，您想现在进行法规更新吗？");
		click(reminder, AlertDialog.BUTTON_POSITIVE);
		assertEquals(LawUpdateActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		AlertDialog notice = AppHarness.dialogSaying("网站上有以下新法规： ");
		// The names sit between the prefix and " 可供下载!"; two are expected, law_g and law_s, which
		// the server has and the device lacks.
		String names = message(notice).substring(10, message(notice).indexOf(" 可供下载!"));
		assertEquals(2, names.split(",").length);
		click(notice, AlertDialog.BUTTON_NEGATIVE);
		// After the negative button, filterDbNames on all three names returns nothing.
		assertTrue(manager(main.get()).dbHelper.filterDbNames("law_r,law_g,law_s", true).isEmpty());
	}

	@Test
	public void offersANewerAppVersion() throws Exception {
		// An app version of 0.9 makes the server's app newer, so the upgrade dialog appears.
		ActivityController<MainActivity> main = restartWithLawsInstalled("0.9");
		AlertDialog upgrade = AppHarness.dialogSaying("网站上有法规库的新版本");
		assertEquals("新版本提示", String.valueOf(shadowOf(upgrade).getTitle()));
		click(upgrade, AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The positive button opens the server's apk address in a viewer.
		assertTrue(view.getDataString().startsWith("http://www.statutes.example/files/ObdeVex.apk?platform=android"));
	}

	@Test
	public void trialEndsAfterThirtyDaysWithoutAnAccountAndBackAsksBeforeExit() throws Exception {
		ActivityController<MainActivity> first = AppHarness.startMain();
		// The stored date, in days since the epoch, is set 31 days back, past the 30-day trial.
		manager(first.get()).dbHelper.saveDate("" + (System.currentTimeMillis() / 86400000L - 31));
		first.pause().stop().destroy();
		MainActivity main = AppHarness.startMain().get();
		click(AppHarness.dialogSaying("对不起，您需要输入账号才能继续使用此软件"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(SetAccountActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Back does not finish at once; the activity finishes only after the exit dialog is
		// confirmed.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = AppHarness.dialogSaying("确实要退出吗?");
		click(exit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
