/*
 * Runs one database update pass on its own thread. setTask stores the login values, startTask
 * attaches the Handler and starts the thread, and run logs in through LawClient, walks each
 * database entry from the manager's dbHelper, fetches each entry's update list, then downloads and
 * stores each listed record. Every report reaches the Handler only through postMessage, so cancel,
 * which clears the handler, also silences later reports. The dbHelper.updating flag is raised for
 * the length of run and lowered after the try block.
 */
package com.ObdeVex;

import android.os.Handler;
import android.os.Message;

/**
 * Worker thread that logs in, walks the local database entries, downloads newer records and
 * reports to the handler as TaskMessage objects. Type 5001 starts a database, 5002 marks each
 * record, and 5003 ends the run: arg1 -1 means failure, arg1 0 with arg2 1 means success.
 */
public final class DbUpdateTask extends Thread {
  /**
   * Volatile because cancel sets it from the caller's thread while the worker checks it before
   * each step.
   */
  private volatile boolean cancelled = false;
  private volatile boolean running = false;

  private Handler handler = null;
  private LawClient checker = null;
  private ObdeVexManager manager = null;
  private String sourceName;
  private String sourceKey;
  private String token;
  private boolean useGroup = false;

  /**
   * Copied into every message's requestId so the receiver can tell which request a report belongs
   * to.
   */
  private int taskId = 0;

  public DbUpdateTask(ObdeVexManager mgr) {
    manager = mgr;
  }

  @Override
  public final void run() {
    // A cancel before the thread runs makes run return without raising the updating flag or
    // posting anything.
    if (cancelled) return;
    running = true;
    manager.dbHelper.updating = true;

    try {
      checker = new LawClient(manager);
      // Field values are copied to locals so that a setTask during the run does not change the
      // values used partway through.
      int taskId0 = taskId;
      String name0 = sourceName;
      String key0 = sourceKey;
      boolean useGroup0 = useGroup;
      String token0 = token;

      // Every failure or cancel breaks out of this block to the logout below, skipping the final
      // success message.
      taskProc: {        
        if (!cancelled) {
          LawSettings settings = checker.login(name0, key0, token0);
          if (settings.enabled) {
            String s;
            s = (settings.source == null ? "" : settings.source);
            String s2;
            s2 = (settings.author == null ? "" : settings.author);
            if (useGroup0) {
              // Only in group mode is the key stored; otherwise an empty key is saved with the
              // same author and source.
              manager.dbHelper.saveUserInfo(name0, key0, s2, s);
            } else {
              manager.dbHelper.saveUserInfo(name0, "", s2, s);
            }
            String dbName;
            LawInfo dbPos;
            int count = manager.dbHelper.getDbNameCount();
            // Advances once per non-null entry, so entries 0, null, 2 are sent to getUpdateInfo
            // with indexes 0 and 1.
            int index = 0;
            int doneCount = 0;
            for (int n = 0; n < count; n++) {
              if (cancelled) break taskProc;

              dbPos = manager.dbHelper.getDbEntry(n);
              if (dbPos == null) continue;

              int localMax = manager.dbHelper.getMaxId(dbPos.name);
              dbName = dbPos.name;
              LawDetail updateInfo = checker.getUpdateInfo(dbName, localMax, index++);
              // A failure on any database ends the whole pass; later databases are not tried.
              if (!updateInfo.success) {
                TaskMessage msg = new TaskMessage();
                msg.requestId = taskId0;
                msg.type = 5003;
                msg.arg1 = -1;
                msg.arg2 = 0;
                msg.text = updateInfo.message;
                postMessage(msg);
                break taskProc;
              }

              int totalNeeded = updateInfo.count;
              boolean needsUpdate = updateInfo.expanded;
              // Posted even when nothing is needed, with the full LawDetail as payload.
              TaskMessage msg = new TaskMessage();
              msg.requestId = taskId0;
              msg.type = 5001;
              msg.arg1 = totalNeeded;
              msg.arg2 = needsUpdate ? 1 : 0;
              msg.text = dbPos.title;
              msg.payload = updateInfo;
              postMessage(msg);

              // Nothing to fetch: pause briefly and move to the next database.
              if (totalNeeded <= 0) {
                try { sleep(10); } catch (Exception ex2) {}
                continue;
              }

              for (int idx = 0; idx < updateInfo.ids.length; idx++) {
                if (cancelled) break taskProc;
                // Not reset per database, so arg2 of each 5002 is a running total for the whole
                // pass while arg1 is the current database's count.
                doneCount++;
                int remoteId = updateInfo.ids[idx];
                LawResult response = checker.getLaw(remoteId, 0);
                if (!response.success) {
                  TaskMessage err2 = new TaskMessage();
                  err2.requestId = taskId0;
                  err2.type = 5003;
                  err2.arg1 = -1;
                  err2.arg2 = 0;
                  err2.text = response.message;
                  postMessage(err2);
                  break taskProc;
                }
                // A successful reply with no law is still counted and reported, but nothing is
                // written.
                if (response.law != null) {
                  String tbl = dbPos.name;
                  // With localMax 10 and ids 8, 11, 12: 8 is saved over an existing row, 11 is
                  // inserted and raises localMax to 11, then 12 is inserted.
                  if (remoteId > localMax) {
                    manager.dbHelper.insertRecord(tbl, response.law);
                  } else {
                    manager.dbHelper.saveRecord(tbl, response.law);
                  }
                }
                if (remoteId > localMax) localMax = remoteId;
                TaskMessage msg2 = new TaskMessage();
                msg2.requestId = taskId0;
                msg2.type = 5002;
                msg2.arg1 = totalNeeded;
                msg2.arg2 = doneCount;
                msg2.text = dbPos.title;
                postMessage(msg2);
              }

              if (doneCount < totalNeeded) continue;
              break;
            }
            // A cancelled pass posts no final message.
            if (!cancelled) {
              TaskMessage msg = new TaskMessage();
              msg.requestId = taskId0;
              msg.type = 5003;
              msg.arg1 = 0;
              msg.arg2 = 1;
              postMessage(msg);
            }
          } else {
            TaskMessage msg = new TaskMessage();
            msg.requestId = taskId0;
            msg.type = 5003;
            msg.arg1 = -1;
            msg.arg2 = 0;
            msg.text = settings.message;
            postMessage(msg);
          }
        }
      }
      if (checker != null) checker.logout();
    } catch (Exception ex) {
      TaskMessage msg = new TaskMessage();
      msg.requestId = taskId;
      msg.type = 5003;
      msg.arg1 = -1;
      msg.arg2 = 0;
      // The text carries the exception's string form.
      msg.text = "" + ex;
      postMessage(msg);
      if (checker != null) checker.logout();
    }
    handler = null;
    manager.dbHelper.updating = false;
    running = false;
    checker = null;
  }

  /**
   * Returns false when no handler is set or sending throws; all task reports share what 0x1000,
   * and the receiver tells them apart by TaskMessage.type.
   */
  private boolean postMessage(TaskMessage taskMessage) {
    try {
      if (handler != null) {
        Message msg = handler.obtainMessage();
        msg.what = 0x1000;
        msg.obj = taskMessage;
        return handler.sendMessage(msg);
      }
    } catch (Exception ex) {}
    return false;
  }

  /**
   * Also logs out the client the worker may be using, and drops the handler so no further reports
   * are sent.
   */
  public final void cancel() {
    cancelled = true;
    try {
      if (checker != null) checker.logout();
    } catch (Exception ex) {
    }
    handler = null;
  }

  public final void setTask(int id, String name, String key, boolean group) {
    taskId = id;
    sourceName = name;
    sourceKey = key;
    useGroup = group;
    // The token is always reset, so login receives null.
    token = null;
  }

  /**
   * Thread.start may be called only once per object, so a second startTask throws
   * IllegalThreadStateException.
   */
  public final void startTask(Handler handle) {
    cancelled = false;
    handler = handle;
    start();
  }
}
