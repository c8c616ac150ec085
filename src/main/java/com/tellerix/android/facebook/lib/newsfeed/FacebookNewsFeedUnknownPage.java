/*
 * Wraps a feed cursor row, keeps only the base-class parsing, and reports its type as UNKNOWN.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;

public class FacebookNewsFeedUnknownPage extends FacebookNewsFeedPage {
	@SuppressWarnings("unused")
	private static final String TAG = FacebookNewsFeedLinkPage.class.getSimpleName();

	public FacebookNewsFeedUnknownPage(Cursor c) {
		super(c);
	}

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.UNKNOWN;
	}


}
