/*
 * Queries the friend table, limited to rows with network type 'FB'.
 */
package com.tellerix.android.facebook.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * This class provides sql queries for friend uri pattern
 *
 */
public class FriendQueryHelper {

    public static final String SELECT_FRIEND_IDS = "SELECT uid2 FROM friend";


    public static Cursor getCurrentUserId(SQLiteDatabase db){

        // Distinct uid1 values limited to one row, so at most one id is returned.
        return db.query(true, "friend", new String[]{"uid1"}, "ntype='FB'",
                 null, null, null, null, "1");
    }


    public static Cursor getFriend(SQLiteDatabase db){

        return db.query("friend", new String[]{"uid2"}, "ntype='FB'",
                null, null, null, null);
    }

}
