/*
 * Search form with a local section and an online section, switched by two radio buttons. A local
 * search needs a loaded database, some text and a spinner index inside the table list, and it
 * opens LawBrowseActivity with type 40 and the table's name. An online search needs text, an
 * account and a password, and it opens the same activity for result 1001 with type 60 for titles
 * or 50 for full text. searchText, localSearch and dbIndex are written to the saved-state Bundle
 * and read back in onCreate, which also fills the spinner from the helper's dbNames and prefills
 * the stored account.
 */
package com.ObdeVex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

public class LawSearchFormActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * searchText, localSearch and dbIndex are kept across a process restart through
	 * onSaveInstanceState and onCreate.
	 */
	private String searchText = "";
	private boolean localSearch = true;
	/**
	 * Stays -1 until onCreate sets it, then tracks the spinner through onItemSelected.
	 */
	private int dbIndex = -1;
	private TextView hintLabel = null;
	private EditText searchInput = null, vipAccountInput = null, vipPasswordInput = null;
	private TableLayout localSection = null, onlineSection = null;
	private Spinner dbSpinner = null;
	/**
	 * Reads the local_db radio rather than localSearch, so the field follows the widgets. It needs
	 * the section views that onCreate looks up, so onCreate calls it last.
	 */
	private void updateSearchMode() {
		
		if (((RadioButton)findViewById(R.id.local_db)).isChecked()) {
			localSearch = true;
			onlineSection.setVisibility(View.GONE);
			localSection.setVisibility(View.VISIBLE);
		} else {
			localSearch = false;
			localSection.setVisibility(View.GONE);
			onlineSection.setVisibility(View.VISIBLE);
		}
		updateHintText();
	}
	
	/**
	 * The label says title-contains for local search and for online title search, and
	 * full-text-contains only for online body search.
	 */
	private void updateHintText() {
		String hint = "全文包含: ";
		if (((RadioButton)findViewById(R.id.local_db)).isChecked() ||
			((RadioButton)findViewById(R.id.online_title)).isChecked()) {
			hint = "标题包含: ";
		}
		hintLabel.setText(hint);
	}

	private ObdeVexManager getApp() {
		return ((MainApp)getApplicationContext()).getAppState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		
		// Only request 1001, the online search started below, is handled here; other request codes
		// fall through.
		switch (requestCode) {
			case 1001: // login
				if (resultCode == RESULT_OK) {
					data.getIntExtra("LoginResult", 0);
				}
				break;
		}
	}
	
	public void onClick(View v) {
		if (v == null)
			return;
		
		EditText txt;
		String msg;
		int searchType;
		Intent intent;
		
		switch (v.getId()) {
			// Both radio buttons share one handler, which reads the current choice from the
			// widgets.
			case R.id.local_db:
			case R.id.online_db:
				updateSearchMode();
				break;
				
			case R.id.btn_local_search:
				// This is checked before the text, so with no database the user sees the database
				// message even when the input is empty.
				if (!getApp().dbLoaded) {
					AppUtils.showConfirm(this, "提示", "无法访问本地数据库,请使用在线查询", "确定");
					break;
				}
				txt = searchInput;
				msg = txt.getText().toString().trim();
				if (msg.equals("")) {
					txt.requestFocus();
					AppUtils.showToast(this, "请输入要检索的内容!");
					break;
				}
				// The spinner id is used as an index into dbNames, so it must lie in
				// 0..getDbNameCount()-1. With no local tables the count is 0 and every index is
				// rejected.
				int dbCount = getApp().dbHelper.getDbNameCount();
				int dbIdx = (int)dbSpinner.getSelectedItemId();
				if (dbIdx < 0 || dbIdx >= dbCount) {
					AppUtils.showToast(this, "请选择数据库!");
					break;
				}
				
				// show the result
				searchText = msg;
				localSearch = true;
				// dbIndex is saved so that a restored form reselects the same table.
				dbIndex = dbIdx;
				AppUtils.hideKeyboard(this);
				// The table's name is passed as TableName, not the title shown in the spinner.
				msg = ((LawInfo)getApp().dbHelper.dbNames.get(dbIdx)).name;
				intent = new Intent(this, LawBrowseActivity.class);
				// With these flags an existing LawBrowseActivity is brought forward or cleared to
				// the top rather than stacked again.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("SearchType", 40);
				intent.putExtra("SearchContent", searchText);
				intent.putExtra("TableName", msg);
				startActivity(intent);
				break;
				
			case R.id.online_title:
			case R.id.online_body:
				updateHintText();
				break;
				
				
			case R.id.txt_reg:
				AppUtils.openUrl(this,
							"http://www.statutes.example/mobile/?cmd=viewlink&link=reg&from=android");
				break;
			
			case R.id.btn_online_search:
				
				txt = searchInput;
				msg = txt.getText().toString().trim();
				if (msg.equals("")) {
					txt.requestFocus();
					AppUtils.showToast(this, "请输入要检索的内容!");
					break;
				}
				
				// The account and password are taken as typed, without the trimming applied to the
				// search text.
				String userName = vipAccountInput.getText().toString();
				String passWord = vipPasswordInput.getText().toString();
				
				if (userName.equals("")) {
					vipAccountInput.requestFocus();
					AppUtils.showToast(this, "请输入用户名!");
					break;
				}
				if (passWord.equals("")) {
					vipPasswordInput.requestFocus();
					AppUtils.showToast(this, "请输入登录密码!");
					break;
				}
				
				// show the result
				if (((RadioButton)findViewById(R.id.online_title)).isChecked()) {
					searchType = 60;
				} else {
					searchType = 50;
				}
				searchText = msg;
				localSearch = false;
				AppUtils.hideKeyboard(this);
				intent = new Intent(this, LawBrowseActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("SearchType", searchType);
				intent.putExtra("SearchContent", searchText);
				intent.putExtra("UserName", userName);
				intent.putExtra("UserPwd", passWord);
				intent.putExtra("SavePwd", true);
				// Started for a result under code 1001, which onActivityResult matches.
				startActivityForResult(intent, 1001);
				break;
			case R.id.btn_local_return:
			case R.id.btn_online_return:
				finish();
				break;
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getApp().init(this);
		if (!getApp().openDatabase()) {
			finish();
			return;
		}
        // A restored state brings back the last text, mode and table; a fresh start uses empty
        // text, local mode and table 0.
        if (savedInstanceState != null) {
        	searchText = savedInstanceState.getString("SearchText");
        	localSearch = savedInstanceState.getBoolean("IsLocal", true);
        	dbIndex = savedInstanceState.getInt("DbIndex");
        } else {
        	this.searchText = "";
        	this.localSearch = true;
        	this.dbIndex = 0;
        }
        setContentView(R.layout.law_search_form);
		
		hintLabel = (TextView)findViewById(R.id.lbl_search_in);
		localSection = (TableLayout)findViewById(R.id.local_section);
		onlineSection = (TableLayout)findViewById(R.id.online_section);
		dbSpinner = (Spinner)findViewById(R.id.db_list);
		
        searchInput = (EditText)findViewById(R.id.txt_search_content);
        searchInput.setText(searchText);
        RadioButton ckDb = (RadioButton)findViewById(R.id.local_db);
        ckDb.setOnClickListener(this);
        RadioButton ckCloud = (RadioButton)findViewById(R.id.online_db);
        ckCloud.setOnClickListener(this);
        // Local mode is preselected only when at least one table exists and local mode was wanted;
        // with no tables the online radio is checked even if the state said local.
        if (getApp().dbHelper.getDbNameCount() > 0 && localSearch == true) {
        	ckDb.setChecked(true);
        	ckCloud.setChecked(false);
        } else {
        	ckDb.setChecked(false);
        	ckCloud.setChecked(true);
        }

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		// Adds each table's title in dbNames order, so spinner position, item id and dbNames
		// index are the same number.
		int nCount = getApp().dbHelper.getDbNameCount();
		for (int i = 0; i < nCount; i++) {
			adapter.add(((LawInfo)getApp().dbHelper.dbNames.get(i)).title);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dbSpinner.setAdapter(adapter);
		dbSpinner.setPrompt("请选择数据库");
		dbSpinner.setOnItemSelectedListener(this);
		// The saved index is applied only when it lies inside the list, and dbIndex is then
		// re-read from the spinner so that it matches what is actually shown.
		if (dbIndex >= 0 && dbIndex < nCount)
			dbSpinner.setSelection(dbIndex);
		dbIndex = (int)dbSpinner.getSelectedItemId();
		
		Button btn = (Button)findViewById(R.id.btn_local_search);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_local_return);
		btn.setOnClickListener(this);
		
		String email = "";
		String password = "";
		// Prefills the online login from the stored user info; both fields stay empty when there
		// is none.
		KeyRecord keyInfo = getApp().dbHelper.getUserInfo();
		if (keyInfo != null) {
			email = keyInfo.keyName;
			password = keyInfo.keyValue;
		}
		
		vipAccountInput = (EditText)findViewById(R.id.txt_vip_account);
		vipAccountInput.setText(email);
		vipPasswordInput = (EditText)findViewById(R.id.txt_vip_pwd);
		vipPasswordInput.setText(password);
		
		ckCloud = (RadioButton)findViewById(R.id.online_title);
		ckCloud.setOnClickListener(this);
		ckCloud = (RadioButton)findViewById(R.id.online_body);
		ckCloud.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btn_online_search);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_online_return);
		btn.setOnClickListener(this);
		
		TextView host = (TextView)findViewById(R.id.txt_reg);
		if (host != null) {
			// Wraps the link's existing text in an underline tag through Html.fromHtml.
			host.setText(Html.fromHtml("<u>" + host.getText() + "</u>"));
			host.setOnClickListener(this);
		}
		
		// This runs last because it needs localSection, onlineSection and hintLabel to be set.
		updateSearchMode();
		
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
	   // Cancels any toast this screen showed, so it does not stay on screen after the activity is
	   // gone.
	   AppUtils.cancelToast(this);
	   super.onDestroy();
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);

       // Save UI state changes to the savedInstanceState.
       // This bundle will be passed to onCreate if the process is
       // killed and restarted.
       outState.putBoolean("IsSave", true);
       // These three keys are the ones onCreate reads when it is given a saved Bundle.
       outState.putString("SearchText", searchText);
       outState.putBoolean("IsLocal", localSearch);
       outState.putInt("DbIndex", dbIndex);
   }

@Override
public void onItemSelected(AdapterView parent, View view, int position,
		long id) {
	// For this ArrayAdapter the id equals the position, so dbIndex stays a dbNames index.
	dbIndex = (int)id;
}

/**
 * With no selection, dbIndex keeps its last value.
 */
@Override
public void onNothingSelected(AdapterView arg0) {
	
}
   
   
}
