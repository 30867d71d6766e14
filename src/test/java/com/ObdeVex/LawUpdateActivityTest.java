/*
 * Robolectric tests for updating: with law_r and law_g downloaded, the update screen is opened
 * from the main screen, given an account and started. The StatuteServer can add laws first, and
 * the outcome is read from the dialog and from LawDatabase.
 */
package com.ObdeVex;

import static com.ObdeVex.AppHarness.dialogSaying;
import static com.ObdeVex.AppHarness.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statute.StatuteServer;

/** Updating the downloaded laws from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LawUpdateActivityTest {
	private MainActivity main;
	private LawDatabase db;

	@Before
	public void installLaws() throws Exception {
		AppHarness.startHost();
		main = AppHarness.installLaws();
		db = manager(main).dbHelper;
	}

	private LawUpdateActivity update(String user, String password) throws Exception {
		main.findViewById(R.id.main_tb_update_law).performClick();
		LawUpdateActivity screen = AppHarness.next(main);
		((EditText) screen.findViewById(R.id.txt_account)).setText(user);
		((EditText) screen.findViewById(R.id.txt_pwd)).setText(password);
		screen.findViewById(R.id.btn_update).performClick();
		return screen;
	}

	@Test
	public void bringsTheNewLawsOfTheServer() throws Exception {
		// Adding record 204 to law_g on the server gives one new law for the update to bring.
		StatuteServer.addLaw("law_g", 204, "示例气象灾害防御条例", "示例政务院", "行政法规", "2025-03-01", "2025-06-01", "",
				"第一条 为了防御示例气象灾害，制定本条例。");
		update("demo", "demo123");
		dialogSaying("更新完成，共更新了 1 条法规!");
		assertEquals("示例气象灾害防御条例", db.getRecord("law_g", 204).title);
		assertEquals(4, AppHarness.count(db, "law_g"));
		// The update date is stored as whole days since the epoch, milliseconds divided by
		// 86400000.
		assertEquals(System.currentTimeMillis() / 86400000L, Long.parseLong(db.getUpdateInfo().param1));
		// A successful update also stores the account used.
		assertEquals("demo", db.getUserInfo().keyName);
		assertFalse(db.isUpdating());
	}

	@Test
	public void aWrongPasswordEndsInTheServersMessage() throws Exception {
		update("demo", "wrong");
		assertEquals("更新出错", String.valueOf(shadowOf(dialogSaying("用户名或密码错误!")).getTitle()));
	}
}
