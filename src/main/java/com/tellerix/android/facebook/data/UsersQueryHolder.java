/*
 * Queries the user table for friends, meaning users whose uid appears as uid2 in friend and whose
 * ntype is 'FB'. Results are ordered by name ascending, with all UserTable columns when no
 * projection is given.
 */
package com.tellerix.android.facebook.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellerix.android.facebook.provider.INQFacebookContract;

public final class UsersQueryHolder {
	
	private final static String TAG =
			UsersQueryHolder.class.getSimpleName();
	
	public static Cursor queryFriendsSortedByFirstNameWithSelection(SQLiteDatabase db,
			String[] projection, String selection) {
		// selection is spliced in between parentheses with no arguments, so a null selection would
		// insert the literal word null.
		return db.query(
				"user", 
				projection != null ? projection
						: INQFacebookContract.Tables.getTableColumnsArray(INQFacebookContract.Tables.UserTable.class),
				"uid IN (SELECT uid2 FROM friend) AND (" + selection + ") AND ntype = 'FB'",
				null, null, null, 
			    "name ASC");		
	}
	
	public static Cursor queryUserFriendsSortedByFirstName(SQLiteDatabase mSQLiteDB, String[] projection) {
		return mSQLiteDB.query("user",        	
				projection != null ? projection
						: INQFacebookContract.Tables.getTableColumnsArray(INQFacebookContract.Tables.UserTable.class),
				"uid IN (SELECT uid2 FROM friend) AND ntype = 'FB'",
				null, null, null,
			        "name ASC");    
	}
}
