/*
 * Keeps one process-wide cache of named byte arrays, plus a separate map of integer types keyed by
 * the same names. Callers store data and type under a name with separate calls. deleteContent
 * walks the type map and drops both entries for each name whose type is 1. It leaves other names,
 * and data that has no type entry, in place.
 */
package com.org.qustodian.model.utils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton pattern
 */
public class MultimediaResourceManager {
	private static MultimediaResourceManager instance=null;
	
	public static MultimediaResourceManager getInstance(){
		if (instance==null)
			instance=new MultimediaResourceManager();
		return instance;
	}
	private MultimediaResourceManager(){}
	
	private Hashtable<String, byte[]> bitmapDataTable = new Hashtable<String, byte[]>();
	private Hashtable<String, Integer> bitmapTypeTable = new Hashtable<String, Integer>();
	
	public byte[] getFromDataTable(String name){
		if(name ==null){
			return null;
		}
		return bitmapDataTable.get(name);
	}
	
	public Integer getFromTypeTable(String name){
		if(name ==null){
			return null;
		}
		return bitmapTypeTable.get(name);
	}
	
	/**
	 * A null name or null data is silently ignored, because Hashtable rejects null keys and
	 * values.
	 */
	public void putInDataTable(String name, byte[] data){
		if(name != null && data != null){
			bitmapDataTable.put(name, data);
		}
		return;
	}
	
	public void putInTypeTable(String name, Integer data){
		if(name != null && data != null){
			bitmapTypeTable.put(name, data);
		}
		return;
	}
	
	public void deleteContent() {
		Enumeration<String> list = bitmapTypeTable.keys();
		String current;
		while (list.hasMoreElements()) {
			current = list.nextElement();
			// only entries of type 1 are removed
			if (bitmapTypeTable.get(current).intValue() == 1) {
				bitmapTypeTable.remove(current);
				bitmapDataTable.remove(current);
			}
		}
	}
}
