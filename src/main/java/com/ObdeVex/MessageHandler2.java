package com.ObdeVex;

import android.os.Message;

/**
 * One method receives an Android Message and returns nothing.
 */
interface MessageHandler2 {
	public abstract void handle(Message message);
}
