/*
 * Robolectric tests for browsing: each test starts with law_r and law_g downloaded, opens the
 * browse screen from the main buttons and drives lists, the reading view and context menus.
 * Favourite actions are checked through toasts and by counting rows of law_custom in the app's
 * database. Reading views are built by hand from the intent the list started, and results are
 * returned to the list with receiveResult.
 */
package com.ObdeVex;

import static com.ObdeVex.AppHarness.click;
import static com.ObdeVex.AppHarness.contextItem;
import static com.ObdeVex.AppHarness.dialogSaying;
import static com.ObdeVex.AppHarness.listShowing;
import static com.ObdeVex.AppHarness.manager;
import static com.ObdeVex.AppHarness.read;
import static com.ObdeVex.AppHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Browsing the downloaded laws, reading them and keeping favourites. */
@RunWith(RobolectricTestRunner.class)
public class LawBrowseActivityTest {
	private MainActivity main;

	@Before
	public void installLaws() throws Exception {
		AppHarness.startHost();
		main = AppHarness.installLaws();
	}

	/** Opens the browse screen from the main screen and chooses the first local database. */
	private LawBrowseActivity browseFirstDatabase() throws Exception {
		main.findViewById(R.id.main_tb_all_law).performClick();
		LawBrowseActivity browse = AppHarness.next(main);
		// The source dialog lists the local databases in download order and then the online entry,
		// so with two databases the online one sits at index 2.
		CharSequence[] sources = shadowOf(AppHarness.dialog()).getItems();
		assertEquals(manager(main).dbHelper.getDbEntry(0).title, sources[0]);
		assertEquals("最新在线法规", sources[2]);
		shadowOf(AppHarness.dialog()).clickOnItem(0);
		// law_r holds three laws, which fit on one page.
		listShowing(browse, 3);
		return browse;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void browsesALocalDatabaseNewestFirstByPages() throws Exception {
		LawBrowseActivity browse = browseFirstDatabase();
		// Each adapter item is a Map whose title and info keys feed the row's text.
		Map<?, ?> newest = (Map<?, ?>) ((ListView) browse.findViewById(R.id.list)).getAdapter().getItem(0);
		assertEquals("示例档案管理法", newest.get("title"));
		assertEquals("示例人民代表大会常务委员会 2021-09-20", newest.get("info"));
		assertEquals("本地浏览:共找到3条记录,当前第1页", text(browse, R.id.title_text));
		// With a single page, both next and prev answer with a toast instead of loading.
		browse.findViewById(R.id.tb_id_next).performClick();
		waitForToast("已经是最后一页!");
		browse.findViewById(R.id.tb_id_prev).performClick();
		waitForToast("已经是第一页!");
	}

	@Test
	public void readsLawsStepsThroughThemAndKeepsTheTextSize() throws Exception {
		LawViewActivity view = read(browseFirstDatabase(), 0);
		assertTrue(text(view, R.id.law_content).contains("为了加强示例档案管理"));
		view.findViewById(R.id.tb_id_next).performClick();
		// Row 0 is record 103; next moves to 102, prev returns to 103, and a second prev finds no
		// earlier record.
		AppHarness.waitUntil(() -> view.currentLaw.recordId == 102);
		assertTrue(text(view, R.id.law_content).contains("为了保证示例食品安全"));
		view.findViewById(R.id.tb_id_prev).performClick();
		AppHarness.waitUntil(() -> view.currentLaw.recordId == 103);
		view.findViewById(R.id.tb_id_prev).performClick();
		waitForToast("已经是第一条!");

		view.findViewById(R.id.tb_id_setting).performClick();
		// The settings choice is stored in the database, which is why a newly built
		// LawViewActivity starts at the same size of 30.
		shadowOf(AppHarness.dialog()).clickOnItem(10);
		assertEquals(30, manager(view).dbHelper.getFontSize());
		LawViewActivity next = Robolectric.buildActivity(LawViewActivity.class).setup().get();
		assertEquals(30, next.textSize);
	}

	@Test
	public void aReadingViewStaysUsableWhenItsRequestIsRefused() throws Exception {
		LawViewActivity view = read(browseFirstDatabase(), 0);
		// Once the update service is shut down, requests are refused; the view must drop its
		// progress dialog and clear busy instead of hanging.
		manager(main).updateService.shutdown();
		view.findViewById(R.id.tb_id_next).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		view.findViewById(R.id.tb_id_fav).performClick();
		waitForToast("操作失败!");
		assertFalse(view.busy);
	}

	@Test
	public void keepsAndDeletesFavourites() throws Exception {
		LawBrowseActivity browse = browseFirstDatabase();
		// Context item 4098 on row 0 ends in the favourite-saved toast and a row in law_custom.
		browse.onContextItemSelected(contextItem(4098, 0));
		waitForToast("收藏成功!");
		LawViewActivity view = read(browse, 1);
		view.findViewById(R.id.tb_id_fav).performClick();
		// One favourite from the list plus one from the reading view makes two rows.
		AppHarness.waitUntil(() -> AppHarness.count(manager(main).dbHelper, "law_custom") == 2);
		browse.onContextItemSelected(contextItem(4098, 2));
		AppHarness.waitUntil(() -> AppHarness.count(manager(main).dbHelper, "law_custom") == 3);

		main.findViewById(R.id.main_tb_fav).performClick();
		LawBrowseActivity favourites = AppHarness.next(main);
		listShowing(favourites, 3);
		// Item 4099 asks for confirmation before removing the favourite.
		favourites.onContextItemSelected(contextItem(4099, 0));
		click(dialogSaying("确定要删除吗?"), AlertDialog.BUTTON_POSITIVE);
		waitForToast("删除成功!");
		listShowing(favourites, 2);

		LawViewActivity favourite = read(favourites, 0);
		assertEquals(View.VISIBLE, favourite.findViewById(R.id.tb_id_delete).getVisibility());
		favourite.findViewById(R.id.tb_id_delete).performClick();
		click(AppHarness.dialog(), AlertDialog.BUTTON_POSITIVE);
		AppHarness.waitUntil(favourite::isFinishing);
		// The reading view's result is handed back to the list by hand with receiveResult, after
		// which the list reloads to one row.
		Intent request = shadowOf(favourites).getNextStartedActivityForResult().intent;
		shadowOf(favourites).receiveResult(request, Activity.RESULT_OK, shadowOf(favourite).getResultIntent());
		listShowing(favourites, 1);

		// The toolbar delete on the favourites list clears all of them after confirmation, leaving
		// law_custom empty.
		favourites.findViewById(R.id.tb_id_delete).performClick();
		click(dialogSaying("确定要清空收藏夹吗?"), AlertDialog.BUTTON_POSITIVE);
		waitForToast("清空收藏夹成功!");
		assertEquals(0, AppHarness.count(manager(main).dbHelper, "law_custom"));
	}

	@Test
	public void deletesAFavouriteBelowTheShownRows() throws Exception {
		LawDatabase db = manager(main).dbHelper;
		for (int id : new int[] {101, 102, 103, 201, 202, 203}) {
			// Ids below 200 come from law_r and the rest from law_g, giving six favourites across
			// both tables.
			db.saveRecord("law_custom", db.getRecord(id < 200 ? "law_r" : "law_g", id));
		}
		main.findViewById(R.id.main_tb_fav).performClick();
		LawBrowseActivity favourites = AppHarness.next(main);
		// A last visible position below 5 shows that row 5 is off screen, so the delete targets a
		// row that was never laid out.
		assertTrue(listShowing(favourites, 6).getLastVisiblePosition() < 5);
		favourites.onContextItemSelected(contextItem(4099, 5));
		click(dialogSaying("确定要删除吗?"), AlertDialog.BUTTON_POSITIVE);
		waitForToast("删除成功!");
		listShowing(favourites, 5);
	}
}
