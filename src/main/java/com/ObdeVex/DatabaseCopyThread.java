/*
 * Rebuilds the database on a background thread by appending the numbered asset parts into a
 * temporary file beside config.dbPath, then renaming that file onto the path. Progress reaches the
 * handler as TaskMessage objects in messages with what 4096: type 1001 with the part count before
 * copying, type 1002 with the count and index after each part, and type 1003 at the end. cancel()
 * may come from another thread, and the copy loops poll its flag between reads. The temporary file
 * is deleted on every exit path.
 */
package com.ObdeVex;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class DatabaseCopyThread
	extends Thread
{
	
	private volatile boolean cancelled = false;
	private volatile boolean running = false;
	private Handler handler = null;
	private ObdeVexManager config = null;
	private ContextWrapper context = null;
	
	public DatabaseCopyThread(ContextWrapper setContext,ObdeVexManager setConfig){
		context = setContext;
		config = setConfig;
	}
	
	/**
	 * Returns false when no handler is set or sending throws, so messages sent after cancel() are
	 * dropped.
	 */
	private boolean sendResult(TaskMessage msg){
		boolean sent = false;
		try{
			if(handler != null){
				Message message = handler.obtainMessage();
				message.what = 4096;
				message.obj = msg;
				sent = handler.sendMessage(message);
			}
		}catch (Exception ex){
			sent = false;
		}
		return sent;
	}
	
	/**
	 * Waits up to 100 seconds for a running copy, then clears the handler.
	 */
	public final void cancel(){
		cancelled = true;
		try{
			if(running){
				join(100000);
			}
		}catch (Exception ex){}
		handler = null;
	}
	
	public final void startWithHandler(Handler serviceHandler){
		cancelled = false;
		handler = serviceHandler;
		start();
	}
	
	public final void run(){
		if(cancelled){
			return;
		}
		int count;
		boolean success = false;
		running = true;
		String targetPath = config.dbPath;
		String tempPath = targetPath+".tmp";
		AssetManager assets = context.getAssets();
		FileOutputStream output = null;
		InputStream input = null;
		byte[] buffer = new byte[10240];
		int len = 0;
		// how far the copy got; reported as the arg2 of a failure message
		int step = 0;
		try{
			// With a count of zero or less no part is read, and an empty file is renamed into
			// place.
			count = config.dbFileCount;
			TaskMessage msg = new TaskMessage();
			msg.type = 1001;
			msg.arg1 = count;
			msg.arg2 = 0;
			sendResult(msg);
			output = new FileOutputStream(tempPath);
			step = 3;
			// the database ships split into numbered asset parts
			for(int index = 1;index <= count && !cancelled;index++){
				step = 4;
				String fileName = "obdevex.db";
				// With a count of 3 the parts opened are obdevex.db.1, obdevex.db.2 and obdevex.db.3.
				input = assets.open(fileName+"."+index);
				step = 5;
				while(!cancelled){
					len = input.read(buffer);
					if(len == -1){
						step = 6;
						break;
					}
					step = 6;
					output.write(buffer, 0, len);
					step = 7;
				}
				input.close();
				step = 8;
				input = null;
				msg = new TaskMessage();
				msg.type = 1002;
				msg.arg1 = count;
				msg.arg2 = index;
				sendResult(msg);
			}
			output.close();
			step = 9;
			output = null;
			if(cancelled){
				new File(tempPath).delete();
			}else{
				File tempFile = new File(tempPath);
				File targetFile = new File(config.dbPath);
				// If renaming fails but a file already exists at the target, the copy still counts
				// as successful.
				success = tempFile.renameTo(targetFile);
				step = 10;
				if(success == false){
					if(targetFile.exists()){
						success = true;
					}else{
						config.getLogger().writeLog("Rename file failed:From "+tempPath+"to:"+config.dbPath);
					}
				}
			}
		}catch (Exception ex){
			AppUtils.logException(ex, true);
		}
		// arg1 is -1000 when cancelled, 0 on success, or -1 with arg2 = step; a failure opening
		// the second part leaves step at 4.
		TaskMessage msg = new TaskMessage();
		msg.type = 1003;
		if(cancelled){
			msg.arg1 = -1000;
		}else{
			if(success == false){
				msg.arg1 = -1;
				msg.arg2 = step;
			}else{
				msg.arg1 = 0;
			}
		}
		sendResult(msg);
		if(input != null){
			try{
				input.close();
			}catch (Exception ex){}
			input = null;
		}
		try{
			if(output != null){
				output.close();
			}
			new File(tempPath).delete();
		}catch (Exception ex){}
		running = false;
	}
}
