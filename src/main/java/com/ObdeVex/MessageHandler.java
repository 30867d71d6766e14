/*
 * Forwards each message it receives to the database thread's handleRequest, printing the stack
 * trace of any exception instead of letting it propagate.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

/**
* 消息处理方法。
*/
final class MessageHandler extends Handler
{
	private DatabaseThread thread=null;
	
	MessageHandler(DatabaseThread thread)
	{
		this.thread=thread;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		try
		{
			thread.handleRequest(msg);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
}
