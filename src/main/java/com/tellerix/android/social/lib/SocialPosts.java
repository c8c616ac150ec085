package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

/**
 * list of posts, backed up by a cursor.
 * 
 */
public class SocialPosts extends CursorList<SocialPost> {

	/**
	 * Constructor.
	 * 
	 * @param usersCursor - cursor backup
	 */
	public SocialPosts(Cursor usersCursor) {
		super(usersCursor);
	}
	
	@Override
	protected SocialPost createElement(Cursor cursor) {
		// Each element is parsed from the cursor's current row by SocialPost.parse.
		return SocialPost.parse(cursor);
	}

}
