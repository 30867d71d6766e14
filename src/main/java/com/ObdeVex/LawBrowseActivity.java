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
public class LawBrowseActivity extends Activity implements View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, MessageHandler2
{
	private int searchType = 0; //搜索类型
	private String searchText = ""; //查询条件
	private String tableName = ""; //表名
	private String tableDispName = ""; //目录名字
	private String userName = ""; //用户名
	private String userPwd = ""; //密码
	private boolean savePassword = false; //是否保存密码
	private boolean loginPending = false;
	private ProgressDialog progressDialog = null; //加载对话框
	private EditText searchEdit = null; //搜索栏输入框
	private TextView titleText = null; //标题文本
	private ListView resultList = null; //列表
	private TextView noItemText = null; //显示未找到记录
	private RelativeLayout searchBox = null; //输入框
	private ArrayList results = null; //结果
	protected int selectedSource = -1;
	protected int requestId = 0;
	private int recordCount = 0; //记录数
	private int startIndex = 0; //开始下标
	protected boolean busy = false; //是否在进行数据库操作
	protected boolean firstLoad = false;
	protected boolean browseOnline = false;
	private String lastSql = "";

	private void openLaw(int paramInt)//打开法规
	{
		int lawId = getLawIdAt(paramInt);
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
			int i = 0;
			if (results != null)
				i = results.size();
			intent.putExtra("RecordCount", recordCount);
			intent.putExtra("StartIndex", startIndex);
			intent.putExtra("PageSize", i);
			intent.putExtra("CurIndex", startIndex + paramInt);
			intent.putExtra("LawId", lawId);
			int[] arrayOfInt = new int[i];
			for (int j = 0; j < i; j++) {
				HashMap localHashMap = (HashMap) results.get(j);
				arrayOfInt[j] = AppUtils.parseDecimal((String) localHashMap.get("law_id"));
			}
			intent.putExtra("IdList", arrayOfInt);
			startActivityForResult(intent, 2001);
		} else {
			AppUtils.showConfirm(this, "提示", "找不到指定的法规:" + lawId, "确定");
		}
	}

	private void showProgress(String paramString) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		if (paramString == null)
			paramString = "正在加载,请稍候...";
		progressDialog.setMessage(paramString);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void showList(ArrayList paramArrayList) {
		if (paramArrayList == null)
			paramArrayList = new ArrayList();
		String[] arrayOfString = {"title", "info"};
		int[] arrayOfInt = {R.id.title, R.id.info};

               results = new ArrayList();
		for (int i = 0; i < paramArrayList.size(); i++) {
			HashMap localHashMap = new HashMap();
			LawRecord localLawRecord = (LawRecord) paramArrayList.get(i);
			String str1 = localLawRecord.title;
			String str2 = localLawRecord.pubTime;
			int j = str2.indexOf(' ');
			if (j > 0)
				str2 = str2.substring(0, j);
			String str3 = localLawRecord.author + " " + str2;
			localHashMap.put(arrayOfString[0], str1);
			localHashMap.put(arrayOfString[1], str3);
			localHashMap.put("law_id", "" + localLawRecord.recordId);
			results.add(localHashMap);
		}
		SimpleAdapter localSimpleAdapter = new SimpleAdapter(this, results, R.layout.lawlist, arrayOfString, arrayOfInt);
		resultList.setAdapter(localSimpleAdapter);
	}

	private boolean confirmAction(int paramInt, String paramString)
	{
		AppUtils.createDialog(this, "提示", paramString, "是", new SaveBrowseClickListener(this, paramInt), "否", new CancelBrowseListener(this)).show();
		return true;
	}

	private boolean loadPage(int paramInt, boolean paramBoolean) {
		if (busy)
			return false;
                boolean localObject;
		if (getAppServices().updateService == null) {
			AppUtils.showToast(this, "无法打开数据库!");
			localObject = false;
                 return localObject;
		}
		if (paramInt < 0)
			paramInt = 0;

		boolean f = false;
		if (((searchType == 10) && (!browseOnline)) || (searchType == 20) || (searchType == 40) || (searchType == 30))
		{
                    // 要求知道表名
			if (tableName.equals("")) {
				AppUtils.showToast(this, "请选择数据库!");
				localObject = false;
                              return localObject;
			}
			showProgress(null);
			busy = true;
			f = getAppServices().updateService.requestListPage(paramInt, paramBoolean, requestId);
		}
                else {
			if (searchText.equals("")) {
				AppUtils.showToast(this, "请输入查询内容!");
				localObject = false;
                           return localObject;
			}
			showProgress(null);
			busy = true;
			f = getAppServices().updateService.requestOnlinePage(searchText, searchType, paramInt, requestId);
		}

		if (!f) {
			busy = false;
			hideProgress();
			getAppServices().log("Send get page failed");
		}
                localObject = f;
		return localObject;
	}

	private boolean loadPrevPage(boolean paramBoolean)
	{
                boolean result;
		if (startIndex <= 0) {
			AppUtils.showToast(this, "已经是第一页!");
			result = false;
                    return result;
		}
		// 每页50条记录
		int i = startIndex - 50;
		if (i < 0)
			i = 0;
		result = loadPage(i, paramBoolean);
		return result;
	}

	private void showEmptyMessage(String paramString)
	{
		if (paramString == null) {
			if (searchType == 10)
				paramString = "数据库为空，未找到记录!";
			else if (searchType == 20)
				paramString = "无任何收藏条目";
			else if ((searchType == 50) || (searchType == 60))
				paramString = "未找到记录，请减少关键词再次检索!";
			else
				paramString = "未找到记录，请减少关键词再次检索，或选择查询在线数据库!";
		}
		noItemText.setText(paramString);
		resultList.setVisibility(View.GONE);
		noItemText.setVisibility(View.VISIBLE);
	}

	private void showResults(ArrayList paramArrayList)
	{
		showList(paramArrayList);
		noItemText.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
		updatePageInfo();
	}

	private boolean removeLaw(int lawId) //删除一个法规
	{
		int i = -1;
		if (results != null)
		{
			String str = "" + lawId;
			for (int j = 0; j < results.size(); j++)
			{
				if (((HashMap)results.get(j)).get("law_id").equals(str))
				{
					i = j;
					break;
				}
			}
		}
		boolean result = false;
		if (results == null)
			return result;
		if ((i >= 0) && (i < results.size()))
		{
			results.remove(i);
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
				if (startIndex >= recordCount)
					loadPrevPage(true);
				else
					loadCurrentPage(true);
			}
			result = true;
		}
		return result;
	}

	private boolean loadCurrentPage(boolean paramBoolean)
	{
		boolean i = false;
		if ((recordCount >= 0) && (startIndex >= recordCount))
		{
			AppUtils.showToast(this, "无法刷新当前页!");
			return i;
		}
		i = loadPage(startIndex, paramBoolean);
		return i;
	}

	private int getLawIdAt(int paramInt)
	{
		int i = 0;
		if (results == null)
			return i;
		if ((paramInt >= 0) && (paramInt < results.size()))
		{
			HashMap localHashMap = (HashMap)results.get(paramInt);
			i = AppUtils.parseDecimal((String)localHashMap.get("law_id"));
		}
		return i;
	}

	private void showSourceDialog()
	{
		int i = getAppServices().dbHelper.getDbNameCount();
 		String[] arrayOfString = new String[i + 1];
		LawInfo localLawInfo = null;
		if (i == 1)
		{
			arrayOfString[0] = "本地数据库";
		}
		else
		{
			for (int j = 0; j < i; j++)
			{
				localLawInfo = getAppServices().dbHelper.getDbEntry(j);
				if (localLawInfo == null)
					continue;
				arrayOfString[j] = localLawInfo.link;
			}
		}

		arrayOfString[i] = "最新在线法规";
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setTitle("请选择来源");
		localBuilder.setSingleChoiceItems(arrayOfString, selectedSource, new BrowseItemClickListener(this));

		localBuilder.setNegativeButton("取消", new BrowseDismissListener(this));
		AlertDialog localAlertDialog = localBuilder.create();
		localAlertDialog.show();
	}

	private void setTitleText(String paramString) { titleText.setText(paramString); }

	private void toggleSearchBox(boolean paramBoolean)
	{
		if (paramBoolean)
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

	private void hideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showErrorDialog(String paramString)
	{
		AppUtils.showAlert(this, "提示", paramString, "退出", null);
	}

	private void updatePageInfo()
	{
		int i = startIndex / 50 + 1;
		String str = "";
		if (searchType == 10)
			if (browseOnline)
			{
				str = "在线浏览";
				if (recordCount >= 0)
					str = str + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + i + "页";
				else
					str = str + ":" + "当前第" + i + "页";
			}
			else
			{
				str = "本地浏览";
				if (recordCount >= 0)
					str = str + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + i + "页";
				else
					str = str + ":" + "当前第" + i + "页";
			}
		else if (searchType == 20)
		{
			str = "收藏夹";
			if (recordCount >= 0)
				str = str + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + i + "页";
			else
				str = str + ":" + "当前第" + i + "页";
		}
		else
		{
                    String str2 = "本地查询";
			if ((searchType == 50) || (searchType == 60))
				str2 = "在线查询";
			str = str2;
			if (recordCount >= 0)
				str = str + ":" + "共找到" + recordCount + "条记录" + "," + "当前第" + i + "页";
			else
				str = str + ":" + "当前第" + i + "页";
		}
		setTitleText(str);
	}

	private void searchLocal() {
		recordCount = 0;
		startIndex = 0;
		ArrayList localArrayList = AppUtils.splitTokens(searchText, " ", false);
		String str;
		if (localArrayList!=null){
		 str = "";
		for (int j = 0; j < localArrayList.size(); j++)
		{
			String word = AppUtils.escapeQuotes((String) localArrayList.get(j));
			if (j > 0) str += " AND ";
			str += " (title like '%" + word + "%') ";
		}
		String sql = "select id,title,author,pubtime from " + tableName;
		if (!str.equals("")) sql += " where " + str;
		sql += " order by pubtime desc";

		showProgress(null);
		requestId = getAppServices().nextId();
		lastSql = sql;
		getAppServices().updateService.requestQuery(sql, requestId);
		}
	}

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

	@Override
	public final void handle(Message paramMessage){
		if (paramMessage.what != 4096)
			return;
		busy = false;
		TaskMessage localTaskMessage = (TaskMessage)paramMessage.obj;
		if (localTaskMessage.requestId != requestId)
			return;
		boolean handled;
		switch (localTaskMessage.type)
		{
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
                         handled = this.loadCurrentPage(false);
                         if (!handled)
                             hideProgress();
			  break;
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
	public final void browseTable(String paramTitle, String paramName, String paramTable)
	{
		String str = paramName;
		if (str == null)
			str = "无";
		if ((paramTitle == null) || (paramTitle.equals("")))
			paramTitle = "浏览:" + str;
		setTitleText(paramTitle);
		if (paramTable != null)
		{
			tableName = paramTable;
			tableDispName = str;
			recordCount = 0; startIndex = 0;
			showProgress(null);
			requestId = getAppServices().nextId();
			str = "select id,title,author,pubtime from " + tableName + " order by pubtime desc";
			lastSql = str;
			busy = true;
			boolean f = getAppServices().updateService.requestQuery(str, requestId);
			if (!f) busy = false;
		}
	}

	protected final ObdeVexManager getAppServices() {
          return ((MainApp)getApplicationContext()).getAppState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 2001){
                   if (resultCode == RESULT_OK)
                   {
                      int old=intent.getIntExtra("DeleteResult", 0);
                      if (old == -1) {
                            old=intent.getIntExtra("DeleteLawId", 0);
                             if (old>0) this.removeLaw(old);
                             }
                   }
		   super.onActivityResult(requestCode, resultCode, intent);
                }
	}

	@Override
	public void onClick(View view){
                  int i;
               if (view==null)return;
               boolean paramBoolean=getAppServices().updateService.isRunning();
               // Back and the search box need no service.
               if (paramBoolean==false && view.getId() != R.id.tb_id_back && view.getId() != R.id.tb_id_search)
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
			i = startIndex + 50;
			if ((recordCount >= 0) && (i >= recordCount))
			{
				AppUtils.showToast(this, "已经是最后一页!");
				return;
			}
			loadPage(i, false);
			break;
		case R.id.tb_id_browse:
                    //library
               	       this.showSourceDialog();
			return;

		case R.id.tb_id_delete:
                    //clear
			i = searchType;
			if ((i != 20) || (busy))
				return;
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
                              toggleSearchBox(false);
                         }
                         else{
                              this.toggleSearchBox(true);
                         }
			return;
		case R.id.tb_id_back:
			finish();
			return;
		case R.id.btn_search:
                        String str = searchEdit.getText().toString();
                        if (str.equals(""))
                        {
                            //please enter the search text
                            AppUtils.showToast(this, "请输入要查询的内容");
                            return;
                        }

                         searchText = str;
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
		AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		int i = (int)localAdapterContextMenuInfo.id;
		if ((i < 0) || (i >= results.size()))
		{
                   boolean bret=super.onContextItemSelected(menuItem);
                   return bret;
                }

                switch(menuItem.getItemId()){
		case 4097:
			openLaw(i);
			break;

		case 4098:
                        if ((searchType == 20) || (busy))  break;
			int j = getLawIdAt(i);
			if (j <= 0) {
				AppUtils.showToast(this, "无效记录号!");
                         break;
			}
			busy = true;
			showProgress("正在添加到收藏夹...");
			boolean f;
			if (( searchType == 10)&& browseOnline)
				f = getAppServices().updateService.requestSaveOnlineLaw(j, "law_custom",requestId);
			else if ((searchType == 50)|| (searchType == 60))
					f = getAppServices().updateService.requestSaveOnlineLaw(j, "law_custom", requestId);
                         else{
                            if (tableName.equals("")){
				AppUtils.showToast(this, "无效数据!");
                                f = false;
                               }
                            else{
                                 f = getAppServices().updateService.requestCopy(tableName, j, "law_custom", requestId);
                           }
                       }
                       if (!f){
                          busy = false;
                          hideProgress();
                       }
                       break;
		case 4099:
			int k = getLawIdAt(i);
			if (k <= 0)
			{
                         AppUtils.showToast(this, "请选择要删除的记录!");
                         break;
                         }
                       confirmAction(k, "确定要删除吗?");
                       break;
                }
                boolean bret=super.onContextItemSelected(menuItem);
               return bret;
	}

	@Override
	public void onCreate(Bundle paramBundle)
	{
	  boolean f;
          super.onCreate(paramBundle);

          ObdeVexManager getApp=getAppServices();
          getApp.init(this);
          f=getApp.openDatabase();
          
	     if (!f){
 		  finish();
                return;
             }

               if (getAppServices().updateService!=null) {
                    getAppServices().updateService.addListener(this);
		}
		requestId = getAppServices().nextId();
		searchType = 0;
		setContentView(R.layout.law_browse);
		int paramBundles[] = new int[] {R.id.tb_id_prev, R.id.tb_id_next, R.id.tb_id_browse, R.id.tb_id_delete, R.id.tb_id_search, R.id.tb_id_back,R.id.btn_search};
		int m = 0;
		while (m<paramBundles.length)
			findViewById(paramBundles[m++]).setOnClickListener(this);
		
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
		Object bundle;
		if (paramBundle == null)
		{
			Intent viewIntent = getIntent();
			Bundle extras = viewIntent.getExtras();
			if (extras == null)
				bundle = new Bundle();
			else
				bundle = extras;
		}
		else {
		bundle = paramBundle;
		}
		loginPending = false;
		boolean flag = ((Bundle)bundle).getBoolean("IsSave", false);
		searchType = ((Bundle)bundle).getInt("SearchType", 0);
		// 20: 收藏夹, 40: 本地查询, 50/60: 在线查询, 其余: 浏览数据库
         if (searchType == 20){
			setTitleText("查看收藏夹");
			browseLinearLayout.setVisibility(View.GONE);
			deleteLinearLayout.setVisibility(View.VISIBLE);
			searchLinearLayout.setVisibility(View.GONE);
			tableName = "law_custom";
			browseTable("查看收藏夹", "收藏夹", tableName);
			return;
		}
		if (searchType == 40)
		{
			setTitleText("本地查询");
			browseLinearLayout.setVisibility(View.GONE);
			deleteLinearLayout.setVisibility(View.GONE);
			searchLinearLayout.setVisibility(View.VISIBLE);
			tableName = ((Bundle)bundle).getString("TableName");
			searchText = ((Bundle)bundle).getString("SearchContent");
			searchEdit.setText(searchText);
			searchLocal();
			return;
		}
		if ((searchType != 50)&&(searchType != 60))
		{
			browseLinearLayout.setVisibility(View.VISIBLE);
			deleteLinearLayout.setVisibility(View.GONE);
			searchLinearLayout.setVisibility(View.GONE);
			if (flag)
			{
				browseOnline = ((Bundle)bundle).getBoolean("BrowseOnline", false);
				if(browseOnline)
				{
					this.browseOnline();
					return;
				}
				tableName = ((Bundle)bundle).getString("TableName");
				String str = ((Bundle)bundle).getString("TableDispName");
				browseTable(null, str, tableName);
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
		searchText = ((Bundle)bundle).getString("SearchContent");
		searchEdit.setText(searchText);
		userName = ((Bundle)bundle).getString("UserName");
		userPwd = ((Bundle)bundle).getString("UserPwd");
		savePassword = ((Bundle)bundle).getBoolean("SavePwd", false);
		if (!flag)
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
		if (searchType == 20)
			menu.add(0, 4099, 0, "删除");
		else
			menu.add(0, 4098, 0, "收藏");
	}

	@Override
	public void onDestroy()
	{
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
	public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
	{
		openLaw((int)paramLong);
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
	protected void onSaveInstanceState(Bundle paramBundle)
	{
		super.onSaveInstanceState(paramBundle);
		paramBundle.putBoolean("IsSave", true);
		paramBundle.putInt("SearchType", searchType);
		paramBundle.putString("TableName", tableName);
		paramBundle.putString("TableDispName", tableDispName);
		paramBundle.putString("SearchContent", searchText);
		paramBundle.putString("UserName", userName);
		paramBundle.putString("UserPwd", userPwd);
		paramBundle.putBoolean("SavePwd", savePassword);
		paramBundle.putBoolean("BrowseOnline", browseOnline);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
