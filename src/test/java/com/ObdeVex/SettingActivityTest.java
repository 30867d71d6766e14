package com.ObdeVex;

import static com.ObdeVex.AppHarness.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings list. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private MainActivity main;
	private SettingActivity settings;
	private ListView list;

	@Before
	public void openSettings() throws Exception {
		AppHarness.startHost();
		main = AppHarness.startMain().get();
		main.findViewById(R.id.main_tb_setting).performClick();
		settings = AppHarness.next(main);
		list = (ListView) settings.findViewById(R.id.list);
		shadowOf(list).populateItems();
	}

	private View tap(int row) {
		View view = list.getChildAt(row);
		list.performItemClick(view, row, row);
		return view;
	}

	private static String info(View row) {
		return ((TextView) row.findViewById(R.id.info)).getText().toString();
	}

	@Test
	public void storesTheReminderAndTheServerTheAppReadsBack() throws Exception {
		View reminder = tap(1);
		assertEquals("当前设置：每星期提醒", info(reminder));
		shadowOf(AppHarness.dialog()).clickOnItem(0);
		assertEquals(-1, manager(settings).dbHelper.getRemindInterval());
		assertEquals("当前设置：关闭提醒", info(reminder));

		View server = tap(2);
		assertEquals("www.statutes-cn.example", shadowOf(AppHarness.dialog()).getItems()[1]);
		shadowOf(AppHarness.dialog()).clickOnItem(1);
		assertEquals("www.statutes-cn.example", manager(settings).dbHelper.getServerHost());
		assertEquals("当前使用: www.statutes-cn.example", info(server));
		DownloadItem catalogue = new LawClient(manager(settings)).checkNewLaw(false, "");
		assertEquals("http://www.statutes-cn.example/files/", catalogue.baseUrl);
	}

	@Test
	public void opensLinksContactsAndTheAboutBox() throws Exception {
		tap(3);
		Intent link = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().startsWith("http://www.legal-archive.example/mobile/?cmd=viewlink&link=reg&from=android&platform=android"));
		tap(6);
		shadowOf(AppHarness.dialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_DIAL, shadowOf(settings).getNextStartedActivity().getAction());

		manager(settings).dbHelper.saveUserInfo("demo", "demo123", "示例用户", "2026-01-31");
		tap(7);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("可升级至2026-01-31", ((TextView) about.findViewById(R.id.law_info)).getText().toString());
		about.findViewById(R.id.btn_ok).performClick();
		assertFalse(about.isShowing());
		settings.findViewById(R.id.btn_return).performClick();
		assertTrue(settings.isFinishing());
	}
}
