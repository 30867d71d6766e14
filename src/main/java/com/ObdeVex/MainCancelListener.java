/*
 * Cancels the dialog it is attached to and does nothing else, whichever button was pressed.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class MainCancelListener
	implements DialogInterface.OnClickListener
{
	
	private MainActivity mainActivity;
	
	MainCancelListener(MainActivity setActivity){
		mainActivity = setActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		dialog.cancel();
	}
}
