/*
 * Holds one category entry: display name, tag, icon id, thumbnail URL, a nested list of child
 * entries, and a bitmap cached once the thumbnail has been downloaded.
 */
package com.org.qustodian.model.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ExpandListItem {
	private ArrayList<ExpandListItem> Items;
	private String Name;
	private String Tag;
	private int icon=0;
	String sThumbnailUrl;
	/**
	 * Stays null until the adapter's download succeeds. A non-null value makes the adapter skip
	 * downloading.
	 */
	Bitmap image=null;

	public ArrayList<ExpandListItem> getItems() {
		return Items;
	}
	public void setItems(ArrayList<ExpandListItem> items) {
		 Items = items;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		 Name = name;
	}
	public String getTag() {
		return Tag;
	}
	public void setTag(String tag) {
		 Tag = tag;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		 this.icon = icon;
	}
	public Bitmap getImageBitmap() {
		return image;
	}
	public void setImageBitmap(Bitmap bm) {
		image = bm;
	}
	public String getThumbnailUrl() {
		return sThumbnailUrl;
	}
	public void setThumbnailUrl(String sThumbnailUrl) {
		this.sThumbnailUrl = sThumbnailUrl;
	}
}
