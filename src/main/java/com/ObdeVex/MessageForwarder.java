/*
 * Handler that relays each message to DatabaseThread.dispatchMessage, printing and swallowing any
 * exception so later messages are still processed.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

final class MessageForwarder extends Handler {
  private DatabaseThread target = null;

  MessageForwarder(DatabaseThread hTarget) {
    super();
    target = hTarget;
  }

  @Override
  public final void handleMessage(Message msg) {
    try {
      target.dispatchMessage(msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
