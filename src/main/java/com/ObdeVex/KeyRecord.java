/*
 * Holds one key row of five strings and turns it into ContentValues under the column names
 * keytype, keyname, keyvalue, param1 and param2. Every field starts as an empty string, so an
 * untouched record puts no nulls.
 */
package com.ObdeVex;

import android.content.ContentValues;

final class KeyRecord {
	public String keyType;
	public String keyName;
	public String keyValue;
	public String param1;
	public String param2;
	
	public KeyRecord(){
		keyType = "";
		keyName = "";
		keyValue = "";
		param1 = "";
		param2 = "";
	}
	
	public final ContentValues toContentValues(){
		ContentValues record = new ContentValues();
		record.put("keytype", keyType);
		record.put("keyname", keyName);
		record.put("keyvalue", keyValue);
		record.put("param1", param1);
		record.put("param2", param2);
		return record;
	}
}
