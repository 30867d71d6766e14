/*
 * Cancels the dialog and asks the main activity to run checkStorage, whichever button was pressed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class MainActionListener
	implements DialogInterface.OnClickListener
{
	
	private MainActivity mainActivity;
	
	MainActionListener(MainActivity setActivity){
		mainActivity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
		mainActivity.checkStorage();
	}
}
