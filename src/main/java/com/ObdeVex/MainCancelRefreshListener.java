/*
 * Dialog button handler that cancels the dialog and then has MainActivity open the update screen.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class MainCancelRefreshListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	
	MainCancelRefreshListener(MainActivity activity2){
		activity = activity2;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
		activity.openUpdateActivity();
	}
}
