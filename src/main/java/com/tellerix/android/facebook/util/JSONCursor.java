/*
 * Presents a JSONArray of JSONObjects as a read-only Android Cursor in which each array element is
 * one row. Column names come from the keys of the first object and can be renamed through an alias
 * map. Each typed getter maps the column index to a name, maps that name back to the real JSON
 * key, and reads it from the object at the cursor's current position. Lookup failures are logged
 * or ignored, and the getter then returns a default value.
 */
package com.tellerix.android.facebook.util;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCursor extends AbstractCursor {

	private static final String TAG = JSONCursor.class.getSimpleName();
	
	/**
	 * May be null, in which case the cursor has no rows and no columns.
	 */
	private JSONArray jsonArray;
	private Object customData = null;
	private HashMap<String, String> columnAliases = null;
	/**
	 * Maps each alias back to its JSON key so that getters can look values up by the real key; if
	 * two keys share an alias, only one of them survives here.
	 */
	private HashMap<String, String> reverseColumnAliases = null;

	
	public JSONCursor(JSONArray array) {
		super();
		jsonArray = array;
		// Positions the cursor on row 0 so getters work without an explicit move; with an empty
		// array the move fails.
		this.moveToFirst();
	}
	
	/**
	 * Provide a different column names to be used in query results.
	 * 
	 * Normally query returns jsonArray column names.
	 * The key of {@link HashMap} is actual column name.
	 * The value of {@link HashMap} is desired column alias.
	 */
	public JSONCursor(JSONArray jsonArray, HashMap<String, String> columnAliases) {
		super();
		this.jsonArray = jsonArray;
		this.columnAliases = columnAliases;
		this.reverseColumnAliases = new HashMap<String, String>();
		
		// Inverts the alias map, e.g. {"uid" -> "id"} yields {"id" -> "uid"}.
		for (String columnName: columnAliases.keySet()) {
			reverseColumnAliases.put(columnAliases.get(columnName), columnName);
		}
		
		this.moveToFirst();
	}
	
	/**
	 * Opaque payload carried for callers; the cursor itself never reads it.
	 */
	public void setCustomData(Object data) {
		customData = data;
	}
	
	public Object getCustomData() {
		return customData;
	}

	@Override
	public String[] getColumnNames() {
		if (jsonArray != null) {
			try {
				// An empty array makes get(0) throw, so the cursor then reports no column names.
				JSONObject obj = (JSONObject) jsonArray.get(0);
				// Only the first row defines the columns, so a key that is missing from a later
				// row makes that row's getters fall back to their defaults.
				JSONArray names = obj.names();
				String[] result = new String[names.length()];
				for (int i=0; i < result.length; i++) {
					if (columnAliases != null && columnAliases.containsKey(names.getString(i))) {
						result[i] = columnAliases.get(names.getString(i)); 
					} else {
						result[i] = names.getString(i);
					}
				}
				return result;
			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return new String[0];
	}

	@Override
	public int getCount() {
		return jsonArray != null ? jsonArray.length() : 0;
	}

	public JSONObject getCurrentRow() throws JSONException {
		// Uses AbstractCursor's position; an index outside the array throws JSONException, which
		// every getter catches.
		return (JSONObject) jsonArray.get(getPosition());
	}

	@Override
	public String getColumnName(int columnIndex) {
		// The superclass indexes getColumnNames(), which returns aliases, so the alias is
		// translated back, e.g. index 0 -> "id" -> "uid".
		String name = super.getColumnName(columnIndex);
		
		if (reverseColumnAliases != null && reverseColumnAliases.containsKey(name)) {
			return reverseColumnAliases.get(name);
		} 
		return name;
	}
	
	
	@Override
	public double getDouble(int column) {
		// Returns 0 without logging when the key is missing or the value is not numeric.
		double result = 0;
		try {
			result = getCurrentRow().getDouble(getColumnName(column));
		} catch (JSONException e) {
		}
		
		return result;
	}

	@Override
	public float getFloat(int column) {
		float result = 0;
		try {
			result = (float) getCurrentRow().getDouble(getColumnName(column));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return result;
	}

	@Override
	public int getInt(int column) {
		int result = 0;
		
		try {
			result = getCurrentRow().getInt(getColumnName(column));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return result;
	}

	@Override
	public long getLong(int column) {
		long result = 0;
		
		try {
			result = getCurrentRow().getLong(getColumnName(column));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return result;
	}

	@Override
	public short getShort(int column) {
		short result = 0;
		
		try {
			// The narrowing cast wraps large values, e.g. 70000 becomes 4464.
			result = (short) getCurrentRow().getInt(getColumnName(column));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return result;
	}

	@Override
	public String getString(int column) {
		// A JSON null gives a Java null, while a lookup failure leaves the empty string.
		String result = "";
		
		try {
			String key = getColumnName(column);
			result = (getCurrentRow().isNull(key) ? null : getCurrentRow().getString(key));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return result;
	}

	@Override
	public boolean isNull(int column) {
		boolean result = false;
		
		try {
			// A missing key or a bad row counts as not null.
			result = getCurrentRow().isNull(getColumnName(column));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return result;
	}

	@Override
	public int getType(int column) {
		/**
		 * Cursor#FIELD_TYPE_NULL   field contains null.
		 * Cursor#FIELD_TYPE_INTEGER  the type of the field is integer.
		 * Cursor#FIELD_TYPE_FLOAT   the type of the field is float.
	 	 * Cursor#FIELD_TYPE_STRING  the type of the field is string.
		 */
		try {
			JSONObject row = getCurrentRow();
			// get throws for a missing key, so such columns end up reported as strings.
			Object data = row.get(getColumnName(column));
 
			if (data == null || data == JSONObject.NULL) {
				return Cursor.FIELD_TYPE_NULL;
			} else if (data instanceof Integer || 
					 data instanceof Long ||
					 data instanceof Short ||
					 data instanceof Byte) {
				return Cursor.FIELD_TYPE_INTEGER;
			} else if (data instanceof Double ||
					 data instanceof Float) {
				return Cursor.FIELD_TYPE_FLOAT;
			} else {
				// Booleans, strings and nested arrays or objects all fall into this branch.
				return Cursor.FIELD_TYPE_STRING;
			}
		} catch (JSONException e) {
			
		}
		
		return Cursor.FIELD_TYPE_STRING;
	}


}
