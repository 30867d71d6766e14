/*
 * Dialog button handler that cancels the dialog first and then finishes the SetAccountActivity it
 * was built with.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class SetAccountCancelListener implements DialogInterface.OnClickListener {
	private SetAccountActivity activity;
	
	SetAccountCancelListener(SetAccountActivity activity2){
		activity = activity2;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
		activity.finish();					
	}
}
