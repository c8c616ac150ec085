package com.tellerix.android.inqtwitterfeedlib;

import android.net.Uri;

/**
 * Uris of the Twitter media feed: the provider's content and the state of the home timeline sync,
 * which FeedsScreen notifies when a refresh starts and ends.
 */
public class TwitterContract {

	public static final Uri MEDIA_FEED_CONTENT_URI = Uri.parse("content://com.tellerix.android.soho.media_feed.twitter");

	public static final Uri MEDIA_FEED_SYNC_STATE_URI = Uri.withAppendedPath(MEDIA_FEED_CONTENT_URI, "sync_state");
}
