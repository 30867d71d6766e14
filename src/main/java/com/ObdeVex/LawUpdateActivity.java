/*
 * Runs a law database update for an account. onCreate records today's day number and fills the
 * account fields, which come from stored user info only the first time in a process and from
 * static fields after that. The update button checks both fields, copies them into those statics
 * and starts a DbUpdateTask under a new request id. The task's messages reach handleMessage
 * through a LawUpdateHandler: 5001 builds a horizontal progress dialog, 5002 moves it, and 5003
 * closes it and shows the outcome.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LawUpdateActivity extends Activity implements View.OnClickListener {

	private EditText accountInput = null, passwordInput = null; 
	private int requestId = 0;
	private DbUpdateTask updateTask = null;
	private Handler handler = null;

	private ProgressDialog progressDialog = null;
	/**
	 * Passing show as false lets the caller set the bar maximum before the dialog appears, which
	 * the 5001 case relies on. A null title becomes empty and a null msg gets the default text.
	 */
	private void showProgress(String title, String msg, boolean horiz, boolean show) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		if (msg == null) {
			msg = "正在准备更新,请耐心等候...";
		}
		ProgressDialog.OnClickListener pl = new LawUpdateExitListener(this);
		if (horiz)
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (title != null)
			progressDialog.setTitle(title);
		else
			progressDialog.setTitle("");
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", pl);
		if (show)
			progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected final ObdeVexManager getApp() {
		return ((MainApp)getApplicationContext()).getAppState();
	}
	
	/**
	 * These statics live as long as the process, so a new instance of this screen shows the last
	 * account typed even without reading the database again.
	 */
	private static String savedAccount = "";
	private static String savedPassword = "";
	/**
	 * Makes the stored user info load once per process; later instances use the static values.
	 */
	private static boolean firstLaunch = true;
	private static boolean rememberAccount = false;
	
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
			case R.id.txt_reg:
				AppUtils.openUrl(this,
						"http://www.statutes.example/mobile/?cmd=viewlink&link=reg&from=android");
				break;
			case R.id.btn_return:
				finish();
				break;
				
			case R.id.btn_update:
				String account = accountInput.getText().toString();
				String password = passwordInput.getText().toString();
				if (account.equals("")) {
					accountInput.requestFocus();
					AppUtils.showToast(this, "请输入用户名!");
					break;
				}
				if (password.equals("")) {
					passwordInput.requestFocus();
					AppUtils.showToast(this, "请输入登录密码!");
					break;
				}
				// rememberAccount is set true here, so bSavePass is always true for tasks started
				// from this button.
				savedAccount = account;
				savedPassword = password;
				rememberAccount = true;
				AppUtils.hideKeyboard(this);

				// do the update task
				boolean bSavePass = rememberAccount;
				if (handler == null) {
					handler = new LawUpdateHandler(this);
				}
				showProgress(null, null, false, true);
				// A fresh id, so messages from any earlier task fail the id check in
				// handleMessage.
				requestId = getApp().nextId();
				updateTask = new DbUpdateTask(getApp());
				updateTask.setTask(requestId, account, password, bSavePass);
				updateTask.startTask(handler);
				break;
		}
	}
	
	private String savedMessage = "";
	private String serverNotice = "";
	private String updateNotice = "";
	private int updatedCount = 0;
	/**
	 * Returns true only for a handled message. A message with another what value, another
	 * requestId or an unknown type returns false.
	 */
	public final boolean handleMessage(Message msg) {
		if (msg.what != 4096)
			return false;
		TaskMessage tm = (TaskMessage)msg.obj;
		
		if (tm.requestId != this.requestId)
			return false;

		int max = 0, pos = 0;
		String info = "";
		LawDetail lawDtl;
		switch (tm.type) {
			case 5001: // update started
				info = tm.text;
				lawDtl = (LawDetail)tm.payload;
				// count is the number of laws to update. The bar maximum is capped at 10000 to
				// match the scaling done in case 5002.
				updatedCount = lawDtl.count;
				updating = lawDtl.expanded;
				savedMessage = lawDtl.titleMsg;
				serverNotice = lawDtl.popMsg;
				updateNotice = lawDtl.popUrl;
				String title = "正在更新" + info;
				int nMax = updatedCount;
				if (nMax > 10000) {
					nMax = 10000;
				}
				String msgInfo = "正在更新，请耐心等候...";
				// A nonempty popUrl from the payload replaces the default dialog text.
				if (updateNotice != null && !updateNotice.equals(""))
					msgInfo = updateNotice;
				dismissProgress();
				// The dialog is built hidden so that setMax is applied before it is shown.
				showProgress(title, msgInfo, true,false);
				if (progressDialog != null) {
					progressDialog.setMax(nMax);
					progressDialog.show();
				}
				break;

			case 5002: // progress step, scaled to at most 10000 steps
				max = tm.arg1;
				pos = tm.arg2;
				if (max > 10000) {
					// The long math keeps 10000 * pos from overflowing int. For example, max 50000
					// and pos 12500 give 10000 * 12500 / 50000 = 2500. When max is 10000 or less,
					// pos is used as given.
					pos = (int)((long)10000 * (long)pos / max);
				}
				if (progressDialog != null)
					progressDialog.setProgress(pos);
				break;

			case 5003: // update finished
				// A nonempty titleMsg from the 5001 payload replaces the default text on both success
				// and failure.
				pos = tm.arg1;	// 0: success
				if (pos == 0) {
					if (savedMessage != null && !savedMessage.equals("")) {
						msgInfo = savedMessage;
						title = "更新成功";
					} else {
						// With no titleMsg, the success text reports the count from 5001, or says
						// the laws are already current when that count is 0.
						if (updatedCount > 0) {
							title = "更新成功";
							msgInfo = "更新完成，共更新了 " + updatedCount + " 条法规!";
						} else {
							title = "更新成功";
							msgInfo = "你当前的法规已经是最新！";
						}
					}
				} else {
					if (savedMessage != null && !savedMessage.equals("")) {
						msgInfo = savedMessage;
						title = "更新出错";
					} else {
						msgInfo = tm.text;
						title = "更新出错";
					}
				}
				
				dismissProgress();
				// arg2 chooses the dialog helper: 0 uses showConfirm, and any other value uses
				// showAlert.
				if (tm.arg2 == 0) {
					AppUtils.showConfirm(this, title, msgInfo, "确定");
				} else {
					AppUtils.showAlert(this, title, msgInfo, "确定", null);
				}
				break;
			default:
				return false;
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getApp().init(this);
        if (!getApp().openDatabase()) {
			finish();
			return;
		}

		requestId = getApp().nextId();
		
		
		// Whole days since the epoch by integer division, e.g. 172,800,000 ms / 86,400,000 = 2.
		// The divisor 86,400,000 fits in an int.
		long newDay = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
		getApp().dbHelper.saveUpdateTime(newDay);
		
		setContentView(R.layout.law_update);

		if (firstLaunch) {
			firstLaunch = false;
			
			KeyRecord keyInfo = getApp().dbHelper.getUserInfo();
			if (keyInfo != null) {
				savedAccount = keyInfo.keyName;
				savedPassword = keyInfo.keyValue;
				// An empty stored account turns remembering off, and any other account turns it
				// on.
				if (savedAccount.equals("")) {
					rememberAccount = false;
				} else {
					rememberAccount = true;
				}
			} else {
				// With no stored user info, remembering is on and the fields start empty.
				rememberAccount = true;
			}
		}

		accountInput = (EditText)findViewById(R.id.txt_account);
		accountInput.setText(savedAccount);
		passwordInput = (EditText)findViewById(R.id.txt_pwd);
		passwordInput.setText(savedPassword);
		Button btn = (Button)findViewById(R.id.btn_return);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_update);
		btn.setOnClickListener(this);
		
		TextView host = (TextView)findViewById(R.id.txt_reg);
		if (host != null) {
			host.setText(Html.fromHtml("<u>" + host.getText() + "</u>"));
			host.setOnClickListener(this);
		}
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
		   // Reset before the task is cancelled; handleMessage compares each message's id against
		   // this value.
		   requestId = 0;
		   if (updateTask != null) {
			   updateTask.cancel();
		   }
		   dismissProgress();
		   AppUtils.cancelToast(this);
		   super.onDestroy();
	   }
	   
		/**
		 * Set from the payload's expanded flag when an update starts.
		 */
		private boolean updating = false;
		
}
