package com.ObdeVex;

import android.content.DialogInterface;

/**
 * Cancels the dialog, then has MainActivity save the new laws as not to be reminded of.
 */
final class MainCancelActionListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	
	MainCancelActionListener(MainActivity activity2){
		activity = activity2;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
		activity.saveIgnoredLaws();
	}
}
