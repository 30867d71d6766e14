/*
 * Dismisses the dialog and, while the activity is still on its first load, finishes it.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class BrowseDismissListener
implements DialogInterface.OnClickListener
{
	private LawBrowseActivity activity;
	BrowseDismissListener(LawBrowseActivity activity)
	{
		this.activity = activity;
	}
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if(activity.firstLoad)
			activity.finish();
	}
}
