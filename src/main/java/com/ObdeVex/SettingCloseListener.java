/*
 * Dismisses its dialog and nothing more; no setting is saved or changed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class SettingCloseListener
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	
	SettingCloseListener(SettingActivity setActivity){
		activity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}
}
