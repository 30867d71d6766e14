/*
 * Shows download choices, each a HashMap row, as a title line, an info line and a checkbox. Each
 * row's "enable" string is parsed as a decimal number and decides whether its checkbox can be
 * used. The constructor seeds enabledMap with that flag for each position, and getView reads the
 * checked state from enabledMap for enabled rows.
 */
package com.ObdeVex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DownloadListAdapter extends SimpleAdapter
{
	/**
	 * Keyed by Integer position, it holds the checked state shown for rows whose enable value is
	 * non-zero.
	 */
	Map enabledMap = new HashMap();
	private LawDownloadActivity activity=null;
	private LayoutInflater inflater;
	ArrayList items;

	public DownloadListAdapter(LawDownloadActivity act, Context context, ArrayList items, String[] from, int[] to)
	{
		super(context, items, R.layout.downlist, from, to);
		activity=act;
		inflater=LayoutInflater.from(context);
		this.items = items;
		int itemCount = this.items.size();
		for (int index = 0; index < itemCount; index++)
		{
			if (AppUtils.parseDecimal((String) ((HashMap)this.items.get(index)).get("enable"))!=0)
			{
				this.enabledMap.put(index, Boolean.valueOf(true));
			}
			else
			{
				this.enabledMap.put(index, Boolean.valueOf(false));
			}
		}
	}

	@Override
	public final int getCount()
	{
		return items.size();
	}

	@Override
	public final Object getItem(int position)
	{
		// The position itself is returned, not the row map, so callers read row data from items.
		return position;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View layout;
		// Recycled row views are reused, and every widget is set again below so no state carries
		// over from the previous row.
		if (convertView == null)
		{
			layout = inflater.inflate(R.layout.downlist,null);
		}
		else
		{
			layout = convertView;
		}
		((TextView) layout.findViewById(R.id.title)).setText((String) ((HashMap) items.get(position)).get(LawDownloadActivity.listKeys[0]));
		((TextView) layout.findViewById(R.id.info)).setText((String) ((HashMap) items.get(position)).get(LawDownloadActivity.listKeys[1]));
		CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
		
		int keyType = 0; 
		keyType = AppUtils.parseDecimal((String) ((HashMap)items.get(position)).get("enable"));
		// A disabled row always shows unchecked and cannot be toggled, whatever enabledMap holds
		// for it.
		if (keyType != 0)
		{
			checkbox.setChecked(((Boolean)enabledMap.get(position)).booleanValue());
			checkbox.setEnabled(true);
		}
		else
		{
			checkbox.setChecked(false);
			checkbox.setEnabled(false);
		}
		return layout;
	}
}
