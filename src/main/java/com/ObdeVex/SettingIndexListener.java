/*
 * Saves the interval picked from a list dialog and shows its label in the view's info text.
 */
package com.ObdeVex;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

final class SettingIndexListener
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	private final int[] values;
	private final View view;
	private final String[] labels;
	
	SettingIndexListener(SettingActivity setActivity,int[] list,
		View setView,String[] setLabels){
		activity = setActivity;
		values = list;
		view = setView;
		labels = setLabels;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		// values and labels are parallel arrays indexed by the clicked position; the value is
		// saved even when it is unchanged.
		int selected = values[which];
		activity.getAppState().dbHelper.saveRemindInterval(selected);
		TextView textInfo = (TextView)view.findViewById(R.id.info);
		if(textInfo != null){
			textInfo.setText("当前设置：" + labels[which]);
		}
	}
}
