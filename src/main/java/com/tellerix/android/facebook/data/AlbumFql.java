package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.util.Log;

import com.tellerix.android.facebook.util.JSONCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides synchronization services for facebook albums. The idea is 
 * to keep album-like structure for user in the same fashion as Facebook does
 *
 */
class AlbumFql {

	/**
	 * Logging tag
	 */
	static final String TAG = "Inq_FacebookWebService";
	
	/**
	 * Build fql to get the album details for the specified user
	 */
	protected String getAlbumsFQL(long userId) {
		// userId is a long, so concatenating it adds only digits to the query; albums come
		// newest-modified first.
		String fql = "SELECT aid, name, size, cover_pid, modified, owner"
				+ " FROM album" + " WHERE owner = '" + userId + "'"
				+ " ORDER BY modified DESC";
		return fql;
	}
	
	/**
	 * Build the fql to get first thumbnail in the album for the specified user
	 */
	protected String getPhotoFQL(long userId, String pidList) {
		// pidList must already be quoted, as built by prepareListForSqlIn.
		return "SELECT aid, src_small FROM photo WHERE owner = '" + userId + "' AND pid IN (" + pidList + ")";
	}

	/**
	 * Collect and return the albums for the specified user. This
	 * makes two requests: first to get the album id's and then to
	 * get the thumbnails for those albums.
	 */
	public JSONCursor getAlbums(long userId) {
		// Two requests: albums first, then cover photos by cover_pid; the album JSON then gets
		// cover_url keyed by aid.
		Log.i(TAG, "Syncing albums for user: ["+userId+"]");
		JSONCursor ret = null;
		try {
			String actualFQL = getAlbumsFQL(userId);
			Log.d(TAG, "Executing album fql: ["+actualFQL+"]");
			JSONArray albumResponseObj = FacebookWebAPI.performFQLRequest(actualFQL);
			Log.d(TAG, "Album fql got response: ["+albumResponseObj+"]");
			// A null, error-shaped or empty response ends the sync with null, not an empty cursor.
			if (albumResponseObj == null) {
				return null;
			}
			String resObjStr = albumResponseObj.toString();
			if (!isResponseOkey(resObjStr)) {
				Log.d(TAG, "Album fql response deemed not Okey");
				return null;
			}
			int len = albumResponseObj.length();
			Log.d(TAG, "Album length is: [" + len + "]");
			if (len == 0) {
				return null;
			}
			// Sized for every element; slots beyond the parsed albums stay null.
			ContentValues[] albumValues = new ContentValues[len];
			ArrayList<String> albumPhotoList = new ArrayList<String>(len);
			processAlbumResponse(albumResponseObj, albumValues, albumPhotoList, userId);
			// With no usable cover pids the list is empty, prepareListForSqlIn throws, and the
			// catch below returns null.
			String pidList = prepareListForSqlIn(albumPhotoList);
			Log.d(TAG, "Got albums. Getting cover urls; pidList is: [" + pidList + "]");
			String actualPhotoFQL = getPhotoFQL(userId, pidList);
			Log.d(TAG, "Executing photo fql: ["+actualPhotoFQL+"]");
			JSONArray photoResponseObj = FacebookWebAPI.performFQLRequest(actualPhotoFQL);
			Log.d(TAG, "Photo fql got response: ["+photoResponseObj+"]");
			if (photoResponseObj == null) {
				return null;
			}
			resObjStr = photoResponseObj.toString();
			if (!isResponseOkey(resObjStr)) {
				Log.d(TAG, "Photo fql response deemed not Okey");
				return null;
			}
			len = photoResponseObj.length();
			Log.d(TAG, "Photo length is: [" + len + "]");
			if (len == 0) {
				Log.d(TAG, "No cover photos found; albums are kept without cover urls");
			}
			Map<String, String> photoMap = processPhotoResponse(photoResponseObj);
			updatePhotoUrls(albumValues, photoMap);
			
			// Patches the raw JSON that backs the returned cursor; with org.json, putting a null
			// url removes cover_url for albums with no matching photo.
			for (int i = albumResponseObj.length() - 1; i >= 0; i--) {
				JSONObject oneRes = albumResponseObj.optJSONObject(i);
				if (oneRes != null) {
					// A missing aid throws here and the whole sync returns null.
					String aid = oneRes.getString("aid");
					String url = photoMap.get(aid);
					try {
						oneRes.put("cover_url", url);
					} catch (JSONException je) {
						Log.e(TAG, je.getMessage(), je);
					}
				}
			}

			HashMap<String, String> mvMap = new HashMap<String, String>(1);			
			ret = new JSONCursorWithExtras(userId, albumResponseObj, mvMap);					
			Log.i(TAG, "Done syncing albums");
		} catch (Throwable e) {
			Log.e(TAG, "Could not sync albums", e);
		}
		return ret;
	}

	/**
	 * Updates the album thumbnail url
	 */
	protected void updatePhotoUrls(ContentValues[] values,
			Map<String, String> photoMap) {
		for (ContentValues cv : values) {
			if (cv == null) {
				// slot left empty by an album element that failed to parse
				continue;
			}
			// Looked up as Object; it matches the String map keys because processAlbumResponse
			// stores aid as a String.
			Object aid = cv.get("aid");
			String url = photoMap.get(aid);
			Log.d(TAG, "Updating aid: [" + aid + "] with photo url: [" + url
					+ "]");
			cv.put("cover_url", url);
		}
	}

	/**
	 * Prepares a string like 'str1', 'str2'... for use in sql "IN" statement
	 */
	protected String prepareListForSqlIn(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		// Example: [a, b'c] gives 'a', 'b''c'. An empty list makes sz -1 and get(-1) throws.
		int sz = list.size() - 1;
		for (int i = 0; i < sz; i++) {
			String str = list.get(i);
			sb.append(quoteLiteral(str)).append(", ");
		}
		sb.append(quoteLiteral(list.get(sz)));
		return sb.toString();
	}

	/**
	 * Iterates through the photo response and maps each album id to the
	 * url of its thumbnail, so that the relationship can be formed between
	 * album and photo
	 */
	protected Map<String, String> processPhotoResponse(JSONArray photoResponseObj)
			throws JSONException {
		int len = photoResponseObj.length();
		HashMap<String, String> ret = new HashMap<String, String>(len);
		for (int i = 0; i < len; i++) {
			JSONObject resObj = photoResponseObj.getJSONObject(i);
			String aid = resObj.getString("aid");
			String src_small = resObj.getString("src_small");
			Log.d(TAG, "Got album thumb url -> aid: [" + aid + "], src_small: ["
					+ src_small + "]");
			// A later photo with the same aid overwrites an earlier one.
			ret.put(aid, src_small);
		}
		return ret;
	}

	/**
	 * Patches original json from facebook to contain url that corresponds to the
	 * thumbnail photo of that album, instead of the photo id as per FB semantics
	 * 
	 * @param albumResponseObj
	 * @param photoMap
	 * @throws JSONException
	 */
	protected void patchAlbumJson(JSONArray albumResponseObj,
			Map<String, String> photoMap) throws JSONException {
		for (int i = 0; i < albumResponseObj.length(); i++) {
			JSONObject resObj = albumResponseObj.getJSONObject(i);
			String aid = resObj.getString("aid");
			String pid = resObj.getString("cover_pid");
			String url = photoMap.get(aid);
			Log.d(TAG, "Patching json for album -> Id: [" + aid
					+ "], pid(was): [" + pid + "], url(is): [" + url + "]");
			// Overwrites cover_pid in place, so the photo id is lost; a null url removes the key.
			resObj.put("cover_pid", url);
		}
	}

	/** 
	 * Maps album details into ContentValues, which is then used to insert into the db
	 */
	protected int processAlbumResponse(JSONArray albumResponseObj, ContentValues[] albumValues, ArrayList<String> albumPhotoList, long userId)
			throws JSONException {
		// Returns the number of parsed albums, packed at the front of albumValues, which needs
		// room for len entries.
		int len = albumResponseObj.length();
		int validAlbums = 0;
		for (int i = 0; i < len; i++) {
			ContentValues albumCv = new ContentValues();
			// Outside the try, so a non-object element aborts the whole call rather than being
			// skipped.
			JSONObject resObj = albumResponseObj.getJSONObject(i);
			String cover_pid;
			try {
				String aid = resObj.getString("aid");
				String name = resObj.getString("name");
				int size = resObj.getInt("size");
				cover_pid = resObj.getString("cover_pid");
				long modified = resObj.getLong("modified");
				Log.d(TAG, "Got album -> Id: [" + aid + "], Name: [" + name
						+ "], Size: [" + size + "], cover_pid: [" + cover_pid
						+ "], Modified: [" + modified + "]");
				albumCv.put("aid", aid);
				albumCv.put("owner", Long.valueOf(userId));
				albumCv.put("name", name);
				albumCv.put("size", size);
				albumCv.put("modified", modified);
				validAlbums++;
			} catch (JSONException je) {
				Log.d(TAG, "Error parsing album element, ignoring", je);
				continue;
			}
			// validAlbums was already incremented, so this is the next free slot.
			albumValues[validAlbums - 1] = albumCv;
			if (cover_pid != null) {
				cover_pid = cover_pid.trim();
				// Blank pids are skipped so the IN list holds only real ids.
				if (!cover_pid.equals("")) {
					albumPhotoList.add(cover_pid);
				}
			}
		}
		return validAlbums;
	}
	
    public static boolean isResponseOkey(String body) {
    	boolean ret = false;
		/*
		 * Facebook server may return 'false', which is a valid JSON response,
		 * but would break normal flow
		 */
		if (!body.equals("false")) {
			// Only a top-level object is checked for error keys; any other body except exactly
			// "false" passes, and any single error key rejects.
			if (body.startsWith("{")) {
				JSONObject obj;
				try {
					obj = new JSONObject(body);
				} catch (JSONException e) {
					Log.e(TAG, "Error processing JSON response", e);
					return ret;
				}
		        if (obj.has("error") ||
		    			(obj.has("error_code") && obj.has("error_msg")) ||
		    			obj.has("error_code") || 
		    			obj.has("error_msg") || 
		    			obj.has("error_reason")) {
		        	return ret;
		        }
			}
			return true;
		}
		return ret;
    }

	/**
	 * Safely transform the raw string into a SQL string literal. 
	 * This avoids SQL escape attacks by wrapping the string in
	 * single quotes and escaping any single quotes in the string.
	 */
	public static String quoteLiteral(String str) {
		// Example: O'Neil becomes 'O''Neil'.
		return "'" + str.replace("'", "''") + "'";
	}
	
	/**
	 * Cursor over the facebook response that adds the "owner" and "_id"
	 * columns after the original ones.
	 */
	private class JSONCursorWithExtras extends JSONCursor {
		
		protected final long mUserId; 

		protected int mOrigColumnLen;
		
		public JSONCursorWithExtras(long userId, JSONArray array) {
			super(array);
			mUserId = userId;
		}

		public JSONCursorWithExtras(long userId, JSONArray array, HashMap<String, String> mvMap) {
			super(array, mvMap);
			mUserId = userId;
		}
		
		@Override
		public String[] getColumnNames() {
			String[] tmp = super.getColumnNames();
			// mOrigColumnLen is set only here; until getColumnNames runs it is 0, and column 0
			// reads as owner.
			mOrigColumnLen = tmp.length;
			int extraLen = 2;
			String[] ret = new String[mOrigColumnLen + extraLen];
			System.arraycopy(tmp, 0, ret, 0, mOrigColumnLen);
			ret[mOrigColumnLen] = "owner";
			ret[mOrigColumnLen+1] = "_id";
			return ret;
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex == mOrigColumnLen) {
				return "owner";
			}
			if (columnIndex == (mOrigColumnLen + 1)) {
				return "_id";
			}
			return super.getColumnName(columnIndex);
		}
		
		@Override
		public long getLong(int column) {
			if (column == mOrigColumnLen) {
				return mUserId;
			}
			if (column == (mOrigColumnLen + 1)) {
				// _id is the row position, unique only within this cursor.
				return getPosition();
			}
			return super.getLong(column);
		}
	}

}
