/*
 * Tracks whether external storage is mounted and writable and tells listeners after each check.
 * register attaches a receiver for media mounted and removed broadcasts and runs refresh once.
 * refresh copies the Environment state into the two flags and then calls onComplete on every
 * listener, which can read the flags through the getters.
 */
package com.ObdeVex;

import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.util.Vector;

public final class StorageStateMonitor {

	private Vector listeners = new Vector();
	private BroadcastReceiver mediaReceiver = null;
	private boolean available = false;
	private boolean writable = false;
	
	
	/**
	 * If registerReceiver throws, refresh is skipped and the flags keep their previous values.
	 */
	public final void register(ContextWrapper context) {
		mediaReceiver = new ChangeReceiver(this);
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			context.registerReceiver(mediaReceiver, intentFilter);
			refresh();
		} catch (Exception e) {
		}
	}

	public final void addListener(TaskCallback listener){
		listeners.add(listener);
	}
	
	public final boolean isAvailable(){
		return available;
	}

	public final void unregister(ContextWrapper context) {
		try {
			if (mediaReceiver != null) {
				context.unregisterReceiver(mediaReceiver);
				mediaReceiver = null;
			}
		} catch (Exception e) {}
	}

	public final void removeListener(TaskCallback listener){
		listeners.removeElement(listener);
	}
	
	public final boolean isWritable(){
		return writable;
	}

	public final boolean isReadOnly(){
		return available && !writable;
	}

	/**
	 * Mounted sets both flags, a read-only mount sets available only, and any other state clears
	 * both, so isReadOnly is true only for a read-only mount.
	 */
	public final void refresh() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			writable = true;
			available = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			available = true;
			writable = false;
		} else {
			writable = false;
			available = false;
		}
		int count = listeners.size();
		for(int i=0;i<count;i++){
			((TaskCallback)listeners.get(i)).onComplete();
		}
	}
}
