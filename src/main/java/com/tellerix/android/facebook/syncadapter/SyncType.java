/*
 * Kinds of sync work; SYNC_NEWS_FEED selects the news-feed sync whose period SyncServiceReceiver
 * changes.
 */
package com.tellerix.android.facebook.syncadapter;

public enum SyncType {
	SYNC_EVENTS, SYNC_FRIENDS_DAILY, SYNC_FRIENDS_WEEKLY, DELETE_UNUSED_DATA, SYNC_NEWS_FEED, SYNC_PEOPLE, SYNC_DOWNLOADER
}
