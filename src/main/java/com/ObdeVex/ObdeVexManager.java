/*
 * Holds state shared across the app. init derives paths from the Android context, opens the log,
 * decides first run from whether the database file exists, reads counts from the config.txt asset,
 * then creates LawDatabase and starts the DatabaseThread worker. openDatabase needs the dbHelper
 * that init creates, and release undoes init. The constructor stores itself in the static instance
 * field, so the most recently built manager is the one reached through it.
 */
package com.ObdeVex;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

public final class ObdeVexManager {
  public LawDatabase dbHelper;
  private String dbFileName;
  private String iniFileName;
  public DatabaseThread updateService;
  private String settingDirName;
  private String appDirName;
  private String libDir;
  public String dataDir;
  private String dbPosInfoName;
  private String primaryHost;
  private String backupHost;
  private int progressMax;
  private int progressStart;
  private int progressStep1;
  private int progressStep2;
  private int progressStep3;
  private int progressStep4;
  private int progressStep5;
  private int progressStep6;
  private int progressStep7;
  private int progressStep8;
  private int progressStep9;
  /**
   * nextId pre-increments, so the first id handed out is 1001.
   */
  private int idCounter;
  private Logger logger;
  private boolean initialized;
  private StorageStateMonitor storageMonitor;
  public static ObdeVexManager instance;
  public String deviceId;
  public String dbPath;
  public boolean isFirstRun;
  public boolean dbLoaded;
  public String appVersion;
  public int dbFileCount;
  /**
   * Filled from config.txt, and left at 0 when a key or the asset is missing.
   */
  public int updateStartId;
  public int dbVersion;

  public ObdeVexManager() {
    dbHelper = null;
    dbFileName = "obdevex.db";
    iniFileName = "obdevex.ini";
    updateService = null;
    settingDirName = "Setting";
    appDirName = "ObdeVex";
    libDir = "";
    dataDir = "";
    dbPosInfoName = "DbPosInfo";
    primaryHost = "www.host-one.example";
    backupHost = "www.host-two.example";
    progressMax = 50;
    progressStart = 0;
    progressStep1 = 10;
    progressStep2 = 20;
    progressStep3 = 30;
    progressStep4 = 40;
    progressStep5 = 50;
    progressStep6 = 60;
    progressStep7 = 10;
    progressStep8 = 20;
    progressStep9 = 30;
    idCounter = 1000;
    logger = null;
    initialized = false;
    storageMonitor = null;
    deviceId = "";
    dbPath = "";
    isFirstRun = false;
    dbLoaded = false;
    appVersion = "";
    dbFileCount = 0;
    updateStartId = 0;
    dbVersion = 0;
    instance = this;
    logger = new Logger();
    storageMonitor = new StorageStateMonitor();
  }

  /**
   * Builds <external root>/Android/data/<package>/files, plus /dirType when given, adding a
   * separator if the root lacks one; mkdirs errors are ignored and the path is returned even if
   * the directory could not be made.
   */
  public static String getExternalDir(String dirType) {
    /* Build Android data path */
    String extRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    if (!extRoot.endsWith(File.separator)) {
      extRoot = extRoot + File.separator;
    }

    String androidDir = extRoot + "Android/data/";
    androidDir += AppUtils.getAppPackage();
    androidDir += "/files";
    if (dirType != null) {
      androidDir += File.separator;
      androidDir += dirType;
    }

    /* Ensure directory exists */
    File dirFile = new File(androidDir);
    try { dirFile.mkdirs(); } catch (Exception ex) {}

    return androidDir;
  }

  /**
   * Reads with a single call into a 5120-byte buffer, so bytes beyond what that one read returns
   * are never seen; the parse result is ignored, and any exception returns false.
   */
  private boolean loadConfigFromAssets(ContextWrapper wrapper) {
    AssetManager assetManager = wrapper.getAssets();
    try {
      InputStream stream = assetManager.open("config.txt");
      byte[] buffer = new byte[5120];
      int total = stream.read(buffer);
      stream.close();
      if (total == -1) {
        log("Can't read data from asset config.txt");
        return false;
      }
      String content = new String(buffer, 0, total);
      IniFile ini = new IniFile();
      ini.parse(content);
      dbFileCount = ini.getInt("ObdeVex", "FileCount");
      updateStartId = ini.getInt("ObdeVex", "UpdateStartId");
      dbVersion = ini.getInt("ObdeVex", "DbVer");
      ini.clear();
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * The worker is shut down before dbHelper is closed, and the header call passes true where init
   * passes false.
   */
  public final void release() {
    initialized = false;
    /* Shutdown database service */
    if (updateService != null) {
      updateService.shutdown();
    }
    updateService = null;
    dbHelper.close();
    dbHelper = null;
    AppUtils.writeFileHeader(dbPath, true);
    logger.closeLog();
  }

  public final void init(ContextWrapper wrapper) {
    // Runs once; only release resets the flag.
    if (initialized) return;
    initialized = true;

    /* Read version from resources */
    try {
      appVersion = wrapper.getResources().getString(R.string.app_ver);
    } catch (Exception ex) {
      appVersion = "";
    }

    /* Set up directories */
    dataDir = wrapper.getDir(settingDirName, Context.MODE_PRIVATE).getAbsolutePath();
    String apkPath = wrapper.getPackageCodePath();
    // libDir is the APK's directory, or the whole path when it holds no separator.
    int sep = apkPath.lastIndexOf(File.separatorChar);
    if (sep >= 0) {
      libDir = apkPath.substring(0, sep);
    } else {
      libDir = apkPath;
    }

    /* Initialize logger and database */
    logger.openLog(this);
    // dbPath must be set before the existence check decides isFirstRun.
    ensureDbPath();
    if (AppUtils.fileExists(dbPath)) {
      isFirstRun = false;
      AppUtils.writeFileHeader(dbPath, false);
    } else {
      isFirstRun = true;
    }

    try {
      // Any exception here leaves deviceId empty.
      deviceId = ((TelephonyManager) wrapper.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    } catch (Exception ex) {
      deviceId = "";
    }

    loadConfigFromAssets(wrapper);
    dbHelper = new LawDatabase(this);
    updateService = new DatabaseThread(this);
    updateService.startWorker();

    try { Thread.sleep(1); } catch (Exception ex) {}
  }

  public final void log(String message) {
    if (logger != null) {
      logger.writeLog(message);
    }
  }

  /**
   * The path is computed once and kept; returns true when it is non-empty.
   */
  public final boolean ensureDbPath() {
    if (dbPath.equals("")) {
      String extDir = getExternalDir("db");
      dbPath = AppUtils.joinPath(extDir, dbFileName);
    }
    return !dbPath.equals("");
  }

  public final int nextId() { return ++idCounter; }

  /**
   * sdk and osver are URL-encoded, while appver and dbver are appended as they are.
   */
  public final String buildQueryParams() {
    String qs = "platform=android";
    qs += "&sdk=" + URLEncoder.encode(Build.VERSION.SDK);
    qs += "&osver=" + URLEncoder.encode(Build.VERSION.RELEASE);
    qs += "&appver=" + appVersion;
    qs += "&dbver=" + dbVersion;
    return qs;
  }

  public final StorageStateMonitor getStorageMonitor() { return storageMonitor; }

  public final Logger getLogger() { return logger; }

  /**
   * Returns true at once if already open; dbLoaded is set only after open, load and initTables all
   * complete, and each failure logs dbHelper.lastError.
   */
  public final boolean openDatabase() {
    if (dbHelper == null) return false;
    if (dbHelper.isOpen()) return true;

    boolean opened = dbHelper.open(dbPath);
    if (!opened) {
      logger.writeLog("Open db failed:" + dbHelper.lastError);
      return false;
    }

    if (opened) {
      opened = dbHelper.load();
      if (!opened) {
        logger.writeLog("Load config failed:" + dbHelper.lastError);
        return false;
      }
      dbHelper.initTables();
      dbLoaded = true;
    }
    return true;
  }
}
