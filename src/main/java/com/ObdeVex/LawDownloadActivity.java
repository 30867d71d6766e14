/*
 * Lets the user pick and download new law tables. onCreate opens the database, shows a progress
 * dialog and starts a LoginTask that checks for new laws. Replies arrive through a DownloadHandler
 * into handleMessage, which ignores any reply whose requestId is not the current one. A successful
 * check keeps the entries that the database helper's filter returns and shows them as a
 * multiple-choice list. The download button gathers the checked rows and starts an ImportThread
 * with the check's session result, and that thread's progress and finish messages drive the same
 * dialog.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class LawDownloadActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Map keys for each row's title and info text, passed to the adapter with viewIds so key i
	 * fills view i; the separate "enable" key is not bound to a view.
	 */
	public final static String[] listKeys = new String[] {"law_check", "info"};
	
    /**
     * Parallel to listKeys: view i shows the value stored under listKeys[i].
     */
    private static int[] viewIds = new int[] {R.id.title, R.id.info};
	
    /**
     * Created once in onCreate; both the check task and the download thread post their messages to
     * it.
     */
    private Handler handler = null;
    protected LoginTask loader = null;
    protected ImportThread downloader = null;
    /**
     * Id of the task whose messages handleMessage accepts. It comes from nextId in onCreate and is
     * bumped before each download starts.
     */
    private int requestId = 0;
    /**
     * Built lazily by showProgress and set back to null by dismissProgress, so the next
     * showProgress call builds a fresh dialog with its own style.
     */
    private ProgressDialog progressDialog = null;
    
    private String baseUrl = null;
    /**
     * The StatusFlags shown as rows, in row order; row i in listData and key i in the adapter's
     * enabledMap both refer to selectedRules.get(i).
     */
    private ArrayList selectedRules = null;
    
    private ArrayList listData = null;
    private ListView listView = null;
    private DownloadListAdapter listAdapter = null;
    
    /**
     * Session result taken from the LoginTask when the check finishes and handed to
     * ImportThread.setup.
     */
    private FileRecord pendingSession = null;
    
	protected final ObdeVexManager getApp() {
		return ((MainApp)getApplicationContext()).getAppState();
	}
	
	/**
	 * A null msg gets the default checking text. Because the dialog is not cancelable, its
	 * negative button, handled by DownloadExitListener, is the only way to close it.
	 */
	private void showProgress(String msg, boolean horiz) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		if (msg == null) {
			msg = "正在检查新法规,请耐心等候...";
		}
		ProgressDialog.OnClickListener pl = new DownloadExitListener(this);
		if (horiz)
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("");
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", pl);
		progressDialog.show();
	}
	
	
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Builds one map per rule. Rows whose finished flag is false get a suffix on the title and
	 * "enable" set to "0", and onItemClick reads that flag back. Does nothing while selectedRules
	 * is null.
	 */
	private void populateList() {
    	if (selectedRules == null) {
    		return;
    	}
		HashMap map;
		StatusFlags status;
		String title, info;
		listData = new ArrayList();
		for (int i = 0; i < selectedRules.size(); i++) {
			map = new HashMap();
			status = (StatusFlags)selectedRules.get(i);
			title = status.title;
			if (!status.finished)
				title += "(需要付费)";
			info = status.info;
			map.put(listKeys[0], title);
			map.put(listKeys[1], info);
			map.put("enable", status.finished?"1":"0");
			listData.add(map);
		}
		listAdapter = new DownloadListAdapter(this, this, listData, listKeys, viewIds);
		listView.setAdapter(listAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Returns true only for a handled message. It returns false for a message with another what
	 * value, a stale requestId, an unknown type, or an error branch of the check result.
	 */
	public final boolean handleMessage(Message msg) {
		if (msg.what != 4096)
			return false;
		TaskMessage tm = (TaskMessage)msg.obj;
		if (tm.requestId != requestId)
			return false;

		switch (tm.type) {
			case 6001: // result of the check for new laws
				// The session is read before loader is cleared; with loader null, onDestroy no
				// longer tries to stop a finished check.
				pendingSession = null;
				if (loader != null)
					pendingSession = loader.getResult();
				loader = null;
				dismissProgress();
				// arg1 0 means the check ran and payload holds the list; any other value shows
				// tm.text as the error.
				if (tm.arg1 == 0) {
					DownloadItem lawsList = (DownloadItem)tm.payload;
					if (lawsList == null) {
						AppUtils.showConfirm(this, "出错", "未知错误", "确定");
						return false;
					} else if (!lawsList.success) {
						AppUtils.showConfirm(this, "出错", lawsList.message, "确定");
						return false;
					} else {
						// Joins every entry's tableName with commas, e.g. "a,b,c", as the argument
						// to filterDbNames.
						String names = "";
						StatusFlags status;
						int i, j;
						ArrayList updateNames;
						int count = lawsList.entries.size();
						for (i = 0; i < count; i++) {
							if (i > 0)
								names += ",";
							status = (StatusFlags)lawsList.entries.get(i);
							names += status.tableName;
						}
						// Only names in the returned list become rows; a null or empty list shows
						// the no-updates alert and leaves the old list in place.
						updateNames = getApp().dbHelper.filterDbNames(names, false);
						if (updateNames != null && updateNames.size() > 0) {
							String name;
							// Keeps the order of updateNames. Each name takes the first entry with
							// an equal tableName, and names without a match are skipped.
							selectedRules = new ArrayList();
							for (i = 0; i < updateNames.size(); i++) {
								name = (String)updateNames.get(i);
								for (j = 0; j < count; j++) {
									if (((StatusFlags)lawsList.entries.get(j)).tableName.equals(name)) {
										status = (StatusFlags)lawsList.entries.get(j);
										selectedRules.add(status);
										break;
									}
								}
							}
							baseUrl = lawsList.baseUrl;
							populateList();
						} else {
							AppUtils.showAlert(this, "提示", "当前无可用的更新", "确定", null);
						}
					}
				} else {
					AppUtils.showConfirm(this, "出错", tm.text, "确定");
					return false;
				}
				break;
				
			case 7001: // progress message
				// When both args are 1, the dialog is dismissed first so that showProgress builds
				// a new one with the horizontal bar rather than reusing the spinner dialog.
				// Otherwise only the message text changes.
				if (tm.arg1 == 1 && tm.arg2 == 1) {
					dismissProgress();
					showProgress(tm.text, true);
				} else {
					if (progressDialog != null)
						progressDialog.setMessage(tm.text);
				}
				break;
				
			case 7002: // progress step
				// For example, arg1 5 and arg2 2 show the bar at 2 of 5.
				if (progressDialog != null) {
					progressDialog.setMax(tm.arg1);
					progressDialog.setProgress(tm.arg2);
				}
				break;
				
			case 7003: // download finished
				dismissProgress();
				if (tm.arg1 == 0) {
					AppUtils.showAlert(this, "提示", tm.text, "确定", null);
				} else {
					AppUtils.showConfirm(this, "出错", tm.text, "确定");
				}
				break;
				
			default:
				return false;
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		switch (v.getId()) {
			case R.id.btn_down:
				// Both stay null until a check succeeds, so the button does nothing before the
				// list exists.
				if (listView != null && selectedRules != null) {
					ArrayList rules = new ArrayList();
					int i;
					int count = selectedRules.size();
					StatusFlags status;
					String ignore = "";
					for (i = 0; i < count; i++) {
						// A row counts as chosen only if enabledMap holds true for its index. The
						// other rows' table names are joined into ignore, e.g. "t2,t5".
						if (((Boolean)listAdapter.enabledMap.get(i)).booleanValue() == true) {
							status = (StatusFlags)selectedRules.get(i);
							rules.add(status);
						} else {
							if (!ignore.equals(""))
								ignore += ",";
							ignore += ((StatusFlags)selectedRules.get(i)).tableName;
						}
					}
					CheckBox ckBox = (CheckBox)findViewById(R.id.ignore_other);
					// The ignore list is saved before the empty-selection check, so it is stored
					// even when no row is chosen.
					if (ckBox.isChecked()) {
						getApp().dbHelper.saveIgnoredNames(ignore);
					}
					if (rules.size() <= 0) {
						AppUtils.showConfirm(this, "提示", "请选择要下载的法规!", "确定");
						break;
					}
					showProgress("正在准备下载新法规...", false);
					// A new id, so that only this download's messages are handled from now on.
					requestId++;
					downloader = new ImportThread(getApp());
					downloader.setup(requestId, pendingSession, baseUrl, rules);
					downloader.startWithHandler(handler);
				}
				break;
				
			case R.id.btn_quit:
				finish();
				break;
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getApp().init(this);
		// If the database cannot be opened, the activity ends before any layout or task is set up.
		if (!getApp().openDatabase()) {
			finish();
			return;
		}
        setContentView(R.layout.law_downnew);
        Button btn = (Button)findViewById(R.id.btn_down);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_quit);
		btn.setOnClickListener(this);
		
		listView = (ListView)findViewById(R.id.list);
		
		if (handler == null) {
    		handler = new DownloadHandler(this); 
    	}
		showProgress(null, false);
		// The check is started with an empty server string and two empty strings as its remaining
		// arguments.
		String servers = "";
		requestId = getApp().nextId();
		loader = new LoginTask();
		loader.configure(getApp(), requestId, servers, "", "");
		loader.startWithHandler(handler);
    }

   /* (non-Javadoc)
    * @see android.app.Activity#onRestart()
    */
   @Override
   protected void onRestart() {
       super.onRestart();
   }

   /* (non-Javadoc)
    * @see android.app.Activity#onResume()
    */
   @Override
   protected void onResume() {
       super.onResume();
   }

   /* (non-Javadoc)
    * @see android.app.Activity#onPause()
    */
   @Override
   protected void onPause() {
       super.onPause();
   }

   /* (non-Javadoc)
    * @see android.app.Activity#onStop()
    */
   @Override
   protected void onStop() {
       super.onStop();
   }

   /* (non-Javadoc)
    * @see android.app.Activity#onDestroy()
    */
   @Override
   public void onDestroy() {
	   // Stopping the check and download tasks must not keep super.onDestroy from running, so any
	   // exception is swallowed.
	   if (loader != null)
	   {
		   try {
			   loader.stopTask();
		   } catch (Exception e) {
			   
		   }
	   }
	   // Each stop is wrapped separately, so a failure in one still lets the other run.
	   if (downloader != null)
	   {
		   try {
			   downloader.cancel();
		   } catch (Exception e) {
		   }
	   }
	   // Dismissed here so the dialog does not outlive the activity's window.
	   dismissProgress();
	   super.onDestroy();
   }

@Override
public void onItemClick(AdapterView adaterView, View view, int position,
		long id) {
	// Rows whose enable flag is "0" are never toggled and stay false in enabledMap; enabled rows
	// flip their checkbox and store the new state.
	int enabled = AppUtils.parseDecimal((String)((HashMap)listAdapter.items.get((int)position)).get("enable"));
	if (enabled != 0) {
		CheckBox chkbox = (CheckBox)view.findViewById(R.id.checkbox);
		chkbox.toggle();
		listAdapter.enabledMap.put((int)position, chkbox.isChecked());
	} else {
		listAdapter.enabledMap.put((int)position, false);
	}
}
   
   
}
