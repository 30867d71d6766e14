/*
 * A single-method callback, so the tests register lambdas and read message.obj as a TaskMessage.
 */
package com.ObdeVex;

import android.os.Message;

/**
 * Receives the replies that DatabaseThread hands to its listeners.
 */
interface MessageListener {
	public abstract void handle(Message message);
}
