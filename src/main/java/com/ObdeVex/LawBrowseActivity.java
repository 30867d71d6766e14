/*
 * Shows one 50-row page of laws at a time and lets the user browse a local table, the favorites
 * table, a local title search or an online search. Every data request goes through the update
 * service with the current requestId, and results come back asynchronously in handle(), which
 * filters on that id. Local paths go from requestQuery to a total count, then requestListPage to
 * rows. Online paths go from requestTextLoad to an account check, then requestSearch and
 * requestOnlinePage. Each batch of rows is turned into adapter maps by showList, and the paging
 * fields startIndex and recordCount drive the toolbar buttons, the title and the extras handed to
 * LawViewActivity.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 法规列表，用来浏览和搜索法律
 */
public class LawBrowseActivity extends Activity implements View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, MessageListener
{
	private int searchType = 0; //搜索类型
	private String searchText = ""; //查询条件
	private String tableName = ""; //表名
	private String tableDispName = ""; //目录名字
	private String userName = ""; //用户名
	private String userPwd = ""; //密码
	private boolean savePassword = false; //是否保存密码
	/**
	 * Set only on a fresh online-query start; the first successful account check then stores the
	 * user info once and clears it.
	 */
	private boolean loginPending = false;
	private ProgressDialog progressDialog = null; //加载对话框
	private EditText searchEdit = null; //搜索栏输入框
	private TextView titleText = null; //标题文本
	private ListView resultList = null; //列表
	private TextView noItemText = null; //显示未找到记录
	private RelativeLayout searchBox = null; //输入框
	private ArrayList results = null; //结果
	/**
	 * Passed as the checked item of the source dialog; -1 means no item is checked.
	 */
	protected int selectedSource = -1;
	/**
	 * Sent with every service request; handle() drops replies whose requestId differs, so taking a
	 * new id discards answers to older requests.
	 */
	protected int requestId = 0;
	/**
	 * A negative value is treated as an unknown total: the page title omits the count, and the
	 * refresh-page and next-page bounds checks are skipped.
	 */
	private int recordCount = 0; //记录数
	/**
	 * Set to -1 when the list is emptied; updatePageInfo still shows page 1 then, because -1 / 50
	 * is 0 in integer division.
	 */
	private int startIndex = 0; //开始下标
	protected boolean busy = false; //是否在进行数据库操作
	protected boolean firstLoad = false;
	/**
	 * When searchType is 10, this selects the online page request in loadPage and changes the view
	 * type, the title and the favorite-saving call.
	 */
	protected boolean browseOnline = false;
	/**
	 * Forwarded to LawViewActivity as LastSQL; holds the statement of the last local query or
	 * table browse.
	 */
	private String lastSql = "";

	/**
	 * Opens LawViewActivity on the row at this position and sends the whole current page as
	 * context. The viewer gets the ids of all loaded rows in list order, the absolute index of the
	 * chosen row, and the paging state. It is started for result 2001 so that a deletion there can
	 * be reflected here. A row whose law_id parses to 0 or less shows an alert instead.
	 */
	private void openLaw(int position)//打开法规
	{
		int lawId = getLawIdAt(position);
		if (lawId > 0)
		{
			Intent intent = new Intent(this, LawViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("SearchType", searchType);
			intent.putExtra("TableName", tableName);
			intent.putExtra("SearchContent", searchText);
			intent.putExtra("LastSQL", lastSql);
			intent.putExtra("UserName", userName);
			intent.putExtra("UserPwd", userPwd);
			// View type by searchType: 20 gives 20; 10 gives 30 when browsing online and 10
			// otherwise; 30 and 40 give 10; every other type, such as online query 50, gives 30.
			if (searchType == 20) {
				intent.putExtra("ViewType", 20);
			}
                    else if (searchType == 10) {
				if (browseOnline)
					intent.putExtra("ViewType", 30);
				else
					intent.putExtra("ViewType", 10);
			}
                    else if ((searchType == 30) || (searchType == 40)) {
				intent.putExtra("ViewType", 10);
			} else
				intent.putExtra("ViewType", 30);
			int pageSize = 0;
			if (results != null)
				pageSize = results.size();
			intent.putExtra("RecordCount", recordCount);
			intent.putExtra("StartIndex", startIndex);
			intent.putExtra("PageSize", pageSize);
			// Absolute record index, for example startIndex 100 and position 3 give 103.
			intent.putExtra("CurIndex", startIndex + position);
			intent.putExtra("LawId", lawId);
			// The ids follow results order, so IdList[position] is the same law as LawId.
			int[] ids = new int[pageSize];
			for (int j = 0; j < pageSize; j++) {
				HashMap row = (HashMap) results.get(j);
				ids[j] = AppUtils.parseDecimal((String) row.get("law_id"));
			}
			intent.putExtra("IdList", ids);
			startActivityForResult(intent, 2001);
		} else {
			AppUtils.showConfirm(this, "提示", "找不到指定的法规:" + lawId, "确定");
		}
	}

	/**
	 * Reuses the dialog if one exists; a null message selects the default loading text. The dialog
	 * cannot be cancelled by the user, so every reply path must call hideProgress.
	 */
	private void showProgress(String message) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		if (message == null)
			message = "正在加载,请稍候...";
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Replaces results with a new list of maps holding title, info (author plus the publish time
	 * cut at its first space) and law_id as a string. A null argument yields an empty list.
	 * removeLaw and getLawIdAt later search these maps by their law_id string.
	 */
	private void showList(ArrayList laws) {
		if (laws == null)
			laws = new ArrayList();
		String[] keys = {"title", "info"};
		int[] viewIds = {R.id.title, R.id.info};

               results = new ArrayList();
		for (int i = 0; i < laws.size(); i++) {
			HashMap row = new HashMap();
			LawRecord law = (LawRecord) laws.get(i);
			String title = law.title;
			String date = law.pubTime;
			// The time is cut only when a space exists after the first character; otherwise the
			// whole pubTime is kept.
			int space = date.indexOf(' ');
			if (space > 0)
				date = date.substring(0, space);
			String info = law.author + " " + date;
			row.put(keys[0], title);
			row.put(keys[1], info);
			row.put("law_id", "" + law.recordId);
			results.add(row);
		}
		// The adapter is bound to the results list itself, so removeLaw can remove a row and call
		// notifyDataSetChanged without building a new adapter.
		resultList.setAdapter(new SimpleAdapter(this, results, R.layout.lawlist, keys, viewIds));
	}

	/**
	 * Shows a yes/no dialog whose yes handler receives lawId; the delete-all-favorites button
	 * passes 0, and the context-menu delete passes the row's id. The method always returns true.
	 */
	private boolean confirmAction(int lawId, String question)
	{
		AppUtils.createDialog(this, "提示", question, "是", new SaveBrowseClickListener(this, lawId), "否", new CancelBrowseListener(this)).show();
		return true;
	}

	/**
	 * Requests the page that begins at start and returns whether the request was sent. It refuses
	 * while busy or when the update service is null, and it clamps a negative start to 0. busy
	 * stays true until handle() receives a reply.
	 */
	private boolean loadPage(int start, boolean requery) {
		if (busy)
			return false;
		if (getAppServices().updateService == null) {
			AppUtils.showToast(this, "无法打开数据库!");
			return false;
		}
		if (start < 0)
			start = 0;

		boolean sent = false;
		// Table-backed modes (favorites, types 30 and 40, and local browsing) page through
		// tableName. All other modes page the online result by searchText.
		if (((searchType == 10) && (!browseOnline)) || (searchType == 20) || (searchType == 40) || (searchType == 30))
		{
                    // 要求知道表名
			if (tableName.equals("")) {
				AppUtils.showToast(this, "请选择数据库!");
				return false;
			}
			showProgress(null);
			busy = true;
			sent = getAppServices().updateService.requestListPage(start, requery, requestId);
		}
                else {
			if (searchText.equals("")) {
				AppUtils.showToast(this, "请输入查询内容!");
				return false;
			}
			showProgress(null);
			busy = true;
			sent = getAppServices().updateService.requestOnlinePage(searchText, searchType, start, requestId);
		}

		// A failed send leaves no reply coming, so busy and the progress dialog are reset here.
		if (!sent) {
			busy = false;
			hideProgress();
			getAppServices().log("Send get page failed");
		}
		return sent;
	}

	/**
	 * Steps back one page of 50 and clamps at 0: startIndex 120 loads 70 and startIndex 30 loads
	 * 0. Nothing happens when already at index 0 or below.
	 */
	private boolean loadPrevPage(boolean requery)
	{
		if (startIndex <= 0) {
			AppUtils.showToast(this, "已经是第一页!");
			return false;
		}
		// 每页50条记录
		int start = startIndex - 50;
		if (start < 0)
			start = 0;
		return loadPage(start, requery);
	}

	/**
	 * A null message picks a default by mode: empty database, empty favorites, online query, or
	 * local query with a hint to try online. The list is hidden in favour of the text view.
	 */
	private void showEmptyMessage(String message)
	{
		if (message == null) {
			if (searchType == 10)
				message = "数据库为空，未找到记录!";
			else if (searchType == 20)
				message = "无任何收藏条目";
			else if ((searchType == 50) || (searchType == 60))
				message = "未找到记录，请减少关键词再次检索!";
			else
				message = "未找到记录，请减少关键词再次检索，或选择查询在线数据库!";
		}
		noItemText.setText(message);
		resultList.setVisibility(View.GONE);
		noItemText.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the rows, swaps the empty text for the list and refreshes the title with the current
	 * paging numbers.
	 */
	private void showResults(ArrayList laws)
	{
		showList(laws);
		noItemText.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
		updatePageInfo();
	}

	/**
	 * Removes the row with this law id from the shown page and the total count, then refreshes the
	 * page from the service. It returns false when no row matches, so an id that is not on the
	 * current page leaves recordCount unchanged.
	 */
	private boolean removeLaw(int lawId) //删除一个法规
	{
		int index = -1;
		if (results != null)
		{
			String idText = "" + lawId;
			for (int j = 0; j < results.size(); j++)
			{
				if (((HashMap)results.get(j)).get("law_id").equals(idText))
				{
					index = j;
					break;
				}
			}
		}
		boolean result = false;
		if (results == null)
			return result;
		// When the last record is removed, the list switches to the empty message with startIndex
		// -1 instead of requesting a page.
		if ((index >= 0) && (index < results.size()))
		{
			results.remove(index);
			((SimpleAdapter)resultList.getAdapter()).notifyDataSetChanged();
			recordCount -= 1;
			if (recordCount <= 0)
			{
				startIndex = -1;
				showEmptyMessage(null);
				updatePageInfo();
			}
			else
			{
				updatePageInfo();
				// If the removed row was the only one on the last page, the current start is now
				// past the end: recordCount 101 becomes 100 with startIndex 100, so the previous
				// page is requested.
				if (startIndex >= recordCount)
					loadPrevPage(true);
				else
					loadCurrentPage(true);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Reloads the page at startIndex; requery is passed to the service unchanged.
	 */
	private boolean loadCurrentPage(boolean requery)
	{
		// This bound only applies when the total is known (recordCount not negative).
		if ((recordCount >= 0) && (startIndex >= recordCount))
		{
			AppUtils.showToast(this, "无法刷新当前页!");
			return false;
		}
		return loadPage(startIndex, requery);
	}

	/**
	 * Returns 0 for a null list or an out-of-range position; callers treat any id of 0 or less as
	 * invalid.
	 */
	private int getLawIdAt(int position)
	{
		int lawId = 0;
		if (results == null)
			return lawId;
		if ((position >= 0) && (position < results.size()))
		{
			HashMap row = (HashMap)results.get(position);
			lawId = AppUtils.parseDecimal((String)row.get("law_id"));
		}
		return lawId;
	}

	/**
	 * The dialog has one entry per database name plus a last entry for online laws, so the online
	 * choice always has index count.
	 */
	private void showSourceDialog()
	{
		int count = getAppServices().dbHelper.getDbNameCount();
 		String[] sources = new String[count + 1];
		LawInfo info = null;
		// With a single database, a generic local label is used in place of its title; with
		// several, entries whose info is null stay null.
		if (count == 1)
		{
			sources[0] = "本地数据库";
		}
		else
		{
			for (int j = 0; j < count; j++)
			{
				info = getAppServices().dbHelper.getDbEntry(j);
				if (info == null)
					continue;
				sources[j] = info.title;
			}
		}

		sources[count] = "最新在线法规";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择来源");
		builder.setSingleChoiceItems(sources, selectedSource, new BrowseItemClickListener(this));

		builder.setNegativeButton("取消", new BrowseDismissListener(this));
		builder.create().show();
	}

	private void setTitleText(String title) { titleText.setText(title); }

	/**
	 * Hiding also closes the soft keyboard for the search box's window.
	 */
	private void toggleSearchBox(boolean show)
	{
		if (show)
		{
			searchBox.setVisibility(View.VISIBLE);
			searchBox.requestFocus();
		}
		else
		{
			searchBox.setVisibility(View.GONE);
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}

	/**
	 * Nulling the field makes the next showProgress create a fresh dialog.
	 */
	private void hideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showErrorDialog(String message)
	{
		AppUtils.showAlert(this, "提示", message, "退出", null);
	}

	/**
	 * Builds the title from the mode label, the total when it is known, and the page number page =
	 * startIndex / 50 + 1; for example, startIndex 100 with 230 records reads 230 records, page 3.
	 */
	private void updatePageInfo()
	{
		int page = startIndex / 50 + 1;
		String title = "";
		if (searchType == 10)
			if (browseOnline)
			{
				title = "在线浏览";
				if (recordCount >= 0)
					title = title + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + page + "页";
				else
					title = title + ":" + "当前第" + page + "页";
			}
			else
			{
				title = "本地浏览";
				if (recordCount >= 0)
					title = title + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + page + "页";
				else
					title = title + ":" + "当前第" + page + "页";
			}
		else if (searchType == 20)
		{
			title = "收藏夹";
			if (recordCount >= 0)
				title = title + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + page + "页";
			else
				title = title + ":" + "当前第" + page + "页";
		}
		else
		{
                    String source = "本地查询";
			if ((searchType == 50) || (searchType == 60))
				source = "在线查询";
			title = source;
			if (recordCount >= 0)
				title = title + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + page + "页";
			else
				title = title + ":" + "当前第" + page + "页";
		}
		setTitleText(title);
	}

	/**
	 * Builds a title search over tableName and sends it as a query, and the reply arrives in
	 * handle() as a count. Each space-separated word must appear in the title: "a b" becomes
	 * (title like '%a%') AND (title like '%b%'), ordered by pubtime newest first. When splitTokens
	 * returns null, no request is sent.
	 */
	private void searchLocal() {
		recordCount = 0;
		startIndex = 0;
		ArrayList words = AppUtils.splitTokens(searchText, " ", false);
		String where;
		if (words!=null){
		 where = "";
		for (int j = 0; j < words.size(); j++)
		{
			// Each word passes through escapeQuotes before it is placed inside the quoted LIKE
			// pattern.
			String word = AppUtils.escapeQuotes((String) words.get(j));
			if (j > 0) where += " AND ";
			where += " (title like '%" + word + "%') ";
		}
		String sql = "select id,title,author,pubtime from " + tableName;
		if (!where.equals("")) sql += " where " + where;
		sql += " order by pubtime desc";

		showProgress(null);
		requestId = getAppServices().nextId();
		lastSql = sql;
		getAppServices().updateService.requestQuery(sql, requestId);
		}
	}

	/**
	 * Starts the online chain with the account check. It keeps the current requestId, and handle()
	 * continues with requestSearch once the check succeeds.
	 */
	private void searchOnline()
	{
		recordCount = 0;
		startIndex = 0;
		showProgress(null);
		getAppServices().updateService.requestTextLoad(userName, userPwd, requestId);
	}

        // 浏览在线法规库
	protected final void browseOnline()
	{
		// Prepares online browsing with the stored member account. The marker tableName and
		// searchText keep loadPage's non-empty checks satisfied, and loadPage then takes the
		// online path because the browseOnline field is already true when onCreate calls this
		// method. Without a stored account name it shows the empty message and sends nothing.
		setTitleText("浏览在线法规");
		tableName = "<OnLine>";
		searchText = "<ViewOnline>";
		String str1 = "", str2 = "", str3 = "";
		KeyRecord localKeyRecord = getAppServices().dbHelper.getUserInfo();
		if (localKeyRecord != null)
		{
			str1 = localKeyRecord.keyName;
			str2 = localKeyRecord.keyValue;
		}
		if (str1.equals(""))
		{
			str3 = "您必须设置会员账号才能浏览在线法规.\r\n请在系统设置中输入会员后再重试或者选择浏览本地数据库！";
			showEmptyMessage(str3);
		}
		else
		{
			recordCount = 0; startIndex = 0;
			userName = str1; userPwd = str2;
			requestId = getAppServices().nextId();
			showProgress(null);
			busy = true;
			if (!getAppServices().updateService.requestTextLoad(userName, userPwd, requestId))
			{
				busy = false;
			}
		}
	}

	/**
	 * Dispatches service replies of what 4096 for the current requestId by task type. Each branch
	 * hides progress whenever no further request is pending, and keeps it up when the next step of
	 * the chain is sent from here.
	 */
	@Override
	public final void handle(Message paramMessage){
		if (paramMessage.what != 4096)
			return;
		// busy is cleared before the requestId check, so a reply to any request frees the page
		// buttons.
		busy = false;
		TaskMessage localTaskMessage = (TaskMessage)paramMessage.obj;
		if (localTaskMessage.requestId != requestId)
			return;
		boolean handled;
		switch (localTaskMessage.type)
		{
		// A nonzero arg1 is treated as failure: the request is closed and the list is emptied.
		// Otherwise arg2 is taken as the total, and the first page is requested when it is not 0.
		case 2002:
		  if (localTaskMessage.arg1 != 0)
			{
                      hideProgress();
                      getAppServices().updateService.requestClose(requestId);
                      recordCount = 0; startIndex = -1;
                      showList(null);
                      AppUtils.showConfirm(this, "出错", "访问数据库出错", "确定");
                      showEmptyMessage("访问数据库出错");
                      handled = false;
                      break;
                  }

			recordCount = localTaskMessage.arg2;
			startIndex = 0;
		        if (recordCount == 0){
                                hideProgress();
				getAppServices().updateService.requestClose(requestId);
                                recordCount = 0; startIndex = -1;
                                showList(null);
                                showEmptyMessage(null);
                                handled = true;
                                break;
                         }
                         updatePageInfo();
                         // The first page reuses the still-open progress dialog; it is hidden here
                         // only if that request could not be sent.
                         handled = this.loadCurrentPage(false);
                         if (!handled)
                             hideProgress();
			  break;
		// A page of rows: arg2 is the start index the rows belong to, and the payload holds the
		// rows.
		case 2004:
		  hideProgress();
		  if (localTaskMessage.arg1 != 0)
		  {
		     hideProgress();
		     String str2 = localTaskMessage.text;
		     getAppServices().log("Do SQL failed:" + str2);
		     AppUtils.showConfirm(this, "出错", "访问数据库出错", "确定");
		     handled = false;
		     break;
		  }
		  ArrayList list = (ArrayList)localTaskMessage.payload;
		  // With an unknown total, an empty page means the end has been reached, so the current
		  // rows and startIndex are left as they were.
		  if ((recordCount == -1) && ((list == null) || (list.size() == 0)))
		  {
		     AppUtils.showToast(this, "已经是最后一页");
		     handled = true;
		     break;
		  }
		  startIndex = localTaskMessage.arg2;
		  showResults(list);
		  handled = true;
		  break;
		// A nonzero arg1 means failure. arg2 of 0 reports the whole favorites list cleared; any
		// other arg2 is the law id that was deleted and is taken off the page.
		case 2012:
		  hideProgress();
		  if (localTaskMessage.arg1 == 0)
		  {
		     if (localTaskMessage.arg2 == 0)
		     {
		        AppUtils.showToast(this, "清空收藏夹成功!");
		        recordCount = 0; startIndex = -1;
		        showList(null);
		        showEmptyMessage(null);
		        updatePageInfo();
		     }
		     else
		     {
		        AppUtils.showToast(this, "删除成功!");
		        removeLaw(localTaskMessage.arg2);
		     }
		  }
		  else if (localTaskMessage.arg2 == 0)
		     AppUtils.showToast(this, "清空收藏夹失败!");
		  else
		     AppUtils.showToast(this, "删除记录失败!");
		  handled = true;
		  break;
		case 2014:
		  hideProgress();
		  if (localTaskMessage.arg1 == 0)
		     AppUtils.showToast(this, "收藏成功!");
		  else
		     AppUtils.showToast(this, "收藏失败!");
		  handled = true;
		  break;
		// Account check result. It fails with the settings message when not enabled, and with an
		// expired-membership dialog when enabled but not hidden. When enabled and hidden, it
		// stores the user info if a login is pending, and whether the password is kept depends on
		// savePassword. It then sends the online search.
		case 3002:
			LawSettings localLawSettings = (LawSettings)localTaskMessage.payload;
			if (localLawSettings.enabled)
			{
				if (!localLawSettings.hidden)
				{
					hideProgress();
					String str2 = "您的会员身份已过期，请充值后再试!";
					showErrorDialog(str2);
					handled = false;
				}
				else
				{
					Intent localIntent = new Intent();
					localIntent.putExtra("LoginResult", -1);
					setResult(-1, localIntent);
					String str4 = localLawSettings.author;
					if (str4 == null)
						str4 = "";
					String str5 = localLawSettings.source;
					if (str5 == null)
						str5 = "";
					// loginPending is cleared before the save, so the user info is written at most
					// once per fresh start.
					if (loginPending)
					{
						loginPending = false;
						if (savePassword) {
							getAppServices().dbHelper.saveUserInfo(userName, userPwd, str4, str5);
						} else {
							getAppServices().dbHelper.saveUserInfo(userName, "", str4, str5);
                                }

					}

					handled = getAppServices().updateService.requestSearch(searchText, searchType, requestId);
					if (!handled)
						hideProgress();
				}
			}
			else
			{
				hideProgress();
				String str2 = localLawSettings.message;
				showErrorDialog(str2);
				handled = false;
			}
			break;
		// Online search result: count becomes the total. Rows included with the result are shown
		// at once; otherwise page 0 is requested and progress stays up until its reply.
		case 3004:
			LawListResult searchResult = (LawListResult)localTaskMessage.payload;
			if (!searchResult.success)
			{
				hideProgress();
				String str1 = searchResult.message;
				showErrorDialog("检索出错,请重试:" + str1);
				handled = false;
				break;
			}
			recordCount = searchResult.count;
			String str3;
			if (browseOnline)
				str3 = "在线浏览:共找到" + recordCount + "条记录";
			else
				str3 = "在线查询:共找到" + recordCount + "条记录";
			setTitleText(str3);
			startIndex = 0;
			if (recordCount > 0)
			{
				if (searchResult.items != null)
				{
					hideProgress();
					showResults(searchResult.items);
				}
				else
				{
					getAppServices().updateService.requestOnlinePage(searchText, searchType, 0, requestId);
				}
			}
			else
			{
				hideProgress();
				showEmptyMessage(null);
			}
			handled = true;
			break;
		// An online page. On failure with an empty message a network hint is shown, and on success
		// startIndex is taken from the result.
		case 3006:
			hideProgress();
			CursorListResult pageResult = (CursorListResult)localTaskMessage.payload;
			if (!pageResult.success)
			{
				String str1 = pageResult.message;
				if ((str1 == null) || (str1.equals("")))
					str1 = "连接服务器出错,请检查是否已正确接入网络";
				AppUtils.showConfirm(this, "提示", str1, "确定");
			}
			else if (pageResult.items != null)
			{
				startIndex = pageResult.startIndex;
				showResults(pageResult.items);
			}
			handled = true;
			break;
		// Shows the same toasts as type 2014, for the save-favorite reply of online sources.
		case 3016:
		  hideProgress();
		  if (localTaskMessage.arg1 == 0)
		     AppUtils.showToast(this, "收藏成功!");
		  else
		     AppUtils.showToast(this, "收藏失败!");
		  handled = true;
		  break;
                default:
                   handled = false;
                   break;
		}
         if (!handled)
 		{
			getAppServices();
		}
	}

	//浏览数据库
	public final void browseTable(String title, String dispName, String table)
	{
		// Browses every row of a table in a fresh request, newest first; the count and then the
		// first page arrive through handle(). A null table only sets the title, which onCreate
		// uses before the source dialog is shown. A missing title becomes a browse label with
		// dispName, which defaults to a placeholder.
		if (dispName == null)
			dispName = "无";
		if ((title == null) || (title.equals("")))
			title = "浏览:" + dispName;
		setTitleText(title);
		if (table != null)
		{
			tableName = table;
			tableDispName = dispName;
			recordCount = 0; startIndex = 0;
			showProgress(null);
			requestId = getAppServices().nextId();
			String sql = "select id,title,author,pubtime from " + tableName + " order by pubtime desc";
			lastSql = sql;
			busy = true;
			boolean sent = getAppServices().updateService.requestQuery(sql, requestId);
			if (!sent) busy = false;
		}
	}

	/**
	 * Shared application state reached through the MainApp application object; it holds the
	 * database helper, the update service, request ids and logging.
	 */
	protected final ObdeVexManager getAppServices() {
          return ((MainApp)getApplicationContext()).getAppState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only the viewer started by openLaw is handled; DeleteResult -1 with a positive
		// DeleteLawId removes that row here too.
		if (requestCode == 2001){
                   if (resultCode == RESULT_OK)
                   {
                      int deleteResult=intent.getIntExtra("DeleteResult", 0);
                      if (deleteResult == -1) {
                            int lawId=intent.getIntExtra("DeleteLawId", 0);
                             if (lawId>0) this.removeLaw(lawId);
                             }
                   }
		   super.onActivityResult(requestCode, resultCode, intent);
                }
	}

	@Override
	public void onClick(View view){
               if (view==null)return;
               // While the service is not running, every button other than back and the search-box
               // toggle is ignored, including the search submit button.
               boolean serviceRunning=getAppServices().updateService.isRunning();
               // Back and the search box need no service.
               if (serviceRunning==false && view.getId() != R.id.tb_id_back && view.getId() != R.id.tb_id_search)
               {
		   return;
               }
               switch (view.getId()){
		case R.id.tb_id_prev:
                    //previous page
			loadPrevPage(false);
			break;

		case R.id.tb_id_next:
                    //next page
			int next = startIndex + 50;
			if ((recordCount >= 0) && (next >= recordCount))
			{
				AppUtils.showToast(this, "已经是最后一页!");
				return;
			}
			loadPage(next, false);
			break;
		case R.id.tb_id_browse:
                    //library
               	       this.showSourceDialog();
			return;

		case R.id.tb_id_delete:
                    //clear
			if ((searchType != 20) || (busy))
				return;
			// The clear action runs only in favorites mode (20) and not while busy; it asks for
			// confirmation with law id 0, which is the id that stands for the whole list.
			if (recordCount == 0)
			{
				AppUtils.showToast(this, "当前列表已经为空!");
				return;
			}
			confirmAction(0, "确定要清空收藏夹吗?");
			return;

		case R.id.tb_id_search:
                    //search
			if (searchBox.getVisibility() == View.VISIBLE){
                              // The toolbar button toggles the search box between shown and
                              // hidden.
                              toggleSearchBox(false);
                         }
                         else{
                              this.toggleSearchBox(true);
                         }
			return;
		case R.id.tb_id_back:
			finish();
			return;
		// An empty entry is rejected. Otherwise the text replaces searchText, and mode 40 runs the
		// local title search while every other mode runs the online chain.
		case R.id.btn_search:
                        String text = searchEdit.getText().toString();
                        if (text.equals(""))
                        {
                            //please enter the search text
                            AppUtils.showToast(this, "请输入要查询的内容");
                            return;
                        }

                         searchText = text;
                         toggleSearchBox(false);
                         if (searchType != 40)
                        {
                            this.searchOnline();
                            return;
                        }else this.searchLocal();
		        return;
                    }
     return ;
}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem){
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		// The adapter id is used as the row position, which holds for SimpleAdapter because its
		// item id is the position.
		int position = (int)menuInfo.id;
		if ((position < 0) || (position >= results.size()))
		{
                   return super.onContextItemSelected(menuItem);
                }

                switch(menuItem.getItemId()){
		case 4097:
			openLaw(position);
			break;

		case 4098:
                        // Saving to favorites is skipped in favorites mode and while busy. Online
                        // sources save by id into law_custom, and local tables copy the row from
                        // tableName into law_custom.
                        if ((searchType == 20) || (busy))  break;
			int lawId = getLawIdAt(position);
			if (lawId <= 0) {
				AppUtils.showToast(this, "无效记录号!");
                         break;
			}
			busy = true;
			showProgress("正在添加到收藏夹...");
			boolean sent;
			if (( searchType == 10)&& browseOnline)
				sent = getAppServices().updateService.requestSaveOnlineLaw(lawId, "law_custom",requestId);
			else if ((searchType == 50)|| (searchType == 60))
					sent = getAppServices().updateService.requestSaveOnlineLaw(lawId, "law_custom", requestId);
                         else{
                            if (tableName.equals("")){
				AppUtils.showToast(this, "无效数据!");
                                sent = false;
                               }
                            else{
                                 sent = getAppServices().updateService.requestCopy(tableName, lawId, "law_custom", requestId);
                           }
                       }
                       if (!sent){
                          busy = false;
                          hideProgress();
                       }
                       break;
		case 4099:
			int deleteId = getLawIdAt(position);
			if (deleteId <= 0)
			{
                         AppUtils.showToast(this, "请选择要删除的记录!");
                         break;
                         }
                       confirmAction(deleteId, "确定要删除吗?");
                       break;
                }
               return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
          super.onCreate(savedInstanceState);

          // The database must open before anything else, or the activity closes. The listener is
          // registered before any request is sent, so no reply is missed.
          ObdeVexManager app=getAppServices();
          app.init(this);
          
	     if (!app.openDatabase()){
 		  finish();
                return;
             }

               if (getAppServices().updateService!=null) {
                    getAppServices().updateService.addListener(this);
		}
		requestId = getAppServices().nextId();
		searchType = 0;
		setContentView(R.layout.law_browse);
		// One listener serves all toolbar buttons and the search submit button, and onClick tells
		// them apart by view id.
		int buttonIds[] = new int[] {R.id.tb_id_prev, R.id.tb_id_next, R.id.tb_id_browse, R.id.tb_id_delete, R.id.tb_id_search, R.id.tb_id_back,R.id.btn_search};
		int m = 0;
		while (m<buttonIds.length)
			findViewById(buttonIds[m++]).setOnClickListener(this);
		
		searchEdit = (EditText)findViewById(R.id.txt_search);
		
		titleText = ((TextView)findViewById(R.id.title_text));
		resultList = ((ListView)findViewById(R.id.list));
		searchBox = ((RelativeLayout)findViewById(R.id.search_box));
		noItemText = ((TextView)findViewById(R.id.no_item));
		
		resultList.setOnItemClickListener(this);
		resultList.setOnCreateContextMenuListener(this);
		LinearLayout browseLinearLayout = (LinearLayout)findViewById(R.id.tb_id_browse);
		LinearLayout deleteLinearLayout = (LinearLayout)findViewById(R.id.tb_id_delete);
		LinearLayout searchLinearLayout = (LinearLayout)findViewById(R.id.tb_id_search);
		Bundle bundle;
		// State comes from the saved bundle after a restart and from the intent extras otherwise;
		// with neither, an empty bundle gives default values.
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras == null)
				bundle = new Bundle();
			else
				bundle = extras;
		}
		else {
		bundle = savedInstanceState;
		}
		loginPending = false;
		boolean isSave = bundle.getBoolean("IsSave", false);
		searchType = bundle.getInt("SearchType", 0);
		// 20: 收藏夹, 40: 本地查询, 50/60: 在线查询, 其余: 浏览数据库
         if (searchType == 20){
			// Favorites mode always browses the law_custom table and offers the clear button in
			// place of the source and search buttons.
			setTitleText("查看收藏夹");
			browseLinearLayout.setVisibility(View.GONE);
			deleteLinearLayout.setVisibility(View.VISIBLE);
			searchLinearLayout.setVisibility(View.GONE);
			tableName = "law_custom";
			browseTable("查看收藏夹", "收藏夹", tableName);
			return;
		}
		// Local query mode runs the title search at once with the table and text it was given.
		if (searchType == 40)
		{
			setTitleText("本地查询");
			browseLinearLayout.setVisibility(View.GONE);
			deleteLinearLayout.setVisibility(View.GONE);
			searchLinearLayout.setVisibility(View.VISIBLE);
			tableName = bundle.getString("TableName");
			searchText = bundle.getString("SearchContent");
			searchEdit.setText(searchText);
			searchLocal();
			return;
		}
		// Browse mode: after a restart it resumes the same online or table browse. A fresh start
		// shows a blank browse and opens the source dialog.
		if ((searchType != 50)&&(searchType != 60))
		{
			browseLinearLayout.setVisibility(View.VISIBLE);
			deleteLinearLayout.setVisibility(View.GONE);
			searchLinearLayout.setVisibility(View.GONE);
			if (isSave)
			{
				browseOnline = bundle.getBoolean("BrowseOnline", false);
				if(browseOnline)
				{
					this.browseOnline();
					return;
				}
				tableName = bundle.getString("TableName");
				browseTable(null, bundle.getString("TableDispName"), tableName);
				return;
			}
			browseTable("浏览数据库", null, null);
			firstLoad = true;
			showSourceDialog();
			return;
		}
		setTitleText("在线查询");
		browseLinearLayout.setVisibility(View.GONE);
		deleteLinearLayout.setVisibility(View.GONE);
		searchLinearLayout.setVisibility(View.VISIBLE);
		searchText = bundle.getString("SearchContent");
		searchEdit.setText(searchText);
		userName = bundle.getString("UserName");
		userPwd = bundle.getString("UserPwd");
		savePassword = bundle.getBoolean("SavePwd", false);
		// Online query mode: only a fresh start sets loginPending, so credentials are saved after
		// the first successful check and not after a restart.
		if (!isSave)
		{
			loginPending = true;
		}
		searchOnline();
		return;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("操作");
		menu.add(0, 4097, 0, "打开");
		// Favorites rows offer delete; all other modes offer save to favorites.
		if (searchType == 20)
			menu.add(0, 4099, 0, "删除");
		else
			menu.add(0, 4098, 0, "收藏");
	}

	@Override
	public void onDestroy()
	{
		// The listener is removed and the current request is closed, so replies no longer reach
		// this activity.
		if (getAppServices().updateService != null)
		{
			getAppServices().updateService.removeListener(this);
			getAppServices().updateService.requestClose(requestId);
		}
		hideProgress();
		AppUtils.cancelToast(this);
		results = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The item id is the row position, as for the context menu.
		openLaw((int)id);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// IsSave true tells onCreate that the bundle is restored state; the other keys mirror the
		// fields onCreate reads back for each mode.
		outState.putBoolean("IsSave", true);
		outState.putInt("SearchType", searchType);
		outState.putString("TableName", tableName);
		outState.putString("TableDispName", tableDispName);
		outState.putString("SearchContent", searchText);
		outState.putString("UserName", userName);
		outState.putString("UserPwd", userPwd);
		outState.putBoolean("SavePwd", savePassword);
		outState.putBoolean("BrowseOnline", browseOnline);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
