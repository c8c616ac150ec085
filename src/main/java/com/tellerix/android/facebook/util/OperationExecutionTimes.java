/*
 * Stores and reads the last execution time of named operations through the provider's "operation/"
 * path, one row per operation id. Ids are either plain constants or network-qualified names built
 * by getOperationName. Writes record the current time in whole seconds, reads return that value or
 * 0, and deleteOperationLogs removes a batch of ids with one SQL IN clause.
 */
package com.tellerix.android.facebook.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.tellerix.android.facebook.provider.INQFacebookContract;

import java.util.List;

public class OperationExecutionTimes {

    public static final String SOCIAL_GLOBAL_OPERATION = "social.global";
    
    public static final String SOCIAL_GLOBAL_FRIENDSHIP = "social.global.friendship";
    
    public static final String GET_NEARBY_OPERATION = "getNearby";
    
    public static final String GET_NEWS_FEED_OPERATION = "getNewsFeed";
    
    public static final String REFRESH_IDENTITIES = "refreshIdentties";
    
    public static final String REFRESH_COMMENTS = "refreshComments";
    
    public static final String REFRESH_ALL_USERS = "refreshAllUsers";
    
    public static final String REFRESH_SELECTED_USERS = "refreshSelectedUsers";
    
    public static final String REFRESH_PEOPLE = "refreshPeople";
    
    public static final String GET_FRIENDS_OPERATION = "getFriends";

    public static final String GET_FAVORITE_FRIENDS_OPERATION = "getFavoriteFriends";
    
    public static final String SOCIAL_GET_FRIENDS_OPERATION = "social.getFriends";
    
    public static final String SOCIAL_GET_POSTS_OPERATION = "social.getPosts";
    
    public static final String SOCIAL_GET_FRIENDS_IDS_OPERATION = "social.getFriendsIds";
    
    public static final String SOCIAL_REFRESH_DATA_OPERATION = "social.refresh_data";
    
    public static final long OP_TIME_FRIENDSHIP = 1200;
    
    public static final long POSTS_REFRESH_INTERVAL = 1200;
    
    public static final long DATA_REFRESH_INTERVAL = 1200;
    
    /**
     * Example: ("fb", "getFriends") gives "fb_getFriends", the same id the setter stores.
     */
    public static String getOperationName(String network, String operation){
    	return network+"_"+operation;
    }
    
	/**
	 * Reads the stored time in seconds and returns 0 when nothing was recorded, so a caller
	 * comparing against the current time sees a never-run operation as long overdue.
	 */
	public static long getOperationExecutionTime(Context context, String operationName) {
		Uri uri = INQFacebookContract.CONTENT_URI.buildUpon()
				.appendEncodedPath("operation/")
				.appendQueryParameter("op_id", operationName)
				.build();
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		
		try {
			// Exactly one row must match; no row, several rows or a null cursor all give 0.
			if (c != null && c.getCount() == 1 && c.moveToFirst()) {
			    return c.getLong(c.getColumnIndex("time"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return 0;
	}
	
	public static long getOperationExecutionTime(Context context, String network, String operation) {
		return getOperationExecutionTime(context, getOperationName(network, operation));
	}
	
	public static void setOperationExecutionTime(Context context, String operationName) {
		Uri uri = INQFacebookContract.CONTENT_URI.buildUpon().appendEncodedPath("operation/").build();
		
		ContentValues cv = new ContentValues();
		cv.put("op_id", operationName);
		// Stored in seconds rather than milliseconds, e.g. 1700000000123 ms is stored as
		// 1700000000.
		cv.put("time", System.currentTimeMillis() / 1000);
		context.getContentResolver().insert(uri, cv);
	}
	
	public static void setOperationExecutionTime(Context context,String network, String operation) {
		setOperationExecutionTime(context, getOperationName(network, operation));
	}
	
	 /**
	  * Builds one delete statement for all ids instead of one call per id.
	  */
	 public static void deleteOperationLogs(Context context, List<String> operationIds){
	    	Uri uri = INQFacebookContract.CONTENT_URI.buildUpon().appendEncodedPath("operation/").build();
	    	// each id is quoted and escaped as an SQL literal
	    	StringBuilder where = new StringBuilder("op_id IN (");
	    	// An empty list still gives valid SQL, "op_id IN ('')", because "IN ()" would be a
	    	// syntax error.
	    	if (operationIds.isEmpty()) {
	    		where.append("''");
	    	}
	    	for (int i = 0; i < operationIds.size(); i++) {
	    		if (i > 0) {
	    			where.append(',');
	    		}
	    		where.append(DatabaseUtils.sqlEscapeString(String.valueOf(operationIds.get(i))));
	    	}
	    	where.append(')');
	    	context.getContentResolver().delete(uri, where.toString(), null);
	 }

}
