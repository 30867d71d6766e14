/*
 * Dialog button handler that cancels the dialog rather than dismissing it, so any cancel listener
 * also runs.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class MainDismissListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	
	MainDismissListener(MainActivity activity2){
		activity = activity2;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
	}
}
