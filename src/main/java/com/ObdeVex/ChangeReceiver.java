/*
 * Broadcast receiver that tells the storage state monitor passed at construction to refresh
 * whenever a broadcast it is registered for arrives.
 */
package com.ObdeVex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ChangeReceiver extends BroadcastReceiver
{
	private StorageStateMonitor monitor=null;
	
	ChangeReceiver(StorageStateMonitor monitor)
	{
		this.monitor=monitor;
	}
	
    @Override
    public final void onReceive(Context content, Intent intent)
	{
		monitor.refresh();
    }
}
