package com.ObdeVex;

import android.content.DialogInterface;

/**
 * Only closes the dialog; the pressed button index is ignored.
 */
final class SettingDismissListener2
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	
	SettingDismissListener2(SettingActivity setActivity){
		activity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}
}
