/*
 * Dialog click handler built with a SettingActivity; whichever button it is bound to, a click just
 * dismisses the dialog that delivered it.
 */
package com.ObdeVex;

import android.content.DialogInterface;

/**
 * Only closes the dialog; the pressed button index is ignored.
 */
final class ContactCancelListener
	implements DialogInterface.OnClickListener
{
	
	private SettingActivity activity;
	
	ContactCancelListener(SettingActivity setActivity){
		activity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}
}
