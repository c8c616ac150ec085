package com.tellerix.android.inqtwitterfeedlib;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.tellerix.android.twitter.data.INQTwitterDB;
import com.tellerix.android.twitter.data.Twitter4jWebApi;
import com.tellerix.android.twitter.lib.TwitterContext;

import java.util.List;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Fetches the people the user follows and stores them in the friends table, which feeds the "@"
 * completion of the composer. Started by the feed's first refresh with action
 * "msg_start_sync_twitter_friends".
 */
public class TwitFeedSyncFriendsService extends IntentService {

	private static final String TAG = TwitFeedSyncFriendsService.class.getSimpleName();
	public static final String ACTION_SYNC_FRIENDS = "msg_start_sync_twitter_friends";

	public TwitFeedSyncFriendsService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SYNC_FRIENDS.equals(intent.getAction())) {
			return;
		}
		Twitter4jWebApi webApi = TwitterContext.getWebApi();
		if (webApi == null && TwitterContextValidator.revalidate(this, false).isAuthenticated) {
			webApi = TwitterContext.getWebApi();
		}
		if (webApi == null) {
			Log.d(TAG, "not signed in, no friends to sync");
			return;
		}
		// The feed installs an open database on TwitterContext; without the feed the service
		// opens its own.
		INQTwitterDB db = TwitterContext.getDB();
		if (db == null) {
			db = new INQTwitterDB(getApplicationContext()).open();
			if (db == null) {
				return;
			}
		}
		try {
			List<User> friends = webApi.getFriends();
			for (User friend : friends) {
				db.insertUser(friend.getId(), friend.getScreenName(), friend.getName(), friend.getProfileImageURL());
			}
			Log.d(TAG, "synced " + friends.size() + " friends");
		} catch (TwitterException e) {
			Log.w(TAG, "friends sync failed", e);
		}
	}
}
