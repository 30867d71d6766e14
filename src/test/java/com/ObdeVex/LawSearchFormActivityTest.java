/*
 * Robolectric tests for the search form: each starts with law_r and law_g downloaded and the
 * search button of the main screen pressed. Local searches open a LawBrowseActivity with the hits;
 * online searches first log in with the typed account and need it marked paid on the
 * StatuteServer. Online result screens are built by hand from the intent the form started, and
 * DatabaseThread replies are watched through a listener to cut a request short.
 */
package com.ObdeVex;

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

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import statute.StatuteServer;

/** Searching the local and the online laws, and browsing the online ones. */
@RunWith(RobolectricTestRunner.class)
public class LawSearchFormActivityTest {
	private MainActivity main;

	@Before
	public void installLaws() throws Exception {
		AppHarness.startHost();
		main = AppHarness.installLaws();
	}

	private LawSearchFormActivity openForm() throws Exception {
		main.findViewById(R.id.main_tb_search_law).performClick();
		return AppHarness.next(main);
	}

	private static void type(LawSearchFormActivity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** Fills the online section of the form and searches titles; returns the result screen. */
	private static LawBrowseActivity searchOnline(LawSearchFormActivity form, String user, String password)
			throws Exception {
		// Selecting the online section makes the account fields part of the search.
		form.findViewById(R.id.online_db).performClick();
		type(form, R.id.txt_search_content, "示例");
		type(form, R.id.txt_vip_account, user);
		type(form, R.id.txt_vip_pwd, password);
		form.findViewById(R.id.btn_online_search).performClick();
		Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
		// The result screen learns the kind of search from the SearchType extra, 60 for this
		// online title search.
		assertEquals(60, intent.getIntExtra("SearchType", 0));
		return Robolectric.buildActivity(LawBrowseActivity.class, intent).setup().get();
	}

	@Test
	public void searchesTheTitlesOfALocalDatabaseAndHighlightsTheWords() throws Exception {
		LawSearchFormActivity form = openForm();
		// The spinner lists the two downloaded databases.
		assertEquals(2, ((Spinner) form.findViewById(R.id.db_list)).getAdapter().getCount());
		form.findViewById(R.id.btn_local_search).performClick();
		waitForToast("请输入要检索的内容!");
		// The words are space-separated; only record 103 matches, and its text carries 4 highlight
		// spans.
		type(form, R.id.txt_search_content, "档案 管理");
		form.findViewById(R.id.btn_local_search).performClick();
		LawBrowseActivity hits = AppHarness.next(form);
		listShowing(hits, 1);
		LawViewActivity view = read(hits, 0);
		assertEquals(103, view.currentLaw.recordId);
		Spanned text = (Spanned) ((TextView) view.findViewById(R.id.law_content)).getText();
		assertEquals(4, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
	}

	@Test
	public void onlineSearchNeedsAnAccountThatLogsInAndIsPaid() throws Exception {
		LawSearchFormActivity form = openForm();
		form.findViewById(R.id.online_db).performClick();
		type(form, R.id.txt_search_content, "示例");
		form.findViewById(R.id.btn_online_search).performClick();
		// Checks run in order: search text, then user name, then password, each stopping at the
		// first one missing.
		waitForToast("请输入用户名!");
		type(form, R.id.txt_vip_account, "demo");
		form.findViewById(R.id.btn_online_search).performClick();
		waitForToast("请输入登录密码!");

		searchOnline(form, "demo", "wrong");
		// A wrong password shows the server's message; the right one logs in but is refused
		// because the account is not yet paid.
		dialogSaying("用户名或密码错误!");
		searchOnline(form, "demo", "demo123");
		dialogSaying("您的会员身份已过期，请充值后再试!");
	}

	@Test
	public void aPaidAccountGetsHitsPagesAndLaws() throws Exception {
		StatuteServer.setPaid("demo");
		// 51 extra laws plus the 8 that already match make 59 hits; at 50 per page, page 1 shows
		// 50 rows and page 2 shows 9.
		for (int id = 1001; id <= 1051; id++) {
			StatuteServer.addLaw("law_g", id, "示例公告第" + id + "号", "示例政务院", "公告", "2010-01-01", "2010-01-01", "",
					"示例公告正文" + id);
		}
		LawBrowseActivity hits = searchOnline(openForm(), "demo", "demo123");
		listShowing(hits, 50);
		// The login stores the account's paid-until date, one year from today, in param2 of the
		// user info.
		assertEquals(LocalDate.now().plusYears(1).toString(), manager(main).dbHelper.getUserInfo().param2);

		LawViewActivity view = read(hits, 49);
		// Stepping past the last row of page 1 fetches the next record from the server; with this
		// data it is 1009.
		view.findViewById(R.id.tb_id_next).performClick();
		AppHarness.waitUntil(() -> view.currentLaw.recordId == 1009);
		assertTrue(((TextView) view.findViewById(R.id.law_content)).getText().toString().contains("示例公告正文1009"));

		hits.findViewById(R.id.tb_id_next).performClick();
		listShowing(hits, 9);
		assertEquals("在线查询:共找到59条记录,当前第2页", ((TextView) hits.findViewById(R.id.title_text)).getText());
		// Favouriting an online hit copies it into the local law_custom table.
		hits.onContextItemSelected(contextItem(4098, 8));
		waitForToast("收藏成功!");
		assertEquals(1, AppHarness.count(manager(main).dbHelper, "law_custom"));
	}

	@Test
	public void aPageRequestRefusedAfterTheLoginClosesTheProgress() throws Exception {
		StatuteServer.setPaid("demo");
		DatabaseThread service = manager(main).updateService;
		// The listener runs with the app's own listeners and shuts the service down on the first
		// reply of type 3002, so later requests are refused.
		service.addListener(message -> {
			if (((TaskMessage) message.obj).type == 3002) {
				service.shutdown();
			}
		});
		searchOnline(openForm(), "demo", "demo123");
		AppHarness.waitUntil(() -> !service.isRunning());
		// The progress dialog must be closed even though no page ever arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void onlineBrowsingNeedsAStoredAccount() throws Exception {
		main.findViewById(R.id.main_tb_all_law).performClick();
		LawBrowseActivity browse = AppHarness.next(main);
		// Choosing the online source without a stored account shows the no_item text instead of a
		// list.
		shadowOf(AppHarness.dialog()).clickOnItem(2);
		assertTrue(((TextView) browse.findViewById(R.id.no_item)).getText().toString()
				.startsWith("您必须设置会员账号才能浏览在线法规"));

		StatuteServer.setPaid("demo");
		// Once an account is stored, choosing the online source again lists the 8 laws the server
		// holds.
		manager(main).dbHelper.saveUserInfo("demo", "demo123", "", "");
		browse.findViewById(R.id.tb_id_browse).performClick();
		shadowOf(AppHarness.dialog()).clickOnItem(2);
		listShowing(browse, 8);
	}
}
