/*
 * Finds the hosting activity's Twitter feed fragment by its tag, either to start a sync or to ask
 * whether one is running. ctx must be an Activity. When no such fragment exists, requestSync does
 * nothing and isSyncInProgress returns false.
 */
package com.tellerix.launcher.feed.mediafeed;

import android.app.Activity;
import android.content.Context;

import com.tellerix.android.inqtwitterfeedlib.TwitterFeedFragment;

public class TwitterUtil {
	public static void requestSync(Context ctx) {
		Activity activity = (Activity)ctx;
		TwitterFeedFragment twitterFragment = (TwitterFeedFragment)activity.getFragmentManager().findFragmentByTag(com.tellerix.launcher.feed.FeedType.TWITTER.id);
		if( twitterFragment != null ) {
			twitterFragment.requestSync();
		}
	}
	public static boolean isSyncInProgress(Context ctx) {
		Activity activity = (Activity)ctx;
		TwitterFeedFragment twitterFragment = (TwitterFeedFragment)activity.getFragmentManager().findFragmentByTag(com.tellerix.launcher.feed.FeedType.TWITTER.id);
		if (twitterFragment!=null) {
			return twitterFragment.isSyncInProgress();
		} else {
			return false;
		}
	}
}
