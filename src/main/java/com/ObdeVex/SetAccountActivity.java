/*
 * Lets the user enter an account and password, verifies them with a QueryThread and shows the
 * outcome. onCreate opens the database and fills the fields from the stored user record. The save
 * button starts a check under a fresh requestId, and handleVerifyMessage, reached through the
 * handler, handles only the result carrying that id. On success it sets a RESULT_OK result with
 * the "SetReult" extra that MainActivity's onActivityResult reads.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetAccountActivity extends Activity implements View.OnClickListener 
{
    /**
     * Results are handled only while their requestId equals this value; every save takes a new id
     * and onDestroy sets it to 0.
     */
    private int requestId = 0;
    private EditText account = null;
    private EditText password = null;
    /**
     * Cancelled in onDestroy if a check is still running.
     */
    private QueryThread verifyTask = null;
    
    /**
     * Created on the first save and reused for later checks.
     */
    private Handler handler = null;
    /**
     * Reused across saves and dismissed when a result arrives or the activity is destroyed.
     */
    private ProgressDialog progressDialog = null;

    //取得软件状态对象
    private ObdeVexManager getAppState()
    {
        return ((MainApp)getApplicationContext()).getAppState();
    }

    /**
     * 分发需要用户验证消息
     */
	public final boolean handleVerifyMessage(Message message) 
    {
    	// Returns false for any other what, a stale requestId or any type but 8001.
    	boolean bHandled = false;
        switch (message.what) 
        {
            case 4096:
            {
                // 任务执行结果
                TaskMessage taskMessage = (TaskMessage)message.obj;
                if (taskMessage.requestId != this.requestId) 
                {
                    return bHandled;
                } 
                
                switch (taskMessage.type) 
                {
                    case 8001: 
                    {
                    	boolean success = false;
                        String messageText = "";
                        // A nonzero arg1 means the check failed, and text holds the error. Arg1
                        // 0 with arg2 1 means a valid account whose expiry is in text. Arg1 0
                        // with any other arg2 means an expired account.
                        if (taskMessage.arg1 != 0) 
                        {
                            messageText = taskMessage.text;
                            
                        } else {
                        	String strExpire = "";
                            if (taskMessage.arg2 == 1) 
                            {
                            	messageText = "设置成功，当前账号的过期时间为:" + taskMessage.text;
                            	strExpire = taskMessage.text;
                                success = true;
                                
                            	//设置应用程序结果标志
		                        Intent intent = new Intent();
		                        intent.putExtra("SetReult", Activity.RESULT_OK);
		                        setResult(Activity.RESULT_OK, intent);
                            } else {
                            	strExpire = "已过期";
                            	messageText = "此账号已过期，请续费或输入其他账号!";
                            }

                            // The expiry field is updated for valid and expired accounts; a failed
                            // check leaves it unchanged.
                            TextView txtExpire = (TextView)findViewById(R.id.txt_expire);
                            txtExpire.setText(strExpire);
                        }
    
                        // 关闭对话框
                        if (progressDialog != null) 
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
    
                        // 显示提示
                        if (success) 
                        {
                            AppUtils.showAlert(this, "设置成功", messageText, "确定", null);
                        } else {
                            AppUtils.showConfirm(this, "出错", messageText, "确定");
                        }
    
                        bHandled = true;
                        break;
                    }
                }
                break;
            }
        }
    
        return bHandled;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) 
    {
        if (v == null) return;

        final int viewId = v.getId();
        switch (viewId) 
        {
	        case R.id.btn_save: 
	        {
	        	//验证并保存账号
	            String strName = this.account.getText().toString();
	            String strPassword = this.password.getText().toString();
	
	            // The name is checked before the password; focus moves to the first empty field
	            // and no check starts.
	            if (strName.equals("")) 
	            {
	                this.account.requestFocus();
	                AppUtils.showToast(this, "请输入用户名!");
	                break;
	            } else if (strPassword.equals("")) {
	                this.password.requestFocus();
	                AppUtils.showToast(this, "请输入登录密码!");
	                break;
	            } 
	            
	            AppUtils.hideKeyboard(this);
	
	            if (handler == null) 
	            {
	                handler = new SetAccountHandler(this);
	            }
	
	            // The same dialog object is reused, and its text and cancel button are set again
	            // on each save.
	            if (progressDialog == null) 
	            {
	                progressDialog = new ProgressDialog(SetAccountActivity.this);
	            }
	
	            //创建取消对话框事件处理器
	            DialogInterface.OnClickListener cancelTaskListener = new SetAccountCancelListener(this);
	            progressDialog.setTitle("");
	            progressDialog.setMessage("正在验证用户名和密码,请耐心等候...");
	            progressDialog.setCancelable(false);
	            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", cancelTaskListener);
	            progressDialog.show();
	
	            // A new id is taken before the task starts, so results from an earlier check no
	            // longer match.
	            this.requestId = this.getAppState().nextId();
	            this.verifyTask = new QueryThread(this.getAppState());
	            this.verifyTask.setParams(this.requestId, strName, strPassword);
	            this.verifyTask.startWithHandler(handler);
	            break;
	        }
	        case R.id.btn_return:
	        {
	        	//返回
	        	finish();
	        	break;
	        }
	        case R.id.txt_reg: 
	        {
	        	// Opens the registration page in the browser.
	        	AppUtils.openUrl(SetAccountActivity.this, "http://www.registry.example/mobile/?cmd=viewlink&link=reg&from=android");
	            break;
	        }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        //取得软件状态对象
        ObdeVexManager appState = this.getAppState();
        appState.init(this);
        
        // If the database cannot be opened the screen closes before any layout is set.
        if (!appState.openDatabase()) 
        {
            finish();
            return;
        }
        
        this.requestId = appState.nextId();
        setContentView(R.layout.setaccount);

        this.account = (EditText)findViewById(R.id.txt_account);
        this.password = (EditText)findViewById(R.id.txt_pwd);
        TextView txtExpire = (TextView)findViewById(R.id.txt_expire);

        //显示用户帐号密码
        KeyRecord keyRec = appState.dbHelper.getUserInfo();
        if (keyRec != null) 
        {
	        this.account.setText(keyRec.keyName);
	        this.password.setText(keyRec.keyValue);
	        txtExpire.setText(keyRec.param2);
        }

        //返回操作
        final Button btnReturn = (Button)findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);

        //保存操作
        final Button btnSave = (Button)findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        //下划示意
        final TextView txtReg = (TextView)findViewById(R.id.txt_reg);
        if (txtReg != null) 
        {
  	        // 设置文字显示
	        String text = "<u>" + txtReg.getText() + "</u>";
	        txtReg.setText(Html.fromHtml(text));      
	        txtReg.setOnClickListener(this);
 
        }
    }

    /**
     * 当activity即将终止时做扫尾工作
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() 
    {
        //查询任务
        this.requestId = 0;
        if (this.verifyTask != null) 
        {
            this.verifyTask.cancel();
            this.verifyTask = null;
        }
        if (progressDialog != null) 
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    /**
     * 应用被置入后台
     */
    @Override
    protected void onPause() 
    {
        super.onPause();

    }

    /**
     * 应用重新而启动
     */
    @Override
    protected void onRestart() 
    {

        super.onRestart();

    }

    /**
     * 应用重新获取焦点时
     */
    @Override
    protected void onResume() 
    {

        super.onResume();

    }

    /**
     * onStop
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() 
    {

        super.onStop();
    }
}
