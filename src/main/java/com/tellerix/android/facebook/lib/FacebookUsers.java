/*
 * Presents a cursor as a list of FacebookUser objects, turning the cursor's current row into a
 * user through the cursor constructor.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookUsers extends CursorList<FacebookUser> {

	public FacebookUsers(Cursor cursor) {
		super(cursor);
	}	
	
	@Override
	protected FacebookUser createElement(Cursor cursor) {
		return new FacebookUser(cursor);		
	}
}
