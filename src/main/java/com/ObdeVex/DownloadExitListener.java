/*
 * Exit button of the download dialog: cancels the dialog, stops and clears the activity's loader
 * and downloader when set, then finishes the activity.
 */
package com.ObdeVex;

import android.content.DialogInterface;

final class DownloadExitListener
implements DialogInterface.OnClickListener
{
	private LawDownloadActivity activity;
	
	DownloadExitListener(LawDownloadActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dlg, int which)
	{
		dlg.cancel();
		if(activity.loader != null)
		{
			// Errors while stopping are ignored so the activity is always finished.
			try
			{
				activity.loader.stopTask();
			}
			catch(Exception exc)
			{
			}
			activity.loader = null;
		}
		if(activity.downloader != null)
		{
			try
			{
				activity.downloader.cancel();
			}
			catch(Exception exc)
			{
			}
			activity.downloader = null;
		}
		activity.finish();
	}
}
