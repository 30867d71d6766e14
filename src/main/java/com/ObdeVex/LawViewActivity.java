/*
 * Shows one law record at a time inside a scroll view and lets the user step through a result
 * list, save the record to favourites, delete a favourite or change the font size. All data comes
 * through asynchronous requests on the shared manager's updateService, each tagged with this
 * window's sessionId. Replies arrive in handle, which drops messages for other sessions, updates
 * the list state and shows the text. The busy flag lets only one record request run at a time:
 * loadRecord sets it and any matching reply clears it. The list position, the cached id page and
 * the query details are kept in instance state, so a recreated window can rebuild its query and
 * reload the same record.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 法律详情界面 Activity
 */
public class LawViewActivity extends Activity implements View.OnClickListener, MessageListener
{
   private ProgressDialog progressDialog = null;
   protected TextView lawContent = null; // 法律详情内容
   private ScrollView scrollView = null; // 滚动控件

   /**
    * 20 marks favourites (delete button shown) and 30 marks online search (id-cache path in
    * loadRecord); any other value reads from tableName.
    */
   private int viewType = 0; //展示数据的类型
   private String tableName = "";
   private String searchContent = ""; // 搜索内容
   private int searchType = 0 ;

   protected int sessionId = 0; //当前窗口的SessionId
   /**
    * A value of -1 means the total is unknown, so loadRecord skips its bounds check and next never
    * stops on a count.
    */
   private int recordCount = 0;//当前列表记录数;-1:最后一条
   private int curIndex = -1;//当前法规列表索引
   /**
    * startIndex is the list position of idList[0]; together with idList it caches one page of
    * online record ids.
    */
   private int startIndex = -1;
   private int pageSize = 0;
   protected boolean busy = false;//窗口当前是否有异步请求
   protected LawRecord currentLaw = null; // 当前法规
   private int[] idList = null;
   /**
    * Replies 3010 and 3012 set curIndex from this, so it must be set before the request is sent.
    */
   private int requestIndex = -1;//发出法规内容请求时的列表索引
   protected int textSize = 15; // 文字大小
   private String lastSql = "";
   private String userName = "";
   private String userPwd = "";
   private boolean isSave = false;

   /**
    * 显示法规内容的文字
    * 如果带关键字搜索，就高亮关键字
    */
   private void showText(String text)
   {
      // With no search term the plain text is shown; otherwise searchContent and a single space go
      // to buildHighlightedHtml.
      if ((searchContent == null) || (searchContent.equals("")))
         this.lawContent.setText(text);//只显示法规内容
      else
         this.lawContent.setText(AppUtils.buildHighlightedHtml(text, searchContent, " "));
   }

   /**
    * 请求读取法规内容
    *
    * @param recordIndex 记录索引
    * @return 是否成功发出请求
    */
   private boolean loadRecord(int recordIndex)
   {
      boolean result = false;

      // A second request while one is pending is refused, not queued.
      if (busy)
         return false;
      // With recordCount 0 every index fails here, so nothing is requested until a count is known
      // or set to -1.
      if ((this.recordCount >= 0) && ((recordIndex < 0) || (recordIndex >= this.recordCount)))
      {
         AppUtils.showToast(this, "参数错误");
         return false;
      }
      ObdeVexManager manager = this.getState();
      this.busy = true;
      this.requestIndex = recordIndex;
      showProgress();
	   switch (this.viewType)
      { 
         case 30://搜索查询
            {
               // Example: startIndex 50 with 20 cached ids and recordIndex 55 gives offset 5, so
               // idList[5] is fetched directly; recordIndex 80 misses the cache and asks for a
               // page with startId 55, and recordIndex 10 clamps startId from -15 to 0.
               int offset = recordIndex - this.startIndex;
               int count = this.idList != null ? this.idList.length : 0;
               if((offset >= 0) && (offset < count))//已缓存该记录的id
               {
                  result = manager.updateService.requestOnlineLaw(this.idList[offset], sessionId);
               }
               else
               {
                  int startId = recordIndex - 25;
                  if(startId < 0) startId = 0;
                  result = manager.updateService.requestOnlineLawInPage(searchContent, searchType, recordIndex, startId, sessionId);
               }
            }
            break;
         default://查询数据表
			   result = manager.updateService.requestLawAt(recordIndex, tableName, sessionId);
      }
      // A refused request gets no reply, so the window is freed here.
      if (!result)
      {
         this.busy = false;
         this.hideProgress();
      }
      return result;
   }

   /**
    * 初始化界面
    */
   private void initViews()
   {
      setContentView(R.layout.law_view);//设置布局
      //设置按钮的监听处理
      int[] views = {R.id.tb_id_prev, R.id.tb_id_next, R.id.tb_id_fav,
                     R.id.tb_id_delete, R.id.tb_id_setting, R.id.tb_id_back};
      // Every toolbar button shares this activity's onClick, which dispatches on the view id.
      for (int i=0; i<views.length; i++)
         this.findViewById(views[i]).setOnClickListener(this);
      this.scrollView = (ScrollView) findViewById(R.id.scroll_view);
      this.lawContent = (TextView) findViewById(R.id.law_content);
      this.textSize = this.getState().dbHelper.getFontSize();
      // A stored size of 0 means none was saved, so 15 is used.
      if (this.textSize == 0) this.textSize = 15;//默认大小为 15
      this.lawContent.setTextSize(this.textSize);
      
      LinearLayout btn = (LinearLayout) findViewById(R.id.tb_id_delete);
      LinearLayout btn1 = (LinearLayout) findViewById(R.id.tb_id_fav);
      if(this.viewType == 20)//收藏法规内容
      {
         btn.setVisibility(View.VISIBLE);
         btn1.setVisibility(View.GONE);
      }
      else
      {
         btn.setVisibility(View.GONE);
         btn1.setVisibility(View.VISIBLE);
      }
      // After a restore only the query is reopened here; the record itself is loaded later from
      // handle, when a 2002 or 3002 reply calls loadRecord with the saved curIndex.
      if(this.isSave)//从现场恢复
      {
         this.showProgress();
    	   if(this.viewType == 30)//从网络查找
         {
            if(this.userName != null && !this.userName.equals(""))
               this.getState().updateService.requestTextLoad(this.userName, this.userPwd, this.sessionId);
         }
         else//从数据库的相关表中查找
         {
            if(this.lastSql != null && !this.lastSql.equals(""))
               this.getState().updateService.requestQuery(this.lastSql, this.sessionId);
         }
      }
      else//不同的查询请求
         this.loadRecord(this.curIndex);//显示当前记录
   }
   
   /**
    * 显示提示对话框
    */
   private void showProgress()
   {
      // The dialog is reused while shown; hideProgress drops it, so the next call builds a new
      // one.
      if(progressDialog == null)
         progressDialog = new ProgressDialog(this);
      progressDialog.setMessage("正在加载,请稍候...");
      progressDialog.setCancelable(false);
      progressDialog.show();
   }

   /**
    *  隐藏提示对话框
    */
   private void hideProgress()
   {
      if(progressDialog != null)
      {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }

   /**
    * @return 程序状态
    */
   protected final ObdeVexManager getState()
   {
      return ((MainApp) this.getApplicationContext()).getAppState();
   }

   /**
    * 处理异步请求的回调消息
    */
   @Override
   public final void handle(Message msg)
   {
      // busy is cleared for every message of this kind, before the session check.
      if (msg.what == 4096)
      {
         this.busy = false;

         TaskMessage message = (TaskMessage) msg.obj;

         // Each window takes a fresh id from nextId in onCreate, so replies meant for other
         // windows are ignored here.
         if (message.requestId != this.sessionId)//不是本窗口的回调消息
            return;
         boolean result = true;
         switch (message.type)//消息号
         {
            case 2002://打开查询数据表
   				// On error the session is closed and the count set to 0, so later loadRecord calls
   				// fail their bounds check.
   				if (message.arg1 != 0)//查询数据表出错
   				{
   					this.getState().updateService.requestClose(this.sessionId);
					   this.hideProgress();
					   this.recordCount = 0;
                  this.lawContent.setText("访问数据库出错!");
					   result = false;
   				}
   				else
                  {
					   this.recordCount = message.arg2;//记录总数
					   // The record count must be known before loading, which is why loading waits
					   // for this reply.
					   result = this.loadRecord(this.curIndex);
                  }
			      break;
            case 2008://显示法规内容回调
               {
                  this.hideProgress();
                  this.currentLaw = (LawRecord) message.payload;//当前法规
                  if (this.currentLaw != null)
                  {
                     // This reply carries its own index in arg1, unlike 3010 and 3012, which fall
                     // back on requestIndex.
                     this.curIndex = message.arg1;
                     this.showText(this.currentLaw.content);//显示内容
                     this.scrollView.scrollTo(0, 0);
                  }
                  else
                  {
                     // An empty result with an unknown count is taken as reading past the end; the
                     // old text stays on screen.
                     if(this.recordCount == -1)
                     {
                        AppUtils.showToast(this, "已是最后一条");//读到末尾
                     }
                     else
                     {
                        this.lawContent.setText("未找到指定法规!");
                        result = false;
                     }
                  }
               }			
               break;
            case 3002://页面信息存在
               result = this.loadRecord(this.curIndex);
               break;
            case 3010://获取分页数据成功
               {
                  this.hideProgress();
                  LawResult lawResult = (LawResult) message.payload;
                  if(lawResult.success)//成功
                  {
                     this.currentLaw = lawResult.law;//当前法规
                     if (this.currentLaw != null)
                     {
                        this.curIndex = this.requestIndex;
                        this.showText(this.currentLaw.content);//显示内容
                        this.scrollView.scrollTo(0, 0);
                     }
                     else
                     {
                        this.lawContent.setText("未找到指定法规!");
                        result = false;
                     }
                  }
                  else
                  {
                     String msgText = lawResult.message;
                     if ((msgText == null) || (msgText.equals("")))
                        msgText = "找不到指定记录!";
                     this.lawContent.setText(msgText);
                  }
               }
               break;
            case 3012://完成加载一页
               {
                  this.hideProgress();
                  DownloadTask item = (DownloadTask) message.payload;//当前法规
                  if(item.success)//下载成功
                  {
                     this.currentLaw = item.item;
                     if (this.currentLaw != null)
                     {
                        this.curIndex = this.requestIndex;
                        this.showText(this.currentLaw.content);//显示内容
                        this.scrollView.scrollTo(0, 0);
                     }
                     else {this.lawContent.setText("未找到指定法规!");}
                     // A page download replaces the id cache. startIndex becomes the list position
                     // of idList[0], and curIndex overrides the one set just above.
                     if(item.ids != null)
                     {
                        this.idList = item.ids;
                        this.startIndex = item.startIndex;
                        this.pageSize = this.idList.length;
                        this.curIndex = item.curIndex;
                     }
                  }
                  else
                  {
                     String msgText = item.message;
                     if ((msgText == null) || (msgText.equals("")))
                        msgText = "找不到指定记录!";
                     this.lawContent.setText(msgText);
                  }
               }
               break;
            case 2010:
               if (message.arg1 != 0)//保存收藏法规内容
                  AppUtils.showToast(this, "收藏失败!");
               else
                  AppUtils.showToast(this, "收藏成功!");
               break;
            case 2012:
               if (message.arg1 != 0)//删除收藏法规内容
                  AppUtils.showToast(this, "删除失败!");
               else
               {
                  // The caller gets DeleteResult -1 and the deleted law id from arg2, then this
                  // window closes.
                  Intent data = new Intent();
                  data.putExtra("DeleteResult", -1);
                  data.putExtra("DeleteLawId", message.arg2);
                  this.setResult(RESULT_OK, data);
                  AppUtils.showToast(this, "删除成功!");
                  this.finish();
               }
               break;
            default://如果出错
               result = false;
         }
         if(!result)
		   {
            this.getState();
		   }
      }
   }

   /**
    * 当点击某视图控件时的回调处理
    */
   public void onClick(View view)
   {
      if(view == null)
         return;
      switch (view.getId())
      {
         case R.id.tb_id_setting://设置文字大小
            {
               // Example with textSize 15: levelCount is 9 and i starts at 15 - 4 = 11, so items 1
               // to 9 read 11 to 19 and 15 is preselected at index 5; with textSize 20, i is 16
               // and the list runs 16 to 24, since only i is clamped.
               final int minSize = 11, maxSize = 21;//最小和最大
               int slideLevel = -1, oldLevel = this.textSize;

               String[] items = new String[11];
               items[0] = "最小";
               items[items.length - 1] = "最大";
               int levelCount = items.length - 2, i = oldLevel - levelCount / 2;
               if(i < minSize) i = minSize;
               else if (i > maxSize) i = maxSize;
               //设置字体大小的范围
               for(int j=0; j<levelCount; j++)
               {
                  String ss = "" + (i + j);
                  items[j + 1] = ss;
                  if(i + j == oldLevel)
                     slideLevel = j + 1;
               }
               // Sizes not in the numeric list preselect an end entry: 10 selects "最小" and 30
               // selects "最大", and any other size leaves no item checked.
               if(slideLevel == -1)
               {
                  if(oldLevel == (minSize - 1))
                     slideLevel = 0;
                  else if(oldLevel == 30)
                     slideLevel = items.length - 1;
               }
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle("字体大小");
               builder.setSingleChoiceItems(items, slideLevel, new TextSizeClickListener(this, items));
               builder.setNegativeButton("取消", new DismissClickListener(this));
               builder.create().show();
            }
            break;
         case R.id.tb_id_prev://前一条
            {
               if(this.curIndex <= 0)
                  AppUtils.showToast(this, "已经是第一条!");
               else this.loadRecord(this.curIndex - 1);//读取前一条记录
            }
            break;
         case R.id.tb_id_next://后一条
            {
               // With recordCount -1 there is no upper bound, and a curIndex of -1 moves to 0.
               if(this.recordCount >= 0 && this.curIndex >= this.recordCount - 1)
                  AppUtils.showToast(this, "已经是最后一条!");
               else
               {
                  int nextIndex = this.curIndex + 1;
                  if(nextIndex < 0) nextIndex = 0;
                  this.loadRecord(nextIndex);//读取后一条记录
               }
            }
            break;
         case R.id.tb_id_fav://收藏
            // Saving goes to the law_custom table; busy stays set until the 2010 reply, so repeat
            // taps are ignored.
            if(!this.busy)//收藏法规内容
            {
               if(this.currentLaw == null)
                  AppUtils.showToast(this, "无效数据!");
               else
               {
                  this.busy = true;
                  // If the service refuses the request no reply will clear busy, so it is cleared
                  // here.
                  if(!this.getState().updateService.requestSaveRecord("law_custom", this.currentLaw, this.sessionId))
                  {
                     this.busy = false;
                     AppUtils.showToast(this, "操作失败!");
                  }
               }
            }
            break;
         case R.id.tb_id_delete://删除
            // Deletion needs a confirmation; the dialog's listeners do the rest.
            if (this.viewType == 20 //当前是收藏内容、且不忙、浏览内容不为空
                && !this.busy && this.currentLaw != null)
            {
               AlertDialog dialog = AppUtils.createDialog(this,
				                "提示", "确定要删除吗?", "是", new SaveLawClickListener(this),
						          "否", new CancelLawListener(this));
               dialog.show();
            }
            break;
		   case R.id.tb_id_back:
			   this.finish();
			   break;
         default:
      }
   }

   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      ObdeVexManager manager = this.getState();
      manager.init(this);//初始化程序
      // Without an open database the window closes before reading any extras or registering a
      // listener.
      if (!this.getState().openDatabase())
      {
         this.finish();
         return;
      }

      Bundle bundle = null;
      // A fresh start reads the launching intent's extras; a recreation reads the saved bundle,
      // whose keys match onSaveInstanceState, and only that bundle has IsSave set true.
      if (savedInstanceState == null)
      {
         bundle = this.getIntent().getExtras();
         if (bundle == null)
            bundle = new Bundle();
      }
      else bundle = savedInstanceState; 
      this.viewType = bundle.getInt("ViewType", 10);
      this.tableName = bundle.getString("TableName");
      this.searchContent = bundle.getString("SearchContent");
      this.searchType = bundle.getInt("SearchType", 0);
      this.recordCount = bundle.getInt("RecordCount", 0);
      this.curIndex = bundle.getInt("CurIndex", -1);
      this.startIndex = bundle.getInt("StartIndex", -1);
      this.pageSize = bundle.getInt("PageSize", 0);
      this.idList = bundle.getIntArray("IdList");
      this.lastSql = bundle.getString("LastSQL");
      this.userName = bundle.getString("UserName");
      this.userPwd = bundle.getString("UserPwd");
      this.isSave = bundle.getBoolean("IsSave", false);
      // A new id is taken even on recreation, so replies for the previous instance are not
      // handled.
      this.sessionId = manager.nextId();
      if (this.tableName == null)
         this.tableName = "";
      if (this.searchContent == null)
         this.searchContent = "";

      // The listener is added before initViews because initViews can send a request at once.
      if (manager.updateService != null)
         manager.updateService.addListener(this);
      this.initViews();
   }

   protected void onDestroy()
   {
      ObdeVexManager manager = this.getState();
      // Removing the listener stops replies from reaching a destroyed window; the progress dialog
      // is dismissed for the same reason.
      if (manager.updateService != null)
         manager.updateService.removeListener(this);
      this.hideProgress();
      AppUtils.cancelToast(this);

      super.onDestroy();
   }

   protected void onPause()
   {

      super.onPause();
   }

   protected void onRestart()
   {

      super.onRestart();
   }

   protected void onResume()
   {

      super.onResume();
   }

   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // IsSave makes initViews rebuild the query instead of loading directly, since the
      // server-side session is not kept.
      outState.putBoolean("IsSave", true);
      outState.putInt("ViewType", this.viewType);
      outState.putString("TableName", this.tableName);
      outState.putString("SearchContent", this.searchContent);
      outState.putInt("SearchType", this.searchType);
      outState.putInt("RecordCount", this.recordCount);
      outState.putInt("CurIndex", this.curIndex);
      outState.putInt("StartIndex", this.startIndex);
      outState.putInt("PageSize", this.pageSize);
      outState.putIntArray("IdList", this.idList);
      outState.putString("LastSQL", this.lastSql);
      outState.putString("UserName", this.userName);
      outState.putString("UserPwd", this.userPwd);
   }

   protected void onStop()
   {

      super.onStop();
   }
}
