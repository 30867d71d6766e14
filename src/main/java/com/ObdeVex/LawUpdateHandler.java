/*
 * Handler that passes each message to LawUpdateActivity.handleMessage, printing and swallowing any
 * exception so later messages are still handled.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

final class LawUpdateHandler extends Handler {
  private LawUpdateActivity activity = null;

  LawUpdateHandler(LawUpdateActivity hActivity) {
    super();
    activity = hActivity;
  }

  @Override
  public final void handleMessage(Message msg) {
    try {
      activity.handleMessage(msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
