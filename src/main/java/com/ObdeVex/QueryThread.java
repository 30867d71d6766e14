/*
 * Runs one request through LawClient.login on a background thread and posts a single TaskMessage
 * of type 8001, tagged with the request id, to the handler. arg1 is 0 on success, with arg2
 * holding the hidden flag and text the source. It is -1 on failure, with text holding the returned
 * message or the exception. setParams() must come before startWithHandler(), and a cancel() from
 * another thread stops the result from being sent.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

public final class QueryThread
	extends Thread
{
	
	private volatile boolean cancelled = false;
	private volatile boolean running = false;
	private Handler handler = null;
	private LawClient searcher = null;
	private ObdeVexManager host = null;
	private String query;
	private String filter;
	private String sortOrder;
	/**
	 * True once setParams has run; only then is the user info saved after a successful request.
	 */
	private boolean paramsSet = false;
	private int requestId = 0;
	
	public QueryThread(ObdeVexManager setHost){
		host = setHost;
	}
	
	private boolean sendResult(TaskMessage message){
		boolean sent = false;
		try{
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = 4096;
				msg.obj = message;
				sent = handler.sendMessage(msg);
			}
		}catch (Exception e){
			sent = false;
		}
		return sent;
	}
	
	public final void cancel(){
		cancelled = true;
		try{
			if(searcher !=null){
				searcher.logout();
			}
		}catch (Exception e){}
		try{
			if(running){
				join(100000);
			}
		}catch (Exception e){}
		handler = null;
	}
	
	/**
	 * sortOrder is reset to null here and nothing else sets it, so login always receives null as
	 * its third argument.
	 */
	public final void setParams(int id, String keyWord, String orderStr){
		requestId = id;
		query = keyWord;
		filter = orderStr;
		paramsSet = true;
		sortOrder = null;
	}
	
	public final void startWithHandler(Handler serviceHandler){
		cancelled = false;
		handler =  serviceHandler;
		start();
	}
	
	public final void run(){
		if(cancelled){
			return;
		}
		running = true;
		try{
			searcher = new LawClient(host);
			int id = requestId;
			String keyword = query;
			String orderStr = filter;
			String sortStr = sortOrder;
			if(!cancelled){
				LawSettings results = searcher.login(keyword,
					orderStr, sortStr);
				if(!results.enabled){
					TaskMessage msg = new TaskMessage();
					msg.requestId = id;
					msg.type = 8001;
					msg.arg1 = -1;
					msg.arg2 = 0;
					msg.text = results.message;
					sendResult(msg);
				}else{
					String url = results.source;
					// A null source or author is saved as an empty string.
					if(url == null){
						url = "";
					}
					String orderStrings = results.author;
					if(orderStrings == null){
						orderStrings = "";
					}
					if(!cancelled){
						if(paramsSet){
							host.dbHelper.saveUserInfo(keyword, orderStr, orderStrings, url);
						}
						TaskMessage msg = new TaskMessage();
						msg.requestId = id;
						msg.type = 8001;
						msg.arg1 = 0;
						// arg2 carries the hidden flag as 1 or 0; text is the raw source, which
						// may be null.
						msg.arg2 = results.hidden?1:0;
						msg.text = results.source;
						sendResult(msg);
					}
				}
			}
			if(searcher != null){
				searcher.logout();
			}
		}catch (Exception e){
			TaskMessage msg = new TaskMessage();
			msg.requestId = requestId;
			msg.type = 8001;
			msg.arg1 = -1;
			msg.arg2 = 0;
			msg.text = "" + e;
			sendResult(msg);
			if(searcher != null){
				searcher.logout();
			}
		}
		// After this, a later cancel() only sets the flag, since the handler is cleared and the
		// client is set to null.
		handler = null;
		running = false;
		searcher = null;
	}
}
