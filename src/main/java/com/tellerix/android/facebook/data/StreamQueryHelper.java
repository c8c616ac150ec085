/*
 * Builds the news feed queries on the SQLite database. Every getNewsFeed query gets a filter that
 * hides rows whose actor_id appears in ignore_list. getOldNewsFeedIds reuses the default
 * newest-first query to find posts beyond the stored limit.
 */
package com.tellerix.android.facebook.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellerix.android.facebook.provider.INQFacebookContract;

import java.util.ArrayList;
import java.util.List;

public class StreamQueryHelper {

	private final static String WHERE_ACTOR_ID_NOT_IN_IGNORE_LIST =
			"actor_id not in (select identity_uid from ignore_list)";
	
	private final static String AND_WHERE_ACTOR_ID_NOT_IN_IGNORE_LIST = " and " + WHERE_ACTOR_ID_NOT_IN_IGNORE_LIST;
	
	/**
	 * Grouping by actor_id yields each author only once.
	 */
	public static Cursor getPostAuthor(SQLiteDatabase db) {
		
		return db.query("stream", 
				new String[] {"actor_id"}, 
				null, null,
				"actor_id", null, null);
	}
	
	public static List<String> getOldNewsFeedIds(SQLiteDatabase db) {
	    Cursor cursor = null;
        try {
            cursor = getNewsFeed(db);
            // Positions are zero-based. With a limit of 100 and 130 rows, the cursor starts at row
            // 100 and collects the 30 oldest post ids; with 100 rows or fewer, null is returned.
            if(cursor.moveToPosition(INQFacebookContract.NEWSFEED_DB_RECORDS_LIMIT)) {
                int rowId = cursor.getColumnIndex("post_id");
                List<String> ids = new ArrayList<String>();
                do {
                    ids.add(cursor.getString(rowId));
                } while(cursor.moveToNext());
            
                return ids;
            } else {
                return null;
            }
        } 
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
	
	public static Cursor getNewsFeed(SQLiteDatabase db) {
		
		return getNewsFeed(db, null, null, null, null);
	}
	
	public static Cursor getNewsFeed(SQLiteDatabase db, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		
		// The caller's selection is wrapped in parentheses so an OR inside it cannot bypass the
		// ignore-list clause. For example, "a=1 or b=2" becomes "(a=1 or b=2) and actor_id not in
		// ...".
		return db.query(
				"newsfeeds", projection, 					
				selection == null ? 
					WHERE_ACTOR_ID_NOT_IN_IGNORE_LIST
					: "(" + selection + ")" + AND_WHERE_ACTOR_ID_NOT_IN_IGNORE_LIST,
					selectionArgs, null, null,
				sortOrder == null ? "created_time DESC" : sortOrder);
	}
}
