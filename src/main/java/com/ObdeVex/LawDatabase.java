/*
 * Wraps one SQLite database file that holds law tables and a LawConfig key/value table, and caches
 * the LawConfig rows in memory. The expected order is open, then load, which reads every LawConfig
 * row into configEntries, builds dbNames from the DbName rows and seeds default DbUpdate and
 * VerInfo rows. close drops the cache so that a later load reads it again. Settings are written
 * through saveConfig, which updates the cached row of the same type or inserts a new one, so the
 * table and the cache stay in step. Record methods read and write LawRecord rows by numeric id,
 * and query hands back open cursors that the caller must close.
 */
package com.ObdeVex;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public final class LawDatabase
{	
	/**
	* 法规数据表名称及其对应的短标记。
	*/
	private static String[] typeKeys = {"law_r","law_g","law_bz","law_bf","law_s","law_dr","law_dz","law_df","law_t","law_custom"};
	private static String[] typeShortKeys = {"r","g","bz","bf","s","dr","dz","df","t","#"};
	
	/**
	* 主菜单分类的标签，与typeKeys相关。
	*/
	private static String[] categoryLabels = {
		"\u56fd\u5bb6\u6cd5\u5f8b\u53ca\u4eba\u5927\u6587\u4ef6",//law_r
		"\u884c\u653f\u6cd5\u89c4\u53ca\u56fd\u52a1\u9662\u6587\u4ef6",//law_g
		"\u5404\u90e8\u59d4\u89c4\u7ae0",//law_bz
		"\u5404\u90e8\u59d4\u89c4\u8303\u6027\u6587\u4ef6",//law_bf
		"\u53f8\u6cd5\u89e3\u91ca\u53ca\u4e24\u9ad8\u6587\u4ef6",//law_s
		"\u5730\u65b9\u653f\u5e9c\u89c4\u7ae0",//law_dr
		"\u56fd\u5bb6\u6cd5\u5f8b\u53ca\u4eba\u5927\u6587\u4ef6",//law_dz
		"\u5730\u65b9\u653f\u5e9c\u89c4\u8303\u6027\u6587\u4ef6",//law_df
		"\u56fd\u9645\u6761\u7ea6",//law_t
		"\u6536\u85cf\u5939"//law_custom
	};
	
	/**
	 * Null until open succeeds and again after close. Most methods return false, null or -1 when
	 * it is null; the rest fail inside their catch blocks.
	 */
	private SQLiteDatabase database = null;
	/**
	* 数据库文件路径。
	*/
	private String dbPath = "";
	/**
	* 最近错误。
	*/
	protected String lastError = "";
	/**
	* 是否已经载入
	*/
	private boolean loaded = false;
	/**
	* 数据库数据表结构。维护的是LawConfig所有项。
	*/
	private ArrayList configEntries = new ArrayList();
	
	/**
	* 数据库数据表。维护的是数据库数据表项(表DbName)组成的链表。
	*/
	protected ArrayList dbNames = new ArrayList();
	
	/**
	* 是否有更新或下载任务正在写入数据库，由DbUpdateTask和ImportThread在运行期间设置。
	*/
	protected volatile boolean updating = false;
	
	/**
	* 所属软件框架。
	*/
	private ObdeVexManager context = null;
	
	/**
	* 构造函数。
	* @param ctx 所属软件框架。
	*/
	public LawDatabase(ObdeVexManager ctx)
	{
		// The framework supplies the log sink and, on the first load, the version values written
		// to VerInfo.
		context = ctx;
	}
	
	/**
	* 因可能出现错误，而安全的执行某SQL。
	* @param sql 待执行SQL，为非空字串。
	* @return 可能出错则返回null，成功结束则返回SQL返回的结果游标。
	*/
	private Cursor safeQuery(String sql,String[] args)
	{
		Cursor cursor=null;
		
		try
		{
			// Any exception, such as a null database or bad SQL, is logged together with the SQL
			// and becomes a null result, so every caller must check for null before using the
			// cursor.
			cursor=database.rawQuery(sql, args);
		}
		catch(Exception error)
		{
			context.log("Exception while excute sql:"+sql);
			AppUtils.logException(error,true);
		}
		
		return cursor;
	}
	
	/**
	* 将游标数据转化成LawRecord。
	* @param cursor 数据库查询获得的游标，非空且不越界。
	* @return 游标当前行转化出来的LawRecord对象，未出现的字段保持默认值。
	*/
	public static LawRecord readRecord(Cursor cursor)
	{
		LawRecord item = new LawRecord();
		String fieldName;
		int columnCount;
		int xk;
		// Columns are matched by lower-cased name, so SELECT * and a narrower column list both
		// work, and unknown columns are skipped. The pubtime, acttime and endtime columns are read
		// as integers and turned into text by AppUtils.formatDate.
		columnCount = cursor.getColumnCount();
		for (xk = 0; xk < columnCount; xk++)
		{
			fieldName = cursor.getColumnName(xk).toLowerCase();
			if (fieldName.equals("id"))
			{
				item.recordId=cursor.getInt(xk);
			}
			else if (fieldName.equals("title"))
			{
				item.title = AppUtils.normalizeSpaces(cursor.getString(xk));
			}
			else if (fieldName.equals("author"))
			{
				item.author = AppUtils.normalizeSpaces(cursor.getString(xk));
			}
			else if (fieldName.equals("xtype"))
			{
				item.xtype = AppUtils.normalizeSpaces(cursor.getString(xk));
			}
			else if (fieldName.equals("pubtime"))
			{
				item.pubTime = AppUtils.formatDate(cursor.getInt(xk));
			}
			else if (fieldName.equals("acttime"))
			{
				item.actTime = AppUtils.formatDate(cursor.getInt(xk));
			}
			else if (fieldName.equals("endtime"))
			{
				item.endTime = AppUtils.formatDate(cursor.getInt(xk));
			}
			else if (fieldName.equals("content"))
			{
				item.content = AppUtils.normalizeSpaces(cursor.getString(xk));
			}
		}

		return item;
	}
	
	/**
	* 向数据库数据表结构加入新表项，并记录到表LawConfig中，同时向维护的configEntries中加入新表项。
	* @param entry 表数据表结构项，非空并且keyType有效，维护时应为keyType不重复的表项。
	* @return 若加入失败则返回false，成功则返回true。
	*/
	private boolean insertConfig(KeyRecord entry)
	{
		// Writes are refused until load has filled configEntries, so the cache cannot drift from
		// the table. load seeds its defaults only after setting loaded, so those inserts pass this
		// check.
		if (!loaded)
			return false;
		if (database == null)
			return false;
		ContentValues values;
		try
		{
			values=entry.toContentValues();
			if(database.insert("LawConfig", null, values)<0)
				return false;
		}
		catch(Exception error)
		{
			AppUtils.logException(error,true);
			return false;
		}
		// The entry is cached only after insert returns a row id of zero or more;
		// SQLiteDatabase.insert returns -1 on failure.
		configEntries.add(entry);
		return true;
	}

	/**
	* 更新数据库数据表结构表LawConfig中的表项，并同时更新维护的configEntries。第一个参数不可置空。
	* @param updateEntry 准备更新的表项。
	* @param entry 更新成为的表项。
	* @return 若更新失败则返回false，成功则返回true。
	*/
	private boolean updateConfig(KeyRecord updateEntry, KeyRecord entry)
	{
		if (!loaded)
			return false;
		if (database == null)
			return false;
		int position = -1;
		int xk = 0;
		// The search compares references, not contents, so updateEntry must be the very object
		// held in configEntries, as findConfig returns it.
		while (xk < configEntries.size())
		{
			if (configEntries.get(xk) == updateEntry)
			{
				position = xk;
				break;
			}
			xk++;
		}
		if (position < 0)
			return false;
		// Rows are matched on the old type, name and value, so every LawConfig row that shares all
		// three is rewritten. Quotes are escaped before the values are embedded in the clause.
		String whereStr = "keytype='" + AppUtils.escapeQuotes(updateEntry.keyType) + "' AND keyname='" + AppUtils.escapeQuotes(updateEntry.keyName) + "' AND keyvalue='" + AppUtils.escapeQuotes(updateEntry.keyValue) + "'";
		ContentValues values=entry.toContentValues();
		try
		{
			// A result of zero rows changed counts as failure and leaves the cache untouched.
			if (database.update("LawConfig", values, whereStr, null)<=0)
				return false;
		}
		catch(Exception error)
		{
			AppUtils.logException(error, true);
			return false;
		}
		// The new object replaces the old one at the same index, so later lookups return entry.
		configEntries.set(position, entry);
		return true;
	}
	
	/**
	 * The single DbUpdate entry holds the reminder interval in keyValue and a time, as decimal
	 * text, in param1.
	 */
	private boolean saveDbUpdate(String sValue, long iParam1)
	{
		KeyRecord keyRec = new KeyRecord();
		keyRec.keyType = "DbUpdate";
		keyRec.keyName = "DbUpdate";
		keyRec.keyValue = sValue;
		keyRec.param1 =""+iParam1;
		return saveConfig("DbUpdate", null, keyRec);
	}
	
	/**
	 * Upserts one config entry. findConfig looks it up by type and, when keyName is non-null, also
	 * by name. A miss inserts keyRec and a hit rewrites the found row with keyRec. For example,
	 * saveFontSize(14) rewrites an existing FontInfo row whatever its name, or inserts a new one.
	 */
	private boolean saveConfig(String keyType, String keyName, KeyRecord keyRec)
	{
		KeyRecord localKeyRec = findConfig(keyType, keyName);
		if (localKeyRec == null)
		{
			return insertConfig(keyRec);
		}
		return updateConfig(localKeyRec, keyRec);
	}

	/**
	* 判断数据库中是否存在某对象。
	* @param objectType 对象类型，为非空字串，如table或index。
	* @param objectName 对象名称，为非空字串。
	* @return 若存在objectType类型并且名称为objectName的数据库对象，则返回true，否则返回false。
	*/
	private boolean hasObject(String objectType, String objectName)
	{
		boolean result;
		Cursor cursor;

		if (database == null)
			return false;
		result = false;
		cursor = null;
		try
		{
			// Type and name are compared lower-cased against sqlite_master, so the case of the
			// arguments does not matter. The count query yields exactly one row whenever it runs.
			cursor = query("select count(*) from sqlite_master where lower(type)='" + objectType.toLowerCase() + "' and lower(name)='" + objectName.toLowerCase() + "'");
			if ((cursor != null) && (cursor.moveToFirst()))
			{
				if (cursor.getInt(0) > 0)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		// The cursor is closed on every path, and a close failure is ignored because the answer is
		// already known.
		if (cursor != null)
		{
			try
			{
				cursor.close();
			}
			catch (Exception e)
			{

			}
		}
		return result;
	}

	
	/**
	* 在所给数据表中更新参数指定的记录数据项。
	* @param table 指定的数据表，为非空字符串。
	* @param itemRec 待更新的数据项，非空并且具有有效数据库项名称id。
	* @return 参数有误、发生异常均视为更新错误。若更新错误则返回非正数，成功则返回更新的项数。
	*/
	private int updateRecord(String table, LawRecord itemRec)
	{
		int num = 0;
		if (database == null)
			return 0;
		try
		{
			// Only the row with the record's id is targeted. update returns the number of rows
			// changed, so an id with no row yields 0.
			String sWhere = "id=" + itemRec.recordId;
			ContentValues values=itemRec.toContentValues();
			num = database.update(table, values, sWhere, null);
		}
		catch (Exception e)
		{
			AppUtils.logException(e, false);
			num = 0;
		}
		return num;
	}
	
	
	/**
	* 在数据库数据表结构链表中顺序查找符合条件的表项。
	* @param keyType 欲查找的表项类型，应为非空字串。
	* @param keyName 欲查找的表项名称，可置空。
	* @return 符合条件的表项，若不存在则返回null。
	*/
	private KeyRecord findConfig(String keyType, String keyName)
	{
		if (keyType == null)
			return null;
		int entryCount = configEntries.size();
		KeyRecord entry;
		for (int xk = 0; xk < entryCount; xk++)
		{
			entry = (KeyRecord) configEntries.get(xk);
			// Type and name are compared ignoring case. A null keyName matches the first entry of
			// that type, in load order followed by insertion order.
			if (!keyType.equalsIgnoreCase(entry.keyType))
				continue;
			if ((keyName == null) || keyName.equalsIgnoreCase(entry.keyName))
				return entry;
		}
		return null;
	}
	

	/**
	* 指定的数据库表中是否存在指定id的数据项。
	* @param table 数据表，非空字串。
	* @param itemId 欲查找的id，非负整数。
	* @return 若不存在该项则返回false，否则返回true。
	*/
	private boolean recordExists(String table, int itemId)
	{
		// A failed query reads as absent, so saveRecord then tries an insert.
		Cursor cursor = query("select id from " + table + " where id=" + itemId);
		boolean result = false;
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
				result = true;
			try
			{
				cursor.close();
			}
			catch (Exception error)
			{
				
			}
		}
		return result;
	}
	

	/**
	* 从指定表中删除符合条件的行数据。
	* @param table 待删除的表，为非空字串。
	* @param whereItems sql中的where条件字串，可为空，若为空则表示删除所有行。
	* @return 若删除了行则返回true，否则返回false。
	*/
	private boolean deleteRows(String table, String whereItems)
	{
		boolean result = false;
		try
		{
			// A null whereItems deletes every row. Exceptions, including a null database, are
			// swallowed and report false, and so does a delete that removes nothing.
			result = database.delete(table, whereItems, null)>0;
		}
		catch (Exception e)
		{

		}
		return result;
	}

	/**
	* 执行不返回结果且参数固定的数据库操作。
	* @param sql 待执行的sql命令，为非空字串。
	* @return 若不得执行则返回false，否则返回true。
	*/
	private boolean runSql(String sql)
	{
		boolean result = true;
		try
		{
			// execSQL returns nothing, so success means only that no exception was thrown.
			database.execSQL(sql);
		}
		catch (Exception error)
		{
			context.log(("Exception while excute sql:"+ sql));
			AppUtils.logException(error,true);
			result = false;
		}
		return result;
	}
	
	/**
	* 从数据表结构链表中获取DbDownload对应的表项。
	*/
	private KeyRecord findDownloadConfig()
	{
		return findConfig("DbDownload", null);
	}
	
	
	/**
	* 添加数据项到指定的数据库表中。
	* @param insertTable 欲添加到的数据库表，为非空字串。
	* @param itemRec 欲插入的数据项，应为非空。
	* @return 若出错，直接返回-1。插入成功则返回插入项的流水号。
	*/
	public final long insertRecord(String insertTable, LawRecord itemRec)
	{
		
		if (database == null)
			return -1;
		ContentValues values;
		try
		{
			values=itemRec.toContentValues();
			// The row id from insert is passed straight back, including -1 on a failed insert.
			// Exceptions from toContentValues or insert also give -1.
			return database.insert(insertTable,null, values);
		}
		catch(Exception error)
		{
			AppUtils.logException(error,true);
		}
		return -1;
	}
	
	/**
	* 根据流水ID从指定的表中提取对应的法规项。
	* @param strTable 指定的表名，为非空字串。
	* @param flowID 待取出信息的数据项流水ID，为正数。
	* @return 指定流水ID对应的法规项。
	*/
	public final LawRecord getRecord(String strTable, int flowID)
	{
		if (database == null)
			return null;
		Cursor cursor = query("select * from " + strTable + " where id = " + flowID);
		if (cursor == null)
			return null;
		LawRecord itemRec=null;
		try
		{
			// Only the first matching row is read. With no row the result stays null, the same as
			// after a query error.
			if (cursor.moveToFirst())
			{
				itemRec=readRecord(cursor);
			}
		}
		catch(Exception error)
		{
			AppUtils.logException(error,true);
		}try
		{
			cursor.close();
		}
		catch (Exception error)
		{
			
		}
		return itemRec;
	}
	
	
	
	/**
	* 过滤数据库名称列表。
	* @param fileNames 以","间隔的数据库名称列表，去除其中已经登记过的数据库。
	* @param newOnly 若为真，则同时去除不再提醒列表中的数据库。
	* @return 过滤后的数据库名称列表，若fileNames无法拆分则返回null。
	*/
	public final ArrayList filterDbNames(String fileNames, boolean newOnly)
	{
		ArrayList fileNameList = AppUtils.split(fileNames,",");
		if (fileNameList == null)
			return null;
		int itemCount = fileNameList.size();
		KeyRecord keyRec = findDownloadConfig();
		// Names not to remind of are kept in the DbDownload entry's param1, separated by commas.
		String dbNames = keyRec != null ? keyRec.param1 : null;
		ArrayList ignoredNames = null;
		if (newOnly)
			ignoredNames = AppUtils.split(dbNames,",");
		LawInfo info;
		String fName;
		boolean removed;
		int dbCount = getDbNameCount();
		// Walking from the end lets remove(xk) drop an element without shifting the entries still
		// to be visited. For example, fileNames "a,b,c" with a registered and c ignored yields [b]
		// when newOnly is true and [b, c] when it is false.
		for (int xk = itemCount-1; xk >=0; xk--)
		{
			
			fName = (String) fileNameList.get(xk);
			removed=false;
			for (int i = 0; i < dbCount; i++)
			{
				
				info= getDbEntry(i);
				if(info==null)continue;
				if(info.name.equalsIgnoreCase(fName))
				{
					
					fileNameList.remove(xk);
					removed=true;
					break;
				}
			}
			if (removed)
				continue;
			// The ignore list is only consulted when newOnly is set.
			if (!newOnly || (ignoredNames == null))
				continue;
			for (int j = 0; j < ignoredNames.size(); j++)
			{
				
				if (fName.equalsIgnoreCase((String) ignoredNames.get(j)))
				{
					fileNameList.remove(xk);
					break;
				}
			}
		}
		return fileNameList;
	}
	
	public final void close()
	{
		// Clearing loaded and configEntries makes the next load read LawConfig again, and that
		// load also rebuilds dbNames.
		loaded=false;
		configEntries.clear();
		lastError = "";
		try
		{
			if (database != null)database.close();
		}
		catch(Exception error)
		{
			lastError="Error when close db:"+dbPath+",error="+error;
			context.log(lastError);
			AppUtils.logException(error,true);
		}
		// database is set to null even when close threw, so isOpen reports false afterwards.
		database = null;
	}

	/**
	* 保存提醒更新的间隔天数。
	* @param days 间隔天数，-1表示不提醒。
	* @return 若保存错误则返回false，否则返回true。
	*/
	public final boolean saveRemindInterval(int days)
	{
		KeyRecord keyRec = null;
		keyRec = getUpdateInfo();
		// Replaces the interval in keyValue and keeps the stored time in param1; with no entry
		// yet, the time is 0.
		return saveDbUpdate(""+days, keyRec != null ? AppUtils.parseDecimal(keyRec.param1) : 0L);
	}
	

	/**
	* 保存更新到的记录变动时间。
	* @param updateTime 更新到的时间。
	* @return 若发生错误则返回false，否则返回true。
	*/
	public final boolean saveUpdateTime(long updateTime)
	{
		KeyRecord keyRec = null;
		keyRec = getUpdateInfo();
		// Replaces the time and keeps the stored interval. The fallback "7" matches the default
		// of getRemindInterval.
		return saveDbUpdate(keyRec != null ? keyRec.keyValue : "7", updateTime);
	}
	
	
	/**
	* 打开指定路径的数据库。
	* @return 操作过程中有无出现异常，无异常时返回true，否则返回false。
	*/
	public final boolean open(String dbPath)
	{
		try
		{
			// Any previous handle is closed first and close errors are ignored. The loaded flag
			// and the config cache are not reset here; close does that.
			if (database != null)
				database.close();
		}
		catch (Exception error)
		{
			
		}
		database=null;
		// The path is recorded before opening, so the failure message and later close errors can
		// name it.
		this.dbPath=dbPath;
		try
		{
			// Only OPEN_READWRITE is passed, without CREATE_IF_NECESSARY, so the file must already
			// exist.
			database= SQLiteDatabase.openDatabase(dbPath, null,SQLiteDatabase.OPEN_READWRITE);
		}
		catch(Exception error)
		{
			lastError="Error: Failed to open database:"+dbPath+",e="+error;
			context.log(lastError);
			AppUtils.logException(error,true);
			return false;
		}
		return true;
	}
	
	
	/**
	* 保存数据库名称及其描述到配置中。
	* @param fileName 不为空字串，且为合法的待保存的数据库名称。
	* @return 配置有误、发生异常均视为没有插入。没有插入行数据的返回false，成功则返回true。
	*/
	public final boolean saveDbName(String fileName, String desc)
	{
		LawInfo info=null;
		if(this.dbNames!=null)
		{
			int itemCount = dbNames.size();
			// Finds the cached LawInfo with the same name, ignoring case; info ends up null when
			// there is none.
			for (int xk = 0; xk < itemCount; xk++)
			{
				info = (LawInfo) dbNames.get(xk);
				if (info!=null && info.name.equalsIgnoreCase(fileName))
				{
					break;
				}
				info=null;
			}
		}
		
		KeyRecord keyRec = new KeyRecord();
		keyRec.keyType = "DbName";
		keyRec.keyName = fileName;
		keyRec.keyValue = desc;
		// param1 "0" is the order that load reads back with parseDecimal.
		keyRec.param1 = "0";
		boolean result=saveConfig("DbName", fileName, keyRec);
		// The in-memory list changes only after the LawConfig write succeeds. An existing entry
		// gets the new title; otherwise a new entry with order 0 is appended.
		if(result)
		{
			if(info==null)
			{
				if(this.dbNames==null)this.dbNames=new ArrayList();
				info=new LawInfo();
				info.name = fileName;
				info.title =desc;
				info.order = 0;
				dbNames.add(info);
			}
			else
			{
				info.title=desc;
			}
		}
		return result;
	}
	
	/**
	* 在数据表上建立索引。
	* @param indexName 索引名称，为非空字串。
	* @param tableName 待建立索引的表名，为非空字串。
	* @param columnName 待建立索引的列名，为非空字串。
	*/
	public final boolean createIndex(String indexName, String tableName, String columnName)
	{
		String sql;
		// An existing index returns true without running any SQL. The IF NOT EXISTS clause covers
		// the same case inside SQL.
		if (hasObject("index", indexName))
			return true;
		sql = "CREATE INDEX IF NOT EXISTS {index} on {table} ({col})";
		sql=sql.replace("{table}", tableName);
		sql=sql.replace("{index}", indexName);
		sql=sql.replace("{col}", columnName);
		return runSql(sql);
	}
	
	/**
	* 更新用户信息。
	* @param email 用户E-mail。
	* @param lawer 用户律师执照。
	* @param name 用户名称。
	* @param tel 用户电话。
	* @return 若执行错误则返回false，否则返回true。
	*/
	public final boolean saveUserInfo(String email, String lawer, String name, String tel)
	{
		KeyRecord keyRec = new KeyRecord();
		keyRec.keyType = "UserInfo";
		keyRec.keyName = email;
		keyRec.keyValue = lawer;
		keyRec.param1 = name;
		keyRec.param2 = tel;
		// The lookup uses a null name, so the one UserInfo row is replaced even when the email
		// changes.
		return saveConfig("UserInfo", null, keyRec);
	}
	
	/**
	* 判断是否有任务正在写入数据库。
	*/
	public final boolean isUpdating()
	{
		return updating;
	}
	
	/**
	* 判断数据库是否打开。
	*/
	public final boolean isOpen()
	{
		if(database==null)return false;
		try
		{
			return database.isOpen();
		}
		catch(Exception error)
		{
			return false;
		}
	}

	/**
	* 保存文字大小。
	* @param size 文字大小。
	* @return 若保存错误则返回false，否则返回true。
	*/
	public final boolean saveFontSize(int size)
	{
		KeyRecord keyRec=new KeyRecord();
		keyRec.keyType = "FontInfo";
		keyRec.keyName = "Default";
		keyRec.keyValue = ""+size;
		return saveConfig("FontInfo", null, keyRec);
	}
	
	
	/**
	* 判断某数据库中是否含有数据表。
	* @param table 数据表名称，为非空字串。
	* @return 若存在则返回true，否则返回false。
	*/
	public final boolean hasTable(String table)
	{
		return hasObject("table", table);
	}
	
	
	/**
	* 删除指定id的记录，若id<=0删除所有行。
	* @param table 数据表名称，非空字符串。
	* @param itemId 欲删除的数据项的id，若id<=0，表示删除所有的行，其他为指定id的行。
	* @return 若删除成功即有修改项数则返回true，否则返回false。
	*/
	public final boolean deleteById(String table, int itemId)
	{
		// For example, itemId 12 gives the clause id=12, while 0 or -3 give "1", which matches and
		// deletes every row.
		return deleteRows(table, itemId>0 ? "id=" + itemId : "1");
	}
	
	

	/**
	* 在指定表中保存记录数据。若存在相同id的记录则进行更新，若不存在相同id的记录则进行追加。
	* @param strTable 数据表名称，为非空字符串
	* @param itemRec 待保存的数据项。
	* @return 发生错误则返回false，否则返回true。若id有误则直接追加。
	*/
	public final boolean saveRecord(String strTable, LawRecord itemRec)
	{
		boolean bRet = false;
		// A record whose id already has a row is updated, and at least one row must change. Any
		// other id, including one whose lookup failed, is inserted and succeeds when insert
		// returns a row id of 0 or more.
		if (recordExists(strTable, itemRec.recordId))
		{
			if (updateRecord(strTable, itemRec) > 0)
			{
				bRet = true;
			}
		}
		else
		{
			if (insertRecord(strTable, itemRec) >= 0)
			{
				bRet = true;
			}
		}
		return bRet;
	}
	
	
	/**
	* 获得指定序号的数据库信息。
	* @param index 欲取数据库文件名称的索引。
	* @return 指定序号对应的数据库信息，如果index越界则返回null。
	*/
	public final LawInfo getDbEntry(int index)
	{
		if (index < 0 || index >= dbNames.size())
			return null;
		return (LawInfo)dbNames.get(index);
	}
	
	
	/**
	* 初始化各数据表。若数据表不存在则创建，若创建失败则返回false。
	* @return 数据表存在、创建成功、创建失败分别返回true、true、false。
	*/
	public final boolean initTables()
	{
		if (database == null)
			return false;
		// law_custom is created only when it is missing. The indexes on id and pubtime are then
		// ensured, and the first failure stops the sequence with false.
		if ((!hasTable("law_custom")) && (!createTable("law_custom")))
			return false;
		if (!createIndex("law_custom_index_id", "law_custom", "id"))
			return false;
		return createIndex("law_custom_index_pubtime", "law_custom", "pubtime");
	}
	
	
	/**
	* 在当前数据库中创建表。
	* @param table 数据表名称，为非空字串。
	* @return 发生异常则返回false。若存在该数据表则返回true，若不存在则创建后返回true。
	*/
	public final boolean createTable(String table)
	{
		// The column names match those readRecord recognises, so rows from this table map fully
		// onto LawRecord.
		String sql = "create table {table}(id NUMERIC,title VARCHAR,author VARCHAR,xtype VARCHAR,pubtime DATETIME,acttime DATETIME,endtime DATETIME,content VARCHAR)";
		if (hasTable(table))
			return true;
		return runSql(sql.replace("{table}", table));
	}
	
	
	/**
	* 从数据库LawConfig表中获取所有配置信息。
	*/
	public final boolean load()
	{
		int iKeyName;
		int iKeyValue;
		int iParam1;
		int iParam2;
		int iKeyType;
		KeyRecord entry;
		LawInfo dbEntry;
		if (loaded)
			return true;
		if (database == null)
			return false;
		configEntries.clear();
		dbNames.clear();
		String sql = "select * from LawConfig";
		Cursor cursor = query(sql);
		if (cursor == null)
			return false;
		String columnName;
		try
		{
			// Column positions are resolved by name first, so the column order of LawConfig does
			// not matter.
			cursor.moveToFirst();
			int columnCount = cursor.getColumnCount();
			iParam2 = iParam1 = iKeyValue = iKeyName = iKeyType = -1;
			int iColumnIndex = 0;
			while (iColumnIndex < columnCount)
			{
				columnName = cursor.getColumnName(iColumnIndex);
				if (columnName.equalsIgnoreCase("keytype"))
				{
					iKeyType = iColumnIndex;
				}
				else if (columnName.equalsIgnoreCase("keyname"))
				{
					iKeyName = iColumnIndex;
				}
				else if (columnName.equalsIgnoreCase("keyvalue"))
				{
					iKeyValue = iColumnIndex;
				}
				else if (columnName.equalsIgnoreCase("param1"))
				{
					iParam1 = iColumnIndex;
				}
				else if (columnName.equalsIgnoreCase("param2"))
				{
					iParam2 = iColumnIndex;
				}
				iColumnIndex++;
			}
			// Every row is copied into configEntries. On an empty table moveToFirst fails and
			// isAfterLast is already true, so nothing is added.
			while (!cursor.isAfterLast())
			{
				entry = new KeyRecord();
				entry.keyType = cursor.getString(iKeyType);
				entry.keyName = cursor.getString(iKeyName);
				entry.keyValue = cursor.getString(iKeyValue);
				entry.param1 = cursor.getString(iParam1);
				entry.param2 = cursor.getString(iParam2);
				configEntries.add(entry);
				cursor.moveToNext();
			}
			// loaded is set only when every row was read. Any exception leaves it false, and the
			// method returns false after closing the cursor.
			loaded = true;
		}
		catch(Exception error)
		{
			context.log("Exception while excute sql:"+sql);
			AppUtils.logException(error,true);
		}
		try
		{
			cursor.close();
		}
		catch(Exception error)
		{
			AppUtils.logException(error,true);
		}
		if (!loaded)
			return false;
		// Each DbName row except law_custom becomes a LawInfo whose order comes from param1. The
		// loop reuses iKeyType as its counter.
		for (iKeyType = 0; iKeyType < configEntries.size(); iKeyType++)
		{
			entry = (KeyRecord) configEntries.get(iKeyType);
			if (!entry.keyType.equalsIgnoreCase("DbName") || entry.keyName.equalsIgnoreCase("law_custom"))
				continue;
			dbEntry = new LawInfo();
			dbEntry.name = entry.keyName;
			dbEntry.title = entry.keyValue;
			dbEntry.order = AppUtils.parseDecimal(entry.param1);
			dbNames.add(dbEntry);
		}
		// The first load seeds DbUpdate with interval "7" and time 0, the same defaults the
		// getters use.
		if (getUpdateInfo() == null)
		{
			saveDbUpdate("7", 0L);
		}
		// The VerInfo row is written only when absent, with the framework's app version as its
		// name and the database version as its value. Later loads do not refresh it.
		if (findConfig("VerInfo", null) == null)
		{
			String appName=context.appVersion;
			int dbVersion=context.dbVersion;
			KeyRecord keyRec = new KeyRecord();
			keyRec.keyType = "VerInfo";
			keyRec.keyName = appName;
			keyRec.keyValue = ""+dbVersion;
			saveConfig("VerInfo", null, keyRec);
		}
		return true;
	}
	
	
	/**
	* 执行不返回结果且参数固定的数据库操作。
	* @param sql 待执行的sql命令，为非空字串。
	* @return 若不得执行则返回false，否则返回true。
	*/
	public final boolean execSql(String sql)
	{
		return runSql(sql);
	}
	
	/**
	* 根据给定的sql获取Cursor参数。
	* @param sql 待执行的sql语句。
	* @return 当出现异常或不能执行时返回null，否则返回Cursor类型的结果集。
	*/
	public final Cursor query(String sql)
	{
		// An empty argument array is passed, so sql must not contain ? placeholders.
		return safeQuery(sql,new String[0]);
	}
	

	/**
	* 返回用户信息。
	*/
	public final KeyRecord getUserInfo()
	{
		return findConfig("UserInfo", null);
	}
	
	
	/**
	 * 获取已保存的最后更新时间的记录。
	 * @return  当不存在时间记录时返回null。
	 */
	public final KeyRecord getUpdateInfo()
	{
		return findConfig("DbUpdate", null);
	}
	
	

	/**
	* 保存不再提醒的数据库名称列表。
	* @param names 用","分隔的数据库名称列表。
	* @return 若保存错误则返回false，否则返回true。
	*/
	public final boolean saveIgnoredNames(String names)
	{
		KeyRecord keyRec = new KeyRecord();
		KeyRecord localKeyRec = findDownloadConfig();
		keyRec.keyType = "DbDownload";
		keyRec.keyName = "DbDownload";
		// The existing keyValue is kept. The fallback "1" matches the default of
		// getNewLawCheckFlag.
		if (localKeyRec != null)
		{
			keyRec.keyValue = localKeyRec.keyValue;
		}else
		{
			keyRec.keyValue = "1";
		}
		keyRec.param1 = names;
		return saveConfig("DbDownload", "DbDownload", keyRec);
	}
	
	
	/**
	* 获得提醒更新的间隔天数。默认为7。
	* @return 若保存时设置过，则返回设置的值，否则返回默认值。
	*/
	public final int getRemindInterval()
	{
		KeyRecord keyRec = getUpdateInfo();
		// The stored text is returned as parsed, so a saved -1 comes back as -1.
		return keyRec != null ? AppUtils.parseDecimal(keyRec.keyValue) : 7;
	}
	
	
	/**
	* 保存服务器信息。
	* @param serverInfo 服务器地址。
	* @return 若保存错误则返回false，否则返回true。
	*/
	public final boolean saveServer(String serverInfo)
	{	
		KeyRecord keyRec = new KeyRecord();
		keyRec.keyType = "ServerInfo";
		// The host is stored in keyName and keyValue is left unset; getServerHost reads the host
		// back from keyName.
		keyRec.keyName = serverInfo;
		return saveConfig("ServerInfo", null, keyRec);
	}
	
	
	
	/**
	* 获得新法规检查标志，为1时启动后检查网站上的新法规。默认为1。
	* @return 若保存时设置过，则返回设置的值，否则返回默认值。
	*/
	public final int getNewLawCheckFlag()
	{
		KeyRecord keyRec = findDownloadConfig();
		return keyRec != null ? AppUtils.parseDecimal(keyRec.keyValue) : 1;
	}
	
	
	/**
	* 保存数据库使用的制表日期。
	* @param dateStr 日期字符串。
	* @return 发生数据库错误则返回false。
	*/
	public final boolean saveDate(String dateStr)
	{
		KeyRecord keyRec = new KeyRecord();
		keyRec.keyType = "DateInfo";
		// The date is kept in keyName, which getDate returns.
		keyRec.keyName = dateStr;
		return saveConfig("DateInfo", null, keyRec);
	}
	
	
	/**
	* 返回文字大小。
	* @return 返回文字大小，未设定则返回0。
	*/
	public final int getFontSize()
	{
		KeyRecord keyRec = findConfig("FontInfo", null);
		
		return keyRec == null ? 0 : AppUtils.parseDecimal(keyRec.keyValue);
	}
	
	
	/**
	* 保存完成标记。
	* @param flag 完成标记。
	* @return 若保存错误则返回false，否则返回true。
	*/
	public final boolean saveDoneFlag(String flag)
	{
		KeyRecord keyRec = new KeyRecord();
		keyRec.keyType = "DoneFlag";
		keyRec.keyName = "DoneFlag";
		keyRec.keyValue = flag;
		return saveConfig("DoneFlag", "DoneFlag", keyRec);
	}
	
	
	/**
	* 返回保存的服务器信息。如果服务器信息为空或不是两个已知服务器之一，则缺省为默认服务器。
	* @return 服务器地址。
	*/
	public final String getServerHost()
	{
		KeyRecord keyRec = findConfig("ServerInfo", null);
		if (keyRec == null)
			return "www.statutes.example";
		String serverStr = keyRec.keyName;
		if (serverStr == null)
			return "www.statutes.example";
		// Only the two accepted hosts are returned as stored, compared ignoring case. Anything
		// else falls back to the default host.
		if ((!serverStr.equalsIgnoreCase("www.statutes.example"))
			&& (!serverStr.equalsIgnoreCase("www.statutes-cn.example")))
		{
			return "www.statutes.example";
		}
		return serverStr;
	}
	
	
	/**
	* 删除指定数据表中的所有行。
	* @param table 数据表名称，为非空字串。
	* @return 若删除了行则返回true，否则返回false。
	*/
	public final boolean clearTable(String table)
	{
		return deleteById(table, 0);
	}
	

	/**
	* 取得数据表最大id，若出现错误则返回-1。
	* @param table 表名，为非空字串。
	* @return 大于等于0的整数，或-1。
	*/
	public final int getMaxId(String table)
	{
		// maxVal starts at 0 and only grows, so the result is never below 0 unless the query
		// itself fails, which returns -1. An exception while reading is swallowed and the maximum
		// found so far is kept.
		int maxVal = 0;
		Cursor cursor = query("" + "select max(id) from " + table);
		if (cursor == null)
			return -1;
		try
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				int itemVal = cursor.getInt(0);
				if (itemVal > maxVal)
				{
					maxVal = itemVal;
				}
				cursor.moveToNext();
			}
		}
		catch (Exception e)
		{

		}
		try
		{
			cursor.close();
		}
		catch (Exception error)
		{
			
		}
		return maxVal;
	}
	
	
	/**
	* 返回数据库使用的制表日期。
	* @return 制表日期，不存在则返回空字符串。
	*/
	public final String getDate()
	{
		KeyRecord keyRec = findConfig("DateInfo", null);
		
		return keyRec == null ? "" : keyRec.keyName;
	}
	
	/**
	* 返回完成标记。
	* @return 返回完成标记，不存在则返回空字符串。
	*/
	public final String getDoneFlag()
	{
		KeyRecord keyRec = findConfig("DoneFlag", null);
		
		return keyRec == null ? "" : keyRec.keyValue;
	}
	
	
	/**
	* 辅助函数，返回系统数据库总数信息。
	* @return dbNames存在则返回包含的元素项数，否则返回0。
	*/
	public final int getDbNameCount()
	{
		if (dbNames != null)
			return dbNames.size();
		return 0;
	}
	
	
	/**
	* 辅助函数，返回系统数据库列表信息。
	* @return dbNames为","分隔数据库文件名称列表，若dbNames存在则非空字串，否则返回空字串。
	*/
	public final String joinDbNames()
	{
		String str;
		
		int itemCount = getDbNameCount();
		LawInfo entry;
		str = "";
		// Names are joined in list order with commas and no spaces: a and b give "a,b", and an
		// empty list gives "".
		for (int xk = 0; xk < itemCount; xk++)
		{
			entry = (LawInfo) dbNames.get(xk);
			if (xk > 0)
				str += ",";
			str += entry.name;
		}
		return str;
	}
}
