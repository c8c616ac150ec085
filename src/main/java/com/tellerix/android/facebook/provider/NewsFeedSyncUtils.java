/*
 * Starts three background services by intent action: news feed update, news feed cleanup and
 * friends identities sync. Each passes the auth token as the authtoken extra, and the update also
 * passes the trigger's name.
 */
package com.tellerix.android.facebook.provider;

import android.content.Context;
import android.content.Intent;

public class NewsFeedSyncUtils {

	/**
	 * This overload sends a null auth token, so the service receives that extra as null.
	 */
	public static void startNewsFeedSyncService(Context ctx, INQFacebookContract.NewsfeedSyncTrigger syncTrigger){
		startNewsFeedSyncService(ctx, null, syncTrigger);
	}
	
	public static void startNewsFeedSyncService(Context ctx, String authtoken, INQFacebookContract.NewsfeedSyncTrigger syncTrigger) {
		Intent intent = new Intent("com.tellerix.android.facebook.syncadapter.UPDATE_NEWS_FEED");
		// syncTrigger must not be null, because toString is called on it.
		intent.putExtra("inq_nf_trigger_extra", syncTrigger.toString());
		intent.putExtra("authtoken", authtoken);
		ctx.startService(intent);
	}
	
	public static void startNewsFeedCleanupService(Context ctx, String authtoken) {
		Intent intent = new Intent("com.tellerix.android.facebook.syncadapter.CLEAN_NEWS_FEED");
		intent.putExtra("authtoken", authtoken);
		ctx.startService(intent);
	}
	
	public static void startIdentitiesSyncService(Context ctx, String authtoken) {
		Intent intent = new Intent("com.tellerix.android.facebook.syncadapter.SYNC_FRIENDS_IDENTITIES_ACTION");
		intent.putExtra("authtoken", authtoken);
		ctx.startService(intent);
	}
}
