/*
 * Keeps a size-capped text log in the manager's dataDir and reuses the one file as a ring. openLog
 * must run first: it opens or creates the file and picks where writing resumes, either the end of
 * a short file or the offset saved by the last closeLog. writeLog adds timestamped lines and jumps
 * back to offset 0 at the cap, overwriting old entries. closeLog writes an end banner, saves the
 * pointer to a side file and closes. writeLog and closeLog synchronize on the logger.
 */
package com.ObdeVex;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

public final class Logger {
	private String logPath;
	private String posPath;
	private RandomAccessFile logFile;
	private int maxSize;
	/**
	 * True once this session's start banner is written; only then does closeLog write its end
	 * banner and save the pointer.
	 */
	private boolean logStarted;
	private boolean enabled;
	private ObdeVexManager appState;

	public Logger() {
		logPath = "";
		posPath = "";
		logFile = null;
		maxSize = 0;
		logStarted = false;
		enabled = true;
		appState = null;
	}

	/**
	 * Reads the 4-byte offset that closeLog stored. A missing, empty or unreadable side file
	 * yields 0, which openLog treats as no saved offset.
	 */
	private int readSavedPosition() {
		RandomAccessFile posFile = null;
		int i = 0;
		try {
			posFile = new RandomAccessFile(posPath, "rwd");
			i = posFile.readInt();
		} catch (Exception ex) {
		}
		if (posFile != null) {
			try {
				posFile.close();
			} catch (Exception ex) {
			}
		}
		return i;
	}

	public final synchronized void closeLog() {
		try {
			int i;
			if ((logStarted) && (logFile != null)) {
				String str = "\r\n===============Log End================\r\n\r\n";
				logFile.write(str.getBytes());
				// The pointer after the end banner is where the next openLog resumes once the file
				// has reached maxSize.
				i = (int) logFile.getFilePointer();
				RandomAccessFile posFile = null;
				try {
					posFile = new RandomAccessFile(posPath, "rwd");
					posFile.writeInt(i);
				} catch (Exception ex) {
				}
				if (posFile != null) {
					try {
						posFile.close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}
		try {
			if (logFile != null) {
				logFile.close();
			}
		} catch (Exception ex) {
		}
		// Nulled even when close fails, so writeLog writes nothing until openLog runs again.
		logFile = null;
	}

	public final void openLog(ObdeVexManager mgr) {
		appState = mgr;
		logPath = appState.dataDir + File.separatorChar + "ObdeVex.log";
		posPath = logPath + ".pos";
		if (enabled) {
			File file = new File(logPath);
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				logFile = new RandomAccessFile(file, "rwd");
			} catch (Exception ex) {
				logFile = null;
			}
		}
		maxSize = 65536;
		logStarted = false;
		if (enabled && logFile != null) {
			try {
				int i = (int) logFile.length();
				if (i == 0) {
					return;
				}
				// Example: a length of 70000 with a saved 12000 seeks to 12000. A saved 0 or 80000
				// leaves the pointer at 0, where the file was opened.
				if (i >= maxSize) {
					int j = readSavedPosition();
					if ((j > 0) && (j < i)) {
						logFile.seek(j);
					}
				} else {
					logFile.seek(i);
				}
			} catch (Exception ex) {
			}
		}
	}

	public final synchronized boolean writeLog(String info) {
		boolean bSucceed = false;
		if (enabled && logFile != null) {
			try {
				Calendar calendar = Calendar.getInstance();
				if (!logStarted) {
					logStarted = true;
					String label = "\r\n\r\n========Start Log "
							+ AppUtils.formatCalendar(calendar, 0)
							+ "========\r\n";
					logFile.write(label.getBytes());
				}
				String timer = AppUtils.formatCalendar(calendar, 2);
				// Example: if an entry ends at byte 65600, the next write starts at offset 0, so
				// the file exceeds 65536 by at most one entry.
				String data = timer + " " + info + "\r\n";
				logFile.write(data.getBytes());
				bSucceed = true;
				// wrap around to keep the log within maxSize
				if ((int) logFile.getFilePointer() >= maxSize) {
				logFile.seek(0);}
			} catch (Exception ex) {
			}
		}
		// False when logging is off, the file is not open or the write throws. True once the entry
		// is written, even if the wrap seek then fails.
		return bSucceed;
	}
}
