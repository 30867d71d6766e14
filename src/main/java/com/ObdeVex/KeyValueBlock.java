/*
 * One named group of string pairs rendered as INI-style text: a "[section]" header, then key=value
 * lines joined by CRLF.
 */
package com.ObdeVex;

import android.os.Bundle;

// 键值组
final class KeyValueBlock
{
	// 组名称
	public String getSection()
	{
		return section;
	}
	public void setSection(String s)
	{
		section = s;
		// Null becomes "" so toString can test the length.
		if(section == null)
			section = "";
	}
	private String section = "";
	
	// 键值对
	private Bundle values = new Bundle();
	
	public KeyValueBlock()
	{
	}

	public void putValue(String key, String value)
	{
		values.putString(key, value);
	}
	
	/**
	 * Returns 0 when the key is missing or its value is not a decimal integer.
	 */
	public int getIntValue(String key)
	{
		String s;
		int x = 0;
		
		s = values.getString(key);
		if(s == null)
			return x;
		
		try
		{
			x = Integer.valueOf(s, 10);
		}
		catch(Exception exc)
		{
		}
		
		return x;
	}
	
	// 以";序号"为键保存不带键名的行
	public void appendValue(String value)
	{
		// The counter gives each unnamed line its own key, ";0", ";1" and so on.
		putValue(";" + (count++), value);
	}

	// 键计数器
	private int count = 0;
	public String toString()
	{
		StringBuilder text = new StringBuilder(); 
		boolean crlf;
		String value;
		
		if(section != null && section.length() > 0)
		{
			text.append("[");
			text.append(section);
			text.append("]");
		}
		crlf = text.length() > 0;
		for(String key : values.keySet())
		{
			if(key == null)
				continue;
			if(crlf)
				text.append("\r\n");
			else
				crlf = true;
			value = values.getString(key);
			if(value == null)
				value = "";
			// Keys starting with ";" print as ";" plus the value, so appended lines lose their
			// counter.
			if(key.indexOf(";") == 0)
				text.append(";");
			else
			{
				text.append(key);
				text.append("=");
			}
			text.append(value);
		}
		
		return text.toString();
	}
}
