/*
 * Runs on a background thread: logs in through a LawClient when a user name is given, stores the
 * account details, then asks for new laws and posts the outcome to the handler. Callers call
 * configure and then startWithHandler once, since a Thread can only be started once. stopTask sets
 * cancelled, logs the client out and waits for run to end. run checks cancelled before and after
 * each step, so a stop skips the remaining steps and their messages.
 */
package com.ObdeVex;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;

/**
 * Runs login and the update check in the background. Results reach the handler as what 0x1000 with
 * type 6001.
 */
public final class LoginTask extends Thread {
	/**
	 * Set by stopTask on another thread and polled by run, hence volatile; startWithHandler clears
	 * it again.
	 */
	private volatile boolean cancelled;
	/**
	 * True only while run is past its first cancel check; stopTask waits on the thread only then.
	 */
	private volatile boolean running; 
	private ContextWrapper context;
	private Handler handler;
	private LawClient engine;
	private ObdeVexManager appState;
	private String userName;
	private String password;
	private boolean flag;
	private int type;
	private String extra;
	/**
	 * Session taken from the client after a successful login; stays null when login fails or is
	 * skipped.
	 */
	private FileRecord loginResult;
	
	public LoginTask(){
		cancelled = false;
		running = false;
		context = null;
		handler = null;
		engine = null;
		appState = null;
		type = 0;
		flag = false;
		userName = "";
		password = "";
		extra = "";
		loginResult = null;
	}
	
	/**
	 * Returns false when there is no handler, as after stopTask, or when posting throws. run
	 * ignores the result.
	 */
	private boolean sendResult(TaskMessage result){
		boolean succeed = false;
		try{
			if (handler != null){
				Message message = handler.obtainMessage();
				message.what = 0x1000;
				message.obj = result;
				succeed = handler.sendMessage(message);
			}
		}catch(Exception ex){
			succeed = false;
		}
		return succeed;
	}

	public final FileRecord getResult(){
		return loginResult;
	}
	
	public final void startWithHandler(Handler serviceHandler){
		cancelled = false;		
		handler = serviceHandler;
		start();
	}
	
	public final void configure(ObdeVexManager mgr, int type2, String userName2, String password2, String extra2){
		appState = mgr;
		type = type2;
		userName = userName2;
		password = password2;
		flag = false;
		extra = extra2;
	}
	
	
	/**
	 * Waits at most 100000 ms for run. Clearing handler afterwards turns any later sendResult into
	 * a no-op.
	 */
	public final void stopTask(){
		cancelled = true;
		try{
			if (engine != null){
				engine.logout();
			}
		}catch(Exception ex){
		}
		try{
			if (running){
				join(100000);
			}
		}catch(Exception ex){
		}
		handler = null;
	}
	
	public final void run(){
		if (!cancelled){
			running = true;
			try{
				task:
				if (!cancelled){
					engine = new LawClient(appState);
					
					int typeNo = type;
					String userNo = userName;
					String passwordNo = password;
					boolean retrieve = flag;
					String mode = extra;
					
					boolean login = false;
					// A null or empty user name skips login, and updates are then checked with
					// login false.
					if (userName == null || userName.equals("")){
						login = false;
					}else{
						LawSettings set = engine.login(userNo, passwordNo, mode);
						if (!set.enabled){
							TaskMessage result = new TaskMessage();
							result.requestId = typeNo;
							result.type = 6001;
							result.arg1 = -1;
							result.arg2 = 0;
							// A failed login reports arg1 -1 with the server's message.
							// Success later reports arg1 0 with the download list in payload.
							result.text = set.message;
							sendResult(result);
							// a failed login ends the task without checking for updates
							break task;
						}else{
							String author = set.source;
							if (author == null){
								author = "";
							}
							String title = set.author;
							if (title == null){
								title = "";
							}
							login = true;
							// The password is stored only when flag is set; otherwise an empty
							// string is saved in its place with the same name fields.
							if (retrieve){
								appState.dbHelper.saveUserInfo(userNo, passwordNo, title, author);
							}else{
								appState.dbHelper.saveUserInfo(userNo, "", title, author);
							}
							loginResult = engine.getSession();
						}
					}
					
					if (!cancelled){
						// The joined database names go to checkNewLaw together with whether login
						// succeeded.
						String token = appState.dbHelper.joinDbNames();
						DownloadItem downList = engine.checkNewLaw(login, token);
						if (!cancelled){
							TaskMessage result2 = new TaskMessage();
							result2.requestId = typeNo;
							result2.type = 6001;
							result2.arg1 = 0;
							result2.payload = downList;
							sendResult(result2);
						}
					}
				}
				// Logging out here and again in the catch covers both the normal path and an
				// exception.
				if (engine != null){
					engine.logout();
				}
			}catch(Exception ex){
				TaskMessage result = new TaskMessage();
				result.requestId = type;
				result.type = 6001;
				result.arg1 = -1;
				result.arg2 = 0;
				// Concatenating with an empty string uses the exception's toString, which gives
				// the class name and message.
				result.text = "" + ex;
				sendResult(result);
				if (engine != null){
					engine.logout();
				}
			}
			// running is reset also after an exception.
			running = false;
			// Cleared so that a later stopTask has no finished client to log out.
			engine = null;
		}
	}
}
