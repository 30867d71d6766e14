/*
 * Handles a pick from the source list: an index below the local database count opens that table, a
 * higher one switches the activity to online browsing.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class BrowseItemClickListener
implements DialogInterface.OnClickListener
{
	private LawBrowseActivity activity;
	BrowseItemClickListener(LawBrowseActivity activity)
	{
		this.activity = activity;
	}
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.firstLoad = false;
		
		activity.selectedSource = which;
		
		// Local sources fill indexes 0 to getDbNameCount minus 1; later items are online ones.
		if(which >= activity.getAppServices().dbHelper.getDbNameCount())
		{
			activity.browseOnline = true;
			activity.browseOnline();
		}
		else
		{
			activity.browseOnline = false;
			
			LawInfo info = activity.getAppServices().dbHelper.getDbEntry(which);
			if(info != null)
				activity.browseTable(null, info.title, info.name);
		}
	}
}
