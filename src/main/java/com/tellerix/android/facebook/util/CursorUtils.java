package com.tellerix.android.facebook.util;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a utility container class to add functionality to Android Cursor to ease value extraction.
 */
public final class CursorUtils {

	/**
	 * This method extracts integer data from cursor. If the user doesn't know the type of data beforehand then he can
	 * check it by using the {@link Cursor#getType(int)} method before calling
	 * {@link #getIntColumn(Cursor, String, int)}.
	 * 
	 * @param c
	 *            Cursor to extract the data from.
	 * @param name
	 *            Column name to extract the data from.
	 * @param defaultValue
	 *            Value to return if the column doesn't exist.
	 * @return value of data, or defaultValue.
	 */
	public static int getIntColumn(Cursor c, String name, int defaultValue) {
		// getColumnIndex gives -1 only for an absent column; a present column holding null is
		// still read by getInt.
		int idx = c.getColumnIndex(name);
		return idx >= 0 ? c.getInt(idx) : defaultValue;
	}

	/**
	 * This method extracts long integer data from cursor. If the user doesn't know the type of data beforehand then he
	 * can check it by using the {@link Cursor#getType(int)} method before calling
	 * {@link #getLongColumn(Cursor, String, long)}.
	 * 
	 * @param c
	 *            Cursor to extract the data from.
	 * @param name
	 *            Column name to extract the data from.
	 * @param defaultValue
	 *            Value to return if the column doesn't exist.
	 * @return value of data, or defaultValue.
	 */
	public static long getLongColumn(Cursor c, String name, long defaultValue) {
		int idx = c.getColumnIndex(name);
		return idx >= 0 ? c.getLong(idx) : defaultValue;
	}

	/**
	 * This method extracts double data from cursor. If the user doesn't know the type of data beforehand then he can
	 * check it by using the {@link Cursor#getType(int)} method before calling
	 * {@link #getDoubleColumn(Cursor, String, double)}.
	 * 
	 * @param c
	 *            Cursor to extract the data from.
	 * @param name
	 *            Column name to extract the data from.
	 * @param defaultValue
	 *            Value to return if the column doesn't exist.
	 * @return value of data, or defaultValue.
	 */
	public static double getDoubleColumn(Cursor c, String name, double defaultValue) {
		int idx = c.getColumnIndex(name);
		return idx >= 0 ? c.getDouble(idx) : defaultValue;
	}

	/**
	 * This method extracts String data from cursor. If the user doesn't know the type of data beforehand then he can
	 * check it by using the {@link Cursor#getType(int)} method before calling
	 * {@link #getStringColumn(Cursor, String, String)}.
	 * 
	 * @param c
	 *            Cursor to extract the data from.
	 * @param name
	 *            Column name to extract the data from.
	 * @param defaultValue
	 *            Value to return if the column doesn't exist.
	 * @return value of data, or defaultValue.
	 */
	public static String getStringColumn(Cursor c, String name, String defaultValue) {
		int idx = c.getColumnIndex(name);
		// A present column holding null yields null here, not defaultValue.
		return idx >= 0 ? c.getString(idx) : defaultValue;
	}

	/**
	 * Simplified Cursor initializer. Returns null either if Cursor parameter value is null itself, or it is empty.
	 * 
	 * @param cursor
	 *            Cursor to check
	 * @return Given cursor, or null if the cursor is empty
	 */
	public static Cursor initialize(Cursor cursor) {
		if (cursor == null) {
			return null;
		}

		// An empty cursor is closed here, so a null result never leaves it open; otherwise it sits
		// on the first row.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}
	
	/**
	 * Extracts the values from {@link Cursor} object to {@link Map}. Method returns map with key
	 * values from {@code keyColumnName} column and values from columns mapped by {@code valueColumnNames}.
	 * If {@code cursor} doesn't have any rows it will return empty map object.
	 * @param cursor Cursor to read from. Cannot be null.
	 * @param keyColumnName Name of the column to be used as map keys. Must not be {@code null}.
	 * @param valueColumnNames Array of the columns to be used as map values. Must not be {@code null}.
	 * Each value is {@code String[]} that is mapped by {@code keyColumnName} attribute.
	 * @return Map with all the data from cursor. In case {@code cursor} doesn't contain any rows returns empty map object.
	 * @throws {@link IllegalArgumentException} if {@code cursor}, {@code keyColumnName} or, {@code valueColumnNames} are NULL, or if {@code cursor} doesn't contain specified {@code keyColumnName}
	 * or {@code valueColumnNames}.
	 */
	public static Map<Long, String[]> extractValuesToMap(Cursor cursor, String keyColumnName, String[] valueColumnNames) {

		if(cursor == null) {
			throw new IllegalArgumentException("'cursor' parameter is null");
		}

		// This comes before the argument checks, so an empty cursor returns an empty map even with
		// null column arguments.
		if(cursor.getCount() == 0) {
			return new HashMap<Long, String[]>();
		}
		
		if(keyColumnName == null) {
			throw new IllegalArgumentException("'keyColumnName' parameter is null");
		}
		
		if(valueColumnNames == null) {
			throw new IllegalArgumentException("'valueColumnNames' parameter is null");
		}
		
		final int keyColumnIndex = cursor.getColumnIndex(keyColumnName);
		// -1 is getColumnIndex's marker for a missing column.
		if(keyColumnIndex == -1) {
			throw new IllegalArgumentException("'cursor' doesn't contain a key column: '" + keyColumnName + "'");
		}
		
		int[] columnIdexes = new int[valueColumnNames.length];
		
		for(int i=0; i<valueColumnNames.length; i++) {
			final int colIndex = cursor.getColumnIndex(valueColumnNames[i]);
			if(colIndex == -1) {
				throw new IllegalArgumentException("'cursor' doesn't contain column: '" + valueColumnNames[i] + "'");
			}
			columnIdexes[i] = colIndex;
		}
		
		// Initial capacity is the row count.
		Map<Long, String[]> resultList = new HashMap<Long, String[]>(cursor.getCount()); 
		
		// Starts at the first row whatever the current position; afterwards the cursor is left
		// past the last row.
		if(cursor.moveToFirst()) {
			do {
				String[] data = new String[valueColumnNames.length];
				for(int i=0; i<valueColumnNames.length; i++) {
					String columnValue = cursor.getString(columnIdexes[i]);
					// Null and empty values both become "", so the arrays never hold null.
					if(TextUtils.isEmpty(columnValue)) {
						columnValue = "";
					}
					data[i] = columnValue;
				}
				
				// Duplicate keys overwrite, so the last row with a given key wins.
				resultList.put(cursor.getLong(keyColumnIndex), data);
			} while(cursor.moveToNext());
		} 
		
		return resultList;
	}

    /** Returns all the record the cursor is holding as a string.
     *
     * @param cursor the cursor to analyze
     * @return the string representing the cursor
     */
    public static String getCursorContentString(Cursor cursor){
        StringBuilder b = new StringBuilder();
        // Moves the cursor, which ends past the last row; an empty cursor yields an empty string.
        cursor.moveToFirst();
        int pos = 0;
        while(!cursor.isAfterLast()){
            b.append("Position: ");
            b.append(pos+"\n");
            for(int j=0;j<cursor.getColumnCount();j++){
                b.append("\t Column ");
                b.append(j);
                b.append(" Name: ");
                b.append(cursor.getColumnName(j));
                b.append(" Value: ");
                b.append(cursor.getString(j));
                b.append("\n");
            }
            pos++;
            cursor.moveToNext();
        }

        return b.toString();
    }
}
