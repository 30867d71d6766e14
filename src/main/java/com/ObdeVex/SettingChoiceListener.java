/*
 * Saves the server option picked from a list dialog and shows it in the view's info text.
 */
package com.ObdeVex;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

final class SettingChoiceListener
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	private final String[] options;
	private final View view;
	
	SettingChoiceListener(SettingActivity setActivity,String[] list,View setView){
		activity = setActivity;
		options = list;
		view = setView;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		String option = options[which];
		String url = activity.getAppState().dbHelper.getServerHost();
		// The comparison ignores case, so picking the stored host again, even in different case,
		// saves nothing and leaves the text unchanged.
		if(!option.equalsIgnoreCase(url)){
			activity.getAppState().dbHelper.saveServer(option);
			TextView textInfo = (TextView)view.findViewById(R.id.info);
			if(textInfo != null){
				textInfo.setText("当前使用: " + options[which]);
			}
			
		}
	}
}
