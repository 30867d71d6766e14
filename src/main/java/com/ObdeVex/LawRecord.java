/*
 * Holds one law entry and turns it into ContentValues for storage. The id, title, author, xtype
 * and content go in as they are. The three time strings are first converted to integers with
 * AppUtils.parseDateToInt and stored under pubtime, acttime and endtime.
 */
package com.ObdeVex;

import android.content.ContentValues;

final class LawRecord {
	public int recordId;
	public String title;
	public String author;
	public String xtype;
	public String pubTime;
	public String actTime;
	public String endTime;
	public String content;
	
	public LawRecord(){
		recordId = 0;
		title = "";
		author = "";
		xtype = "";
		pubTime = "";
		actTime = "";
		endTime = "";
		content = "";
	}
	
	public final ContentValues toContentValues(){
		ContentValues record = new ContentValues();
		record.put("id", recordId);
		record.put("title", title);
		record.put("author", author);
		record.put("xtype", xtype);
		record.put("pubtime", AppUtils.parseDateToInt(pubTime));
		record.put("acttime", AppUtils.parseDateToInt(actTime));
		record.put("endtime", AppUtils.parseDateToInt(endTime));
		record.put("content", content);
		return record;
	}
}
