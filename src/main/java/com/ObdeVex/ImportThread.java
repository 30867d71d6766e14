/*
 * Downloads each selected item, unzips it when flagged, and copies its table from the downloaded
 * SQLite file into the local database through config.dbHelper, all on a background thread. setup()
 * must run before startWithHandler(); run() walks the list, deletes each temporary file after use
 * and clears the cache and zip directories at the end. The handler receives TaskMessage objects
 * tagged with requestId: type 7001 with step text, 7002 with a percentage in arg2, and one 7003
 * with the overall result. The thread is its own progress listener for download and unzip, and
 * cancel() may come from another thread.
 */
package com.ObdeVex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ImportThread
	extends Thread
	implements CancelableProgressListener, ProgressListener
{
	
	private volatile boolean cancelled = false;
	private volatile boolean running = false;
	private Handler handler = null;
	private LawClient downloader = null;
	private ObdeVexManager config = null;
	private int requestId = 0;
	private FileRecord session = null;
	private ArrayList items = null;
	private String baseUrl = null;
	private int currentIndex = -1;
	/**
	 * Last percentage sent by the progress callbacks; canContinue and shouldContinue reset it to
	 * -1 so the first value of a new transfer is always sent.
	 */
	private int lastProgress = -1;
	
	public ImportThread(ObdeVexManager setConfig){
		config = setConfig;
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
	
	/**
	 * Doubles any embedded double quote and wraps the name in double quotes, so my"t becomes
	 * "my""t" and can stand as an SQL table name.
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Compares canonical paths: dir /x/cache accepts /x/cache/a.law but rejects /x/cache/../a.law,
	 * which resolves to /x/a.law. An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path){
		try{
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}catch (IOException ex){
			return false;
		}
	}
	
	private boolean importIntoDatabase(StatusFlags info,String filePath){
		AppUtils.writeFileHeader(filePath, false);
		SQLiteDatabase mDatabase = null;
		int total = 0;
		int progress = 0;
		int last = -1;
		Cursor cursor = null;
		boolean success = false;
		try{
			mDatabase = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
			// This row count is the denominator of the percentages below; with a count of zero the
			// row loop never runs and the import succeeds with an empty table.
			cursor = mDatabase.rawQuery("select count(*) from "+quoteIdentifier(info.tableName), null);
			if(cursor != null){
				cursor.moveToFirst();
				if(!cursor.isBeforeFirst()){
					total = cursor.getInt(0);
				}
				cursor.close();
				cursor = null;
			}
			TaskMessage msg = new TaskMessage();
			msg.requestId = requestId;
			msg.type = 7002;
			msg.arg1 = 100;
			msg.arg2 = 0;
			sendResult(msg);
			String tableName = info.tableName;
			boolean result = false;
			// an existing table is reused, otherwise it is created
			if(config.dbHelper.hasTable(tableName)){
				config.dbHelper.clearTable(tableName);
				result = true;
			}else{
				result = config.dbHelper.createTable(tableName);
			}
			if(result){
				// Both indexes must exist before any row is copied; a failure leaves success
				// false, so the table is cleared below.
				result = config.dbHelper.createIndex(tableName+"_index_id", tableName, "id");
				if(result){
					result = config.dbHelper.createIndex(tableName+"_index_pubtime", tableName, "pubtime");
				}
			}
			if(result){
				cursor = mDatabase.rawQuery("select * from "+quoteIdentifier(info.tableName), null);
				success = true;
				if(cursor != null){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						if(cancelled){
							success = false;
							break;
						}
						LawRecord law = LawDatabase.readRecord(cursor);
						config.dbHelper.insertRecord(info.tableName, law);
						progress++;
						// With 250 rows, row 1 gives 0 and is sent because last starts at -1, row
						// 2 gives 0 again and is skipped, and row 3 gives 1.
						int currentProgress = progress * 100 / total;
						if(currentProgress == last){
							cursor.moveToNext();
						}else{
							msg = new TaskMessage();
							msg.requestId = requestId;
							msg.type = 7002;
							msg.arg1 = 100;
							msg.arg2 = currentProgress;
							sendResult(msg);
							last = currentProgress;
							cursor.moveToNext();
						}
						// One-millisecond pause per row; an interrupt here ends the copy as a
						// failure.
						try{
							Thread.sleep(1);
						}catch (Exception ex){
							ex.printStackTrace();
							success = false;
							break;
						}
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			success = false;
		}finally{
			if(cursor != null){
				try{
					cursor.close();
				}catch (Exception ex){}
				cursor = null;
			}
			if(mDatabase != null){
				try{
					mDatabase.close();
				}catch (Exception ex){}
				mDatabase = null;
			}
		}
		// Only a complete, uncancelled import saves the table with its display name; otherwise
		// the table is cleared.
		if(!success || cancelled){
			config.dbHelper.clearTable(info.tableName);
		}else{
			config.dbHelper.saveDbName(info.tableName, info.title);
		}
		return success;
	}
	
	/**
	 * items must hold StatusFlags objects; a null list makes run() throw inside its try block, so
	 * no 7003 result is sent.
	 */
	public final void setup(int id, FileRecord loginSession,String url,ArrayList list){
		requestId = id;
		session = loginSession;
		items = list;
		baseUrl = url;
	}
	
	public final void startWithHandler(Handler serviceHandler){
		cancelled = false;
		handler = serviceHandler;
		start();
	}
	
	public final boolean canContinue(){
		lastProgress = -1;
		return !cancelled;
	}
	
	/**
	 * A count of zero or less is treated as 1, and position 3 of 2 gives 150, capped at 100. A
	 * repeated nonzero percentage is skipped while 0 is always sent. Returns false once cancelled
	 * or if the pause is interrupted.
	 */
	public final boolean onProgress(int count, int position){
		if(cancelled){
			return false;
		}
		try{
			Thread.sleep(1);
			int totalFiles = (count <= 0) ? 1 : count;
			int value = position * 100 / totalFiles;
			if(value > 100){
				value = 100;
			}
			if(value != 0 && value == lastProgress){
				return true;
			}
			lastProgress = value;
			TaskMessage msg = new TaskMessage();
			msg.requestId = requestId;
			msg.type = 7002;
			msg.arg1 = 100;
			msg.arg2 = value;
			sendResult(msg);
			return !cancelled;
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	public final boolean shouldContinue(){
		lastProgress = -1;
		return !cancelled;
	}
	
	public final boolean onProgressUpdate(int count, int position){
		if(cancelled){
			return false;
		}
		try{
			Thread.sleep(1);
			int totalFiles = (count <= 0) ? 1 : count;
			int value = position * 100 / totalFiles;
			if(value > 100){
				value = 100;
			}
			if(value != 0 && value == lastProgress){
				return true;
			}
			lastProgress = value;
			TaskMessage msg = new TaskMessage();
			msg.requestId = requestId;
			msg.type = 7002;
			msg.arg1 = 100;
			msg.arg2 = value;
			sendResult(msg);
			return !cancelled;
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Sets the flag, logs out the current client, waits up to 100 seconds for a running run(),
	 * then clears the handler.
	 */
	public final void cancel(){
		cancelled = true;
		try{
			if(downloader != null){
				downloader.logout();
			}
		}catch (Exception ex){}
		try{
			if(running){
				join(100000);
			}
		}catch (Exception ex){}
		handler = null;
	}
	
	public final void run(){
		if(cancelled){
			return;
		}
		int successfulImports = 0;
		running = true;
		// updating stays true for the whole run and is cleared after cleanup, even when an
		// exception ends the run.
		config.dbHelper.updating = true;
		try{
			if(!cancelled){
				String cacheDir = ObdeVexManager.getExternalDir("cache");
				String zipDir = ObdeVexManager.getExternalDir("zip");
				downloader = new LawClient(config);
				downloader.setSession(session);
				currentIndex = -1;
				int total = items.size();
				for(int index = 0; index < total && !cancelled; index++){
					currentIndex = index;
					StatusFlags info = (StatusFlags)items.get(index);
					TaskMessage msg = new TaskMessage();
					msg.requestId = requestId;
					msg.type = 7001;
					msg.arg1 = 1;
					msg.arg2 = 1;
					msg.text = "正在下载 "+info.title;
					sendResult(msg);
					String url = baseUrl + (info.url);
					String filePath = AppUtils.joinPath(cacheDir, info.tableName+".law");
					String archivePath = AppUtils.joinPath(zipDir, info.tableName+".zip");
					boolean downloaded = false;
					// Both target paths must stay inside their directories; if a tableName escapes
					// them, nothing is downloaded and the item is reported as a failed download.
					if(isInsideDir(cacheDir, filePath) && isInsideDir(zipDir, archivePath)){
						if(info.zipped){
							downloaded = LawClient.download(url, archivePath, this);
						}else{
							downloaded = LawClient.download(url, filePath, this);
						}
					}
					if(cancelled){
						break;
					}
					// Type 7001 with arg1 1 and arg2 0 marks the failed download; the loop pauses
					// one second and moves to the next item.
					if(!downloaded){
						msg = new TaskMessage();
						msg.requestId = requestId;
						msg.type = 7001;
						msg.arg1 = 1;
						msg.arg2 = 0;
						msg.text="下载 "+info.title+"失败!";
						sendResult(msg);
						try{
							Thread.sleep(1000);
						}catch (Exception ex){}
					}else{
						if(info.zipped){
							msg = new TaskMessage();
							msg.requestId = requestId;
							msg.type = 7001;
							msg.arg1 = 2;
							msg.text="正在解压 "+info.title;
							sendResult(msg);
							// The archive is deleted whether or not unzipping succeeds; on failure
							// the item is skipped without importing.
							boolean unzipSuccess = AppUtils.unzip(archivePath, cacheDir, this);
							AppUtils.deleteFile(archivePath);
							if(!unzipSuccess){
								config.log("Unzip file:"+archivePath+"failed");
								msg = new TaskMessage();
								msg.requestId = requestId;
								msg.type = 7001;
								msg.arg1 = 2;
								msg.text="解压 "+info.title+"失败!";
								sendResult(msg);
								try{
									Thread.sleep(1000);
								}catch (Exception ex){}
								continue;
							}
						}
						if(cancelled){
							break;
						}
						msg = new TaskMessage();
						msg.requestId = requestId;
						msg.type = 7001;
						msg.arg1 = 3;
						msg.text="正在导入 "+info.title;
						sendResult(msg);
						boolean importSuccess = importIntoDatabase(info, filePath);
						AppUtils.deleteFile(filePath);
						if(!importSuccess){
							config.log("Import file:"+filePath+"failed");
						}else{
							successfulImports++;
						}
					}
				}
				// arg1 is 0 when at least one item imported, with a partial-success text unless
				// all did, and -1 when none did; with 2 of 3 imported, arg1 is 0 with the partial
				// text.
				if(!cancelled){
					TaskMessage msg = new TaskMessage();
					msg.requestId = requestId;
					msg.type = 7003;
					if(successfulImports > 0){
						msg.arg1 = 0;
						if(successfulImports == total){
							msg.text="恭喜!已成功下载所选法规！";
						}else{
							msg.text="下载完成 ，但部分法规未能成功下载!";
						}
					}else{
						msg.arg1 = -1;
						msg.text = "下载法规失败 ，请检查网络是否已连接!";
					}
					sendResult(msg);
				}
			}
			// Also runs after a cancel, so files left by an interrupted item are removed.
			String cacheDir = ObdeVexManager.getExternalDir("cache");
			String zipDir = ObdeVexManager.getExternalDir("zip");
			AppUtils.clearDirectory(cacheDir);
			AppUtils.clearDirectory(zipDir);
			if(downloader != null){
				downloader.logout();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		config.dbHelper.updating = false;
		running = false;
		downloader = null;
	}
}
