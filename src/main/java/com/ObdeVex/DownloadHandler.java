/*
 * Forwards each message to the download activity's handleMessage, printing any exception instead
 * of letting it reach the looper.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler {
    private LawDownloadActivity activity = null;

    DownloadHandler(LawDownloadActivity activity) {
        super();
        this.activity = activity;
    }

    public final void handleMessage(Message msg) {
    	try {
    		activity.handleMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
