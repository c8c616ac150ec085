/*
 * Wraps a feed cursor row, keeps only the base-class parsing, and reports its type as WALL_POST.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;

public class FacebookNewsFeedWallPostPage extends FacebookNewsFeedPage {

	public FacebookNewsFeedWallPostPage(Cursor c) {
		super(c);
	}

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.WALL_POST;
	}

}
