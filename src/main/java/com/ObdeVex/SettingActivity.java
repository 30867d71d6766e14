/*
 * Shows the settings screen. onCreate initializes the manager, opens the database and fills a list
 * with eight rows. Each row is a map whose view_id string decides in onItemClick what a tap does.
 * Taps open the reminder or server choice dialog, the account screen, web pages, a contact dialog
 * or an about dialog, and the return button finishes the activity. The reminder interval, server
 * host and user info are all read through the manager's dbHelper.
 */
package com.ObdeVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ListView listView = null;
	/**
	 * Row maps in display order. onItemClick indexes this list by list position, so it must match
	 * the adapter's data.
	 */
	private ArrayList items = null;
	/**
	 * About dialog opened from the list; unlike the AlertDialog builders, it is kept in a field.
	 */
	protected Dialog dialog = null;
	
	/**
	 * Turns a stored reminder interval into its label: -1 off, 0 at start-up, 1 daily, 7 weekly
	 * and 30 monthly. Any other value gets the unknown label.
	 */
	private static String getRemindLabel(int value){
		String remind;
		switch(value){
			case 0:
				remind = "启动时提醒";
				break;
			case 1:
				remind = "每日提醒";
					break;
			case 7:
				remind = "每星期提醒";
				break;
			case 30:
				remind = "每月提醒";
				break;
			case -1:
				remind = "关闭提醒";
				break;
			default:
				remind = "未知";
				break;
		}
		return remind;		
	}
	
	private void showReminderDialog(View v){
		// Labels are built at the same indices as these values, and both arrays go to the choice
		// listener.
		int[] values = new int[]{-1, 0, 1, 7, 30};
		int i;
		String[] items = new String[values.length];
		int value =  getAppState().dbHelper.getRemindInterval();
		// Index 3 (weekly) is preselected when the stored interval matches none of the values. For
		// example, a stored 1 preselects index 2, daily.
		int defSel = 3;
		for (i = 0; i < values.length; i++){
			items[i] = getRemindLabel(values[i]);
			if (values[i] == value){
				defSel = i;
			}
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("数据更新提醒");
		dialog.setSingleChoiceItems(items, defSel, new SettingIndexListener(this, values, v, items));
		dialog.setNegativeButton("取消", new SettingCancelListener(this));
		dialog.create().show();		
	}
	
	/**
	 * Casts the application context to MainApp; any other application class makes this throw
	 * ClassCastException.
	 */
	protected final ObdeVexManager getAppState(){
		return ((MainApp)getApplicationContext()).getAppState();
	}
	
	/**
	 * Only the return button is handled; other views are ignored.
	 */
	public void onClick(View view){
		if (view != null){
			switch(view.getId()){
				case R.id.btn_return:
					finish();
					break;
				default:
					break;
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // init runs with this activity before the database is opened. If opening fails, the
        // activity finishes without setting a layout.
        getAppState().init(this);
        ObdeVexManager app = getAppState();
        if (!app.openDatabase()){
        	finish();
        }else{
            setContentView(R.layout.setting);
            
            Button btnReturn = (Button)this.findViewById(R.id.btn_return);
            btnReturn.setOnClickListener(this);
            listView = (ListView)findViewById(R.id.list);
    		
    		// fields and fieldsID pair by index: each map's title, info and img fill the views
    		// with the matching ids in a settinglist row.
    		String[] fields = {"title", "info", "img"};
    		int[] fieldsID = {R.id.title, R.id.info, R.id.img};
    		
    		items = new ArrayList();
    		HashMap map = new HashMap();
    		map.put(fields[0], "账号设置");
    		map.put(fields[1], "设置在线检索和更新所需要的账号和密码信息");
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		// view_id is bound to no view. onItemClick dispatches on it rather than on position,
    		// so display order can differ from the ids.
    		map.put("view_id", "9");
    		items.add(map);
    		
    		// Without an update record the row says it is not set. Otherwise keyValue is parsed
    		// and labeled the same way as in the reminder dialog.
    		KeyRecord record = app.dbHelper.getUpdateInfo();
            String timer;
            if (record != null){
            	timer = getRemindLabel(AppUtils.parseDecimal(record.keyValue));
            }else{
            	timer = "未设置";
            }
    		map = new HashMap();
    		map.put(fields[0], "数据更新提醒");
    		map.put(fields[1], "当前设置：" + timer);
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		map.put("view_id", "1");
    		items.add(map);
                    
            map = new HashMap();
            map.put(fields[0], "设置更新服务器");
            // Shows the host currently stored in the database.
            map.put(fields[1], "当前使用: " + app.dbHelper.getServerHost());
            map.put(fields[2], android.R.drawable.ic_menu_more);
            map.put("view_id", "7");
            items.add(map);
    		
    		map = new HashMap();
    		map.put(fields[0], "注册帐号");
    		map.put(fields[1], "注册帐号，缴纳年费，可每天更新最新法规，并可查询在线数据库50万件法律法规");
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		map.put("view_id", "2");
    		items.add(map);
    		
    		map = new HashMap();
    		map.put(fields[0], "访问我们的网站");
    		map.put(fields[1], "访问我们的在线网站,检索最新的法规等");
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		map.put("view_id", "3");
    		items.add(map);
    		
    		map = new HashMap();
    		map.put(fields[0], "访问我们的WAP网站");
    		map.put(fields[1], "通过WAP方式访问我们的网站,检索最新的法规等");
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		map.put("view_id", "4");
    		items.add(map);
    		
    		map = new HashMap();
    		map.put(fields[0], "联系方法");
    		map.put(fields[1], "电话: 010-55501234 邮箱: web@legal-archive.example");
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		map.put("view_id", "5");
    		items.add(map);
    		
    		map = new HashMap();
    		map.put(fields[0], "关于");
    		map.put(fields[1], "关于本软件版权及版本等信息");
    		map.put(fields[2], android.R.drawable.ic_menu_more);
    		map.put("view_id", "100");
    		items.add(map);
    		
    		SimpleAdapter listAdapter = new SimpleAdapter(this, items, R.layout.settinglist, fields, fieldsID);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(this);
        }
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }

	public void onItemClick(AdapterView parent, View view, int position,  long id) {
		ObdeVexManager app = getAppState();
		// position is checked against items, so a tap outside the built rows does nothing.
		if (items != null && position >= 0 && position < items.size()){
			HashMap map = (HashMap)items.get(position);
			// Ids with no matching case fall to the default and are ignored.
			int id2 = AppUtils.parseDecimal((String)map.get("view_id"));
			switch(id2){
				case 1:
					// The tapped row view goes to the dialog's listener along with the values and
					// labels.
					showReminderDialog(view);
					break;
				case 2:
					AppUtils.openUrl(this, "http://www.legal-archive.example/mobile/?cmd=viewlink&link=reg&from=android");
					break;
				case 3:
					AppUtils.openUrl(this, "http://www.legal-archive.example/mobile/?cmd=viewlink&link=home&from=android");
					break;
				case 4:
					AppUtils.openUrl(this, "http://www.legal-archive.example/mobile/?cmd=viewlink&link=wap&from=android");
					break;
				case 5: {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					String[] contacts = new String[]{"拨打电话:010-55501234", "发送邮件:web@legal-archive.example"};
					dialog.setTitle("联系方法");
					dialog.setItems(contacts, new ContactDialogListener(this));
					dialog.setNegativeButton("取消", new ContactCancelListener(this));
					dialog.create().show();
					}
					break;
				case 100: {
					// Assigns the field, not a local, so the dialog stays reachable after this
					// method returns.
					dialog = new Dialog(this, R.style.Theme_AboutDialog);
					dialog.setContentView(R.layout.about);
					KeyRecord record = app.dbHelper.getUserInfo();
					// law_info changes only when user info exists and its param2 is non-empty;
					// otherwise the layout's own text stays.
					if (record != null){
						TextView view2 = (TextView)dialog.findViewById(R.id.law_info);
						String info = record.param2;
						if (info != null && !info.equals("")){
							view2.setText("可升级至" + info);
						}
					}
					Button btnDismiss = (Button)dialog.findViewById(R.id.btn_ok);
					btnDismiss.setOnClickListener(new SettingDismissListener(this));
					dialog.show();
					}
					break;
				case 7: {
					String selServer1 = "www.statutes.example";
					String selServer2 = "www.statutes-cn.example";
					String defServer = app.dbHelper.getServerHost();
					String[] servers = new String[]{selServer1, selServer2};
					// Only a case-insensitive match on the second host preselects it. Any other
					// stored host preselects the first.
					int defSel = 0;
					if (defServer.equalsIgnoreCase(selServer2)){
						defSel = 1;
					}
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle("选择服务器");
					// The server array and the tapped row view go to the choice listener.
					dialog.setSingleChoiceItems(servers, defSel, new SettingChoiceListener(this, servers, view));
					dialog.setNegativeButton("取消", new SettingCloseListener(this));
					dialog.create().show();
					}
					break;
				case 9:
					Intent intent = new Intent(this, SetAccountActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * These lifecycle overrides, like onDestroy, only call through to Activity and add no
	 * behavior.
	 */
	protected void onPause(){
		super.onPause();
	}
	
	protected void onRestart(){
    	super.onRestart();
    }
	
	protected void onResume(){
    	super.onResume();
    }
	
	protected void onStop(){
    	super.onStop();
    }
}
