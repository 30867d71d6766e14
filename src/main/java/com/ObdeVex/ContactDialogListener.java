/*
 * Dismisses the dialog, then item 0 dials a fixed phone number and any other item starts an email
 * to a fixed address.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class ContactDialogListener
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	
	ContactDialogListener(SettingActivity setActivity){
		activity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		if(which == 0){
			AppUtils.dialPhone(activity, "0000-00000000");
		}else{
			AppUtils.sendEmail(activity, "support@company.example");
		}
	}
}
