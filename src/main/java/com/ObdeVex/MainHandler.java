/*
 * Forwards each message to MainActivity.handleTaskMessage and prints any exception it throws
 * rather than letting it leave handleMessage.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

final class MainHandler
	extends Handler
{
	
	private MainActivity activity;
	
	MainHandler(MainActivity setActivity){
		activity = setActivity;
	}
	
	public final void handleMessage(Message message){
		try{
			activity.handleTaskMessage(message);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
