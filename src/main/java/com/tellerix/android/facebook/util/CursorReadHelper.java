/*
 * Caches each column's index by name once, at construction, so later reads by name skip the index
 * lookup. Values come from the row the cursor currently points at, so callers must position the
 * cursor first. A name the cursor lacks returns the given default, or null for getString without a
 * default and for blobs.
 */
package com.tellerix.android.facebook.util;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class CursorReadHelper {
	private Cursor mCursor;
	// map of column names and it's indexes
	private Map<String, Integer> mColumnIndexes = new HashMap<String, Integer>();
	
	public CursorReadHelper(Cursor c){
		mCursor = c;
		
		// map column indexes
		String[] colNames = mCursor.getColumnNames();
		for(String name : colNames){
			try {
				// Names come from the cursor itself, so the catch only guards the lookup; a
				// skipped name then reads as absent.
				mColumnIndexes.put(name, mCursor.getColumnIndexOrThrow(name));
			} 
			catch (IllegalArgumentException iae) {
				// do nothing here
			}
		}		
	}
	
	public long getLong(String colName, long defaultVal){
		if(mColumnIndexes.containsKey(colName))
			return mCursor.getLong(mColumnIndexes.get(colName));
		else
			return defaultVal;
	}
	
	public String getString(String colName, String defaultVal) {
		if(mColumnIndexes.containsKey(colName))
			return mCursor.getString(mColumnIndexes.get(colName));
		else 
			return defaultVal;
	}
	
	public String getString(String colName) {
		return getString(colName, null);
	}

	public int getInt(String colName, int defaultVal) {
		if(mColumnIndexes.containsKey(colName)) 
			return mCursor.getInt(mColumnIndexes.get(colName));
		else 
			return defaultVal;
	}
	
	public byte[] getBlob(String colName) {
		return !mColumnIndexes.containsKey(colName) ? null : mCursor.getBlob(mColumnIndexes.get(colName));
	}

	public Cursor getCursor() {
		return mCursor;
	}
}
