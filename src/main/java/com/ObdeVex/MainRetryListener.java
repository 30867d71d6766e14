/*
 * Cancels the dialog and asks the main activity to open the download activity, whichever button
 * was pressed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class MainRetryListener
	implements DialogInterface.OnClickListener
{
	
	private MainActivity mainActivity;
	
	MainRetryListener(MainActivity setActivity){
		mainActivity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
		mainActivity.openDownloadActivity();
	}
}
