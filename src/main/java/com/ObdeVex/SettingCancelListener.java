/*
 * Dismisses the dialog without changing any setting, whichever button was pressed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class SettingCancelListener
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	
	SettingCancelListener(SettingActivity setActivity){
		activity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}
}
