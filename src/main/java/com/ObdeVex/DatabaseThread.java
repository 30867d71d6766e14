/*
 * Runs database and online-law work on its own looper thread and sends results back as messages.
 * Callers use the request methods, which fill a TaskMessage with a type code and post it with what
 * 4096 to workerHandler; handleRequest switches on that type, does the work and posts a reply to
 * resultHandler. The worker keeps one open query cursor: a query (2001) replaces it, list pages,
 * position ids and position-based fetches read it, and a close request (2015) or the end of run
 * releases it. Online requests need the LawClient created by the login request (3001) and get no
 * reply until then. startWorker must run before any request, and shutdown stops the loop and logs
 * out.
 */
package com.ObdeVex;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public final class DatabaseThread extends Thread {
	
	/**
	 * Set by shutdown and cleared by startWorker; volatile because the worker thread reads it,
	 * where it keeps the looper from starting and cuts a list page short.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * True only while run is executing; shutdown waits for the thread only when it is set.
	 */
	private volatile boolean running = false;

	/**
	 * Created inside run on the worker's looper, so it is null before the thread has got that far
	 * and after it ends, and postToWorker returns false in both cases.
	 */
	private Handler workerHandler = null;
	/**
	 * Created by startWorker if absent and cleared by shutdown; while it is null, replies are
	 * dropped and replyToCaller returns false.
	 */
	private Handler resultHandler = null;

	/**
	 * The single open query result, replaced by runQuery and read by the position-based requests;
	 * closeCursor is the only place it is released.
	 */
	private Cursor cursor = null;
	private ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();
	/**
	 * Created by the login request (3001) and discarded by logout (3013) or shutdown.
	 */
	private LawClient client = null;
	private ObdeVexManager app = null;
	
	public DatabaseThread(ObdeVexManager app) {
		super();
		this.app = app;
	}

	/**
	 * Returns the row count, or -1 if reading it throws, so a runQuery reply's arg2 is -1 when the
	 * count is unreadable.
	 */
	private static int safeCount(Cursor cur) {
		int value = -1;
		try {
			value = cur.getCount();
		} catch (Exception e) {
			AppUtils.logException(e, true);
		}
		return value;
	}

	// 在数据库上执行查询,SQL语句在request.text,下同
	private boolean runQuery(TaskMessage request) {
		// The earlier cursor is closed first, so each query replaces the previous result and later
		// position requests see the new rows.
		closeCursor();
		TaskMessage reply = new TaskMessage();
		reply.requestId = request.requestId;
		reply.type = 2002;
		String sql = request.text;
		// arg1 1 opens a cursor with query; any other value runs the statement with execSql and
		// leaves no cursor. requestQuery always sends 1.
		boolean returnValues = request.arg1 == 1;
		try {
			if (returnValues) {
				cursor = app.dbHelper.query(sql);
				// On success arg1 is 0 and arg2 the row count; a null cursor or an exception gives
				// arg1 -1 with the helper's last error, or a fixed message, in text.
				if (cursor == null) {
					reply.arg1 = -1;
					reply.arg2 = -1;
					reply.text = app.dbHelper.lastError;
				} else {
					reply.arg1 = 0;
					reply.arg2 = safeCount(cursor);
				}
			} else {
				if (app.dbHelper.execSql(sql)) {
					reply.arg1 = 0;
					reply.arg2 = 0;
				} else {
					reply.arg1 = -1;
					reply.text = app.dbHelper.lastError;
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e, true);
			reply.arg1 = -1;
			reply.arg2 = -1;
			reply.text = "访问数据库异常!";
		}
		return replyToCaller(reply);
	}
	
	/**
	 * Goes to the first row and then moves pos rows on, which makes pos an absolute zero-based
	 * position: pos 5 lands on the sixth row. A null cursor is only logged.
	 */
	private void moveCursor(int pos) {
		if (cursor == null) {
			app.log("Move null cursor");
			return;
		}
		try {
			cursor.moveToFirst();
			cursor.move(pos);
		} catch (Exception e) {
			AppUtils.logException(e, true);
		}
	}

	// 读取法规记录条目列表
	private boolean runListQuery(TaskMessage request) {
		TaskMessage reply = new TaskMessage();
		reply.requestId = request.requestId;
		reply.type = 2004;
		// Text "1" requeries before reading so the page reflects changes. If the requery fails,
		// the cursor is closed and dropped, and the caller gets -1001.
		if (cursor != null && request.text.equals("1")) {
			try {
				if (!cursor.requery()) {
					closeCursor();
				}
			} catch (Exception e) {
				AppUtils.logException(e, true);
				closeCursor();
			}
		}
		// Also reached when no query has opened a cursor yet, or a close request has released it.
		if (cursor == null) {
			reply.arg1 = -1;
			reply.arg2 = -1001;
			reply.text = "访问数据库出错，请重试";
			return replyToCaller(reply);
		}
		reply.arg1 = 0;
		ArrayList list = null;
		try {
			int pos = request.arg1;
			int limit = request.arg2;
			// The start position goes back in arg2 so the caller can place the page; payload is
			// the list of records, or null if reading failed partway.
			reply.arg2 = pos;
			int count = 0;
			moveCursor(pos);
			list = new ArrayList();
			// Reads from pos until limit records, the end of the rows, or a stop request. With 120
			// rows, pos 100 and limit 50 it reads rows 100 to 119, 20 records; with 300 rows it
			// stops after row 149. The limit check comes before moveToNext, so a limit of 0 or
			// less still yields one record.
			while (!stopRequested && !cursor.isAfterLast()) {
				list.add(LawDatabase.readRecord(cursor));
				++count;
				if (count >= limit) {
					break;
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			AppUtils.logException(e, true);
			list = null;
		}
		reply.payload = list;
		return replyToCaller(reply);
	}
	
	// 获取指定位置对应的记录号
	private boolean runIdQuery(TaskMessage request) {
		TaskMessage reply = new TaskMessage();
		reply.requestId = request.requestId;
		reply.type = 2006;
		int pos = request.arg1;
		// Reads the id column at pos; a missing cursor, a missing column or a position past the
		// end throws inside the try and leaves id 0. The reply gives the position in arg1 and the
		// id in arg2.
		moveCursor(pos);
		int id = 0;
		try {
			id = cursor.getInt(cursor.getColumnIndex("id"));
		} catch (Exception e) {
		}
		reply.arg1 = pos;
		reply.arg2 = id;
		return replyToCaller(reply);
	}

	
	/**
	 * Close errors are ignored and the field is always nulled, so calling this twice or with no
	 * cursor does no harm.
	 */
	private void closeCursor(){
		try{
			if(cursor!=null)cursor.close();
		}catch(Exception e){}
		cursor=null;
	}
	
	// 根据名称和记录号读取法规内容
	private boolean fetchLaw(TaskMessage request) {
		TaskMessage reply = new TaskMessage();
		reply.requestId = request.requestId;
		reply.type = 2008;
		reply.arg1 = request.arg1; // position
		reply.arg2 = request.arg2; // fromDatabase
		// arg2 1 means arg1 is a cursor position whose id column is read, giving id -1 if that
		// fails; otherwise arg1 is the record id itself. Either way getRecord looks that id up in
		// the table named by request.text.
		boolean fromDatabase = request.arg2 == 1;
		int id;
		if (fromDatabase) {
			// 从游标读取记录号
			moveCursor(request.arg1);
			id = -1;
			try {
				id = cursor.getInt(cursor.getColumnIndex("id"));
			} catch (Exception e) {
			}
		} else {
			id = request.arg1;
		}
		String table = request.text;
		LawRecord law = app.dbHelper.getRecord(table, id);
		// A null record goes back as payload null with the helper's error text, while arg1 and
		// arg2 still echo the position and mode.
		if (law == null) {
			reply.text = app.dbHelper.lastError;
		}
		reply.payload = law;
		return replyToCaller(reply);
	}

	// 关闭游标并应答
	private boolean closeAndReply(TaskMessage request) {
		TaskMessage reply = new TaskMessage();
		reply.requestId = request.requestId;
		reply.type = 2016;
		// Reply arg1 is always 0, whether or not a cursor was open.
		closeCursor();
		reply.arg1 = 0;
		return replyToCaller(reply);
	}
	
	// 下载一幅页面
	private boolean runPageLoad(TaskMessage request) {
		// Without a logged-in client nothing is sent back and handleRequest returns false.
		if (client == null)return false;
		TaskMessage reply = new TaskMessage();
		reply.requestId = request.requestId;
		reply.type = 3012;
		int searchType = request.arg1;
		int option = request.arg2;
		reply.arg1 = searchType;
		reply.arg2 = option;
		String key = request.text;
		// Payload "cur,start,size": "12,0,50" from requestOnlineLawInPage gives curIndex 12,
		// startIndex 0 and pageSize 50. If reading a field throws, that field and the later ones
		// stay 0.
		ArrayList items = AppUtils.split((String) request.payload, ",");
		int curIndex = 0, startIndex = 0, pageSize = 0;
		try {
			curIndex = AppUtils.parseDecimal((String) items.get(0));
			startIndex = AppUtils.parseDecimal((String) items.get(1));
			pageSize = AppUtils.parseDecimal((String) items.get(2));
		} catch (Exception e) {
		}
		reply.payload = client.getLawWithId(key, searchType, option,
				curIndex, startIndex, pageSize);
		return replyToCaller(reply);
	}
	
	// 向后台线程发送一个消息
	private boolean postToWorker(TaskMessage request){
		try{
			if(workerHandler!=null){
				Message msg=workerHandler.obtainMessage();
				msg.what=4096;
				msg.obj=request;
				return workerHandler.sendMessage(msg);
			}
		}catch(Exception e){}
		return false;
	}

	// 返回应答消息到主线程
	private boolean replyToCaller(TaskMessage reply) {
		try {
			if (resultHandler != null) {
				Message msg = resultHandler.obtainMessage();
				msg.what = 4096;
				msg.obj = reply;
				return resultHandler.sendMessage(msg);
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Thread.start can be called only once, so a second call throws. Requests posted before run
	 * has created workerHandler return false.
	 */
	public final void startWorker(){
		if(resultHandler==null)resultHandler=new MessageForwarder(this);
		stopRequested=false;
		start();
	}
	
	/**
	 * Passes one message to each listener in order; an exception in one is logged and the rest
	 * still receive the message.
	 */
	protected final void dispatchMessage(Message msg) {
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			try {
				listeners.get(i).handle(msg);
			} catch (Exception e) {
				AppUtils.logException(e, true);
			}
		}
	}

	/**
	 * A listener already present, compared with equals, is not added again, so each one gets a
	 * message once.
	 */
	public final void addListener(MessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Each request method only fills a TaskMessage and queues it; the boolean says whether it was
	 * queued, and the result arrives later as a reply carrying the same requestId.
	 */
	public final boolean requestClose(int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 2015;
		request.requestId = requestId;
		return postToWorker(request);
	}

	public final boolean requestOnlineLaw(int lawId, int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 3009;
		request.requestId = requestId;
		request.arg1 = lawId;
		// Option 0 is passed to getLaw, and the 3010 reply carries what getLaw returns as its
		// payload.
		request.arg2 = 0;
		return postToWorker(request);
	}

	public final boolean requestLawAt(int position, String table, int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 2007;
		request.requestId = requestId;
		request.arg1 = position;
		// arg2 1 makes fetchLaw treat arg1 as a cursor position.
		request.arg2 = 1;
		request.text = table;
		return postToWorker(request);
	}

	public final boolean requestListPage(int start, boolean requery,
			int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 2003;
		request.requestId = requestId;
		request.arg1 = start;
		// arg1 is the start position and 50 the row limit. Text "1" forces a requery first.
		request.arg2 = 50;
		if (requery)request.text = "1";
		else request.text = "0";
		return postToWorker(request);
	}

	public final boolean requestQuery(String sql, int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 2001;
		// arg1 1 sends runQuery down the cursor-opening path, which replaces the current cursor.
		request.arg1 = 1;
		request.requestId = requestId;
		request.text = sql;
		return postToWorker(request);
	}

	public final boolean requestDelete(String table, int id, int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 2011;
		request.requestId = requestId;
		// On success the 2012 reply gives the id in arg2 and the table in text.
		request.arg1 = id;
		request.text = table;
		return postToWorker(request);
	}
	
	public final boolean requestOnlinePage(String key,int searchType,int start,int requestId){
		TaskMessage request = new TaskMessage();
		request.type = 3005;
		request.requestId = requestId;
		request.arg1 = searchType;
		request.arg2=0;
		request.text = key;
		// start 3 gives "3,50", which case 3005 reads back as start 3 and page size 50.
		request.payload=""+start+",50";
		return postToWorker(request);
	}
	
	public final boolean requestOnlineLawInPage(String key,int searchType,int curIndex,int startIndex,int requestId){
		TaskMessage request = new TaskMessage();
		request.type = 3011;
		request.requestId = requestId;
		request.arg1 = searchType;
		request.arg2=0;
		request.text = key;
		request.payload=""+curIndex+","+startIndex+",50";
		return postToWorker(request);
	}
	
	public final boolean requestCopy(String fromTable, int id, String toTable, int requestId){
		TaskMessage request = new TaskMessage();
		request.type = 2013;
		request.requestId = requestId;
		request.arg1 = id;
		// Case 2013 splits at the first '|' and copies record id from the first table into the
		// second. An empty fromTable gives a failure reply.
		request.text = fromTable+"|"+toTable;
		return postToWorker(request);
	}
	
	public final boolean requestSaveRecord(String table, LawRecord record, int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 2009;
		request.requestId = requestId;
		// arg1 1 makes case 2009 update through saveRecord instead of inserting.
		request.arg1 = 1;
		request.text = table;
		request.payload = record;
		return postToWorker(request);
	}
	
	public final boolean requestTextLoad(String url,String lawName,int requestId){
		TaskMessage request = new TaskMessage();
		request.type = 3001;
		request.requestId = requestId;
		request.arg1 = 0;
		// Case 3001 splits at the first '|', so the url must be non-empty and contain no '|',
		// while the law name may contain one. The payload, read there as the directory path, is
		// null here.
		request.text = url + "|" + lawName;
		request.payload = null;
		return postToWorker(request);
	}

	public final void shutdown() {
		// The flag is set first so that a run not yet looping skips Looper.loop. The looper is
		// then quit and the thread is given up to 100 seconds to finish before the client is
		// logged out and both handlers are dropped. After that, every request method returns
		// false.
		stopRequested = true;
		try {
			if (workerHandler != null) {
				// Quitting ends the loop without handling queued requests, so those get no reply.
				workerHandler.getLooper().quit();
			}
		} catch (Exception e) {
		}
		try {
			if (running)join(100000);
		} catch (Exception e) {
		}
		if (client != null) {
			client.logout();
			client = null;
		}
		workerHandler = null;
		resultHandler = null;
	}

	public final void removeListener(MessageListener listener) {
		listeners.remove(listener);
	}

	public final boolean requestSaveOnlineLaw(int lawId,String table, int requestId){
		TaskMessage request = new TaskMessage();
		request.type = 3015;
		request.requestId = requestId;
		request.arg1 = lawId;
		request.arg2 = 0;
		request.text = table;
		return postToWorker(request);
	}
	
	// 处理消息
	protected final boolean handleRequest(Message msg) {
		// Messages with another what code, and requests of unknown type, return false with no
		// reply.
		if (msg.what != 4096)return false;
		TaskMessage service = (TaskMessage) msg.obj;
		TaskMessage reply = null;
		// The reply type is the request type plus one (2001 gives 2002, 3015 gives 3016), and the
		// reply carries the request's requestId.
		switch (service.type) {
		case 2011: {
			reply = new TaskMessage();
			reply.requestId = service.requestId;
			reply.type = 2012;
			int id = service.arg1;
			String dbName = service.text;
			if (app.dbHelper.deleteById(dbName, id)) {
				reply.arg1 = 0;
				reply.arg2 = id;
				reply.text = dbName;
			} else {
				reply.arg1 = -1;
				reply.text = app.dbHelper.lastError;
			}
			return replyToCaller(reply);
		}
		case 2003:
			return runListQuery(service);
		case 2007:
			return fetchLaw(service);
		case 2009: {
			reply = new TaskMessage();
			reply.requestId = service.requestId;
			reply.type = 2010;
			// arg1 1 updates through saveRecord; other values insert, where a negative new id
			// means failure. A null record fails with a fixed text.
			boolean update = service.arg1 == 1;
			String dbName = service.text;
			LawRecord record = (LawRecord) service.payload;
			if (record == null) {
				reply.arg1 = -1;
				reply.text = "wrong parameters";
			} else {
				if (update) {
					if(app.dbHelper.saveRecord(dbName, record)){
						reply.arg1 = 0;
					}else{
						reply.arg1 = -1;
						reply.text=app.dbHelper.lastError;
					}
				} else {
					long newid = app.dbHelper.insertRecord(dbName, record);
					if (newid >= 0) {
						reply.arg1 = 0;
					} else {
						reply.arg1 = -1;
						reply.text = app.dbHelper.lastError;
					}
				}
			}
			return replyToCaller(reply);
		}
		case 2013: {
			// 将记录保存到另一个表
			reply = new TaskMessage();
			reply.requestId = service.requestId;
			reply.type = 2014;
			String dbName = service.text;
			// index > 0 requires a non-empty source name. With no '|', or '|' first, the target is
			// empty and the reply fails with no text; a failed save also leaves arg1 -1 with no
			// text.
			int index = dbName.indexOf('|');
			String targetName;
			if (index > 0) {
				targetName = dbName.substring(index + 1);
				dbName = dbName.substring(0, index);
			} else {
				targetName = "";
			}
			int id = service.arg1;
			reply.arg1 = -1;
			if (!targetName.equals("")) {
				LawRecord record = app.dbHelper.getRecord(dbName, id);
				if (record == null) {
					reply.text = app.dbHelper.lastError;
				} else if (app.dbHelper.saveRecord(targetName, record)) {
					reply.arg1 = 0;
				}
			}
			return replyToCaller(reply);
		}
		case 2001:
			return runQuery(service);
		case 2015:
			return closeAndReply(service);
		case 3009: {
			// Like 3003, 3005, 3011 and 3015, this needs the client from 3001; without it no reply
			// is sent.
			if(client==null)return false;
			reply=new TaskMessage();
			reply.requestId=service.requestId;
			reply.type=3010;
			int lawId=service.arg1;
			int option=service.arg2;
			reply.payload=client.getLaw(lawId, option);
			return replyToCaller(reply);
		}
		case 3011:
			return runPageLoad(service);
		case 3005:{
			if(client==null)return false;
			reply=new TaskMessage();
			reply.requestId=service.requestId;
			reply.type=3006;
			int searchType=service.arg1;
			int option=service.arg2;
			reply.arg1=searchType;
			reply.arg2=option;
			String key=service.text;
			String range=(String)service.payload;
			int start=0,pageSize=0;
			// "3,50" gives start 3, page size 50. Text with no comma, or one at the start, keeps
			// both at 0.
			int index=range.indexOf(',');
			if(index>0){
				start=AppUtils.parseDecimal(range.substring(0,index));
				pageSize=AppUtils.parseDecimal(range.substring(index+1));
			}
			reply.payload=client.getPage(key,searchType, option,start,pageSize);
			return replyToCaller(reply);
		}
		case 3015:{
			if(client==null)return false;
			reply=new TaskMessage();
			reply.requestId=service.requestId;
			reply.type=3016;
			// arg2 carries the law id back. A failed fetch replies with result.message, or a fixed
			// text if that is null or empty.
			reply.arg2=service.arg1;
			int lawId=service.arg1;
			int option=service.arg2;
			String dbName=service.text;
			LawResult result=client.getLaw(lawId, option);
			if(!result.success||result.law==null){
				reply.arg1=-1;
				reply.text=result.message;
				if(reply.text==null||reply.text.equals(""))reply.text="访问记录失败!";
				// Cases 3015 and 3013 break to the shared replyToCaller at the end instead of
				// returning.
				break;
			}
			// A null or empty table name falls back to law_custom, and a successful save returns
			// the name used in text.
			if(dbName==null||dbName.equals(""))dbName="law_custom";
			if(app.dbHelper.saveRecord(dbName, result.law)){
				reply.arg1=0;
				reply.text=dbName;
			}else{
				reply.arg1=-1;
				reply.text="数据库操作失败!";
			}
			break;
		}
		case 3003: {
			if(client==null)return false;
			reply = new TaskMessage();
			reply.requestId = service.requestId;
			reply.type = 3004;
			int searchType = service.arg1;
			int option = service.arg2;
			reply.arg1 = searchType;
			reply.arg2 = option;
			String searchKey = service.text;
			reply.payload = client.search(searchKey, searchType,
					option);
			return replyToCaller(reply);
		}
		case 2005:
			return runIdQuery(service);
		case 3013:{
			// Dropping the client means later online requests get no reply until another 3001
			// login; the 3014 reply carries no data.
			if(client!=null){
				client.logout();
				client=null;
			}
			reply=new TaskMessage();
			reply.requestId=service.requestId;
			reply.type=3014;
			break;
		}
		case 3001: {
			TaskMessage response = new TaskMessage();
			response.requestId = service.requestId;
			response.type = 3002;
			String text = service.text;
			int iIndex = text.indexOf('|');
			// Text with no '|' after at least one character returns false with no reply.
			if (iIndex <= 0)return false;
			String url = text.substring(0, iIndex);
			String lawName = text.substring(iIndex + 1);
			String dirPath = (String) service.payload;
			// An existing client is reused, so a repeated login runs on the same LawClient.
			if (client == null)
				client = new LawClient(app);
			response.payload = client.login(url, lawName, dirPath);
			return replyToCaller(response);
		}
		default:
			return false;
		}
		return replyToCaller(reply);
	}

	public final boolean requestSearch(String key, int searchType, int requestId) {
		TaskMessage request = new TaskMessage();
		request.type = 3003;
		request.requestId = requestId;
		request.arg1 = searchType;
		request.arg2 = 0;
		request.text = key;
		return postToWorker(request);
	}

	public final boolean isRunning() {
		return running;
	}
	
	public final void run() {
		// Looper.prepare must come before workerHandler is created so the handler binds to this
		// thread. The loop is skipped if shutdown has already asked to stop. When the loop ends,
		// the cursor is closed here on the worker thread and the handler and running flag are
		// cleared.
		running = true;
		Looper.prepare();
		workerHandler = new MessageHandler(this);
		if(!stopRequested)Looper.loop();
		closeCursor();
		workerHandler = null;
		running = false;
	}
}
