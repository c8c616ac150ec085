package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

/**
 * list of SocialUser objects, backed up by a cursor.
 * 
 */
public class SocialUsers extends CursorList<SocialUser> {

	/**
	 * Constructor.
	 * 
	 * @param usersCursor - cursor backup
	 */
	public SocialUsers(Cursor usersCursor) {
		super(usersCursor);
	}


	@Override
	protected SocialUser createElement(Cursor cursor) {
		// Builds each element from the current row; a closed cursor gives a user with only default
		// values, after an error log.
		return new SocialUser(cursor);
	}

}
