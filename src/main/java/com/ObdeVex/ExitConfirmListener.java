/*
 * Cancels the dialog and finishes the main activity, whichever button was pressed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class ExitConfirmListener
	implements DialogInterface.OnClickListener
{
	
	private MainActivity mainActivity;
	
	ExitConfirmListener(MainActivity setActivity){
		mainActivity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
		mainActivity.finish();
	}
}
