/*
 * Wraps a status feed row, reports the STATUS type and builds a feedback URI from the actor and
 * post ids. If either id is null, it returns null instead.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;
import android.net.Uri;

public class FacebookNewsFeedStatusPage extends FacebookNewsFeedPage {
	private static final String KATANA_URI_TEMPLATE = "facebook:/feedback?user=%s&post=%s";
	
	public FacebookNewsFeedStatusPage(Cursor c) {
		super(c);
	}

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.STATUS;
	}
	
	public Uri getKatanaUri() {
		if (getActorId() == null || getPostId() == null) {
			return null;
		}
		
		// An actor id of 12 and a post id of 34 give facebook:/feedback?user=12&post=34.
		String uri = String.format(KATANA_URI_TEMPLATE, getActorId(), getPostId());
		return Uri.parse(uri);
	}

}
