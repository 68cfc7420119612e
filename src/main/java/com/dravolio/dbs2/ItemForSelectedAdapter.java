package com.dravolio.dbs2;

/**
 * One row of a SelectedAdapter list: the shown title, an id or type code, and an optional string
 * value (a phone number when picking from contacts).
 */
public class ItemForSelectedAdapter {
	public String itemTitle;
	public long itemLongValue;
	public String itemStringValue = "";

	public ItemForSelectedAdapter(String title, long longValue) {
		itemTitle = title;
		itemLongValue = longValue;
	}

	public ItemForSelectedAdapter(String title, long longValue, String stringValue) {
		this(title, longValue);
		itemStringValue = stringValue;
	}

	@Override
	public String toString() {
		return itemTitle;
	}
}
