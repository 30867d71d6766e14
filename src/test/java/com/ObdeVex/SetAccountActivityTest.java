package com.ObdeVex;

import static com.ObdeVex.AppHarness.dialogSaying;
import static com.ObdeVex.AppHarness.manager;
import static com.ObdeVex.AppHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import statute.StatuteServer;

/** The account screen and QueryThread's check of the account at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SetAccountActivityTest {
	private ActivityController<MainActivity> started;
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		AppHarness.startHost();
		started = AppHarness.startMain();
		main = started.get();
	}

	private static void save(SetAccountActivity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.txt_account)).setText(user);
		((EditText) screen.findViewById(R.id.txt_pwd)).setText(password);
		screen.findViewById(R.id.btn_save).performClick();
	}

	private static String expiry(SetAccountActivity screen) {
		return ((TextView) screen.findViewById(R.id.txt_expire)).getText().toString();
	}

	@Test
	public void refusesEmptyFieldsAndAWrongPasswordAndStoresAnUnpaidAccount() throws Exception {
		SetAccountActivity screen = Robolectric.buildActivity(SetAccountActivity.class).setup().get();
		save(screen, "", "");
		waitForToast("请输入用户名!");
		save(screen, "guest", "");
		waitForToast("请输入登录密码!");
		save(screen, "guest", "wrong");
		dialogSaying("用户名或密码错误!");
		save(screen, "guest", "guest123");
		dialogSaying("此账号已过期，请续费或输入其他账号!");
		assertEquals("已过期", expiry(screen));
		KeyRecord account = manager(main).dbHelper.getUserInfo();
		assertEquals("guest", account.keyName);
		assertEquals("2025-06-30", account.param2);

		SetAccountActivity again = Robolectric.buildActivity(SetAccountActivity.class).setup().get();
		assertEquals("guest", ((EditText) again.findViewById(R.id.txt_account)).getText().toString());
		assertEquals("2025-06-30", expiry(again));
	}

	@Test
	public void aPaidAccountEndsTheTrialDialogAndKeepsTheAppOpen() throws Exception {
		manager(main).dbHelper.saveDate("" + (System.currentTimeMillis() / 86400000L - 31));
		started.pause().stop().destroy();
		MainActivity restarted = AppHarness.startMain().get();
		AppHarness.click(dialogSaying("对不起，您需要输入账号才能继续使用此软件"), AlertDialog.BUTTON_POSITIVE);
		Intent request = shadowOf(restarted).peekNextStartedActivityForResult().intent;
		SetAccountActivity screen = Robolectric.buildActivity(SetAccountActivity.class, request).setup().get();

		StatuteServer.setPaid("demo");
		save(screen, "demo", "demo123");
		String date = LocalDate.now().plusYears(1).toString();
		dialogSaying("设置成功，当前账号的过期时间为:" + date);
		assertEquals(date, expiry(screen));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(restarted).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertFalse(restarted.isFinishing());
	}
}
