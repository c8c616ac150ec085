/*
 * Sends feed events to the default analytics tracker, building each event name from the category
 * and prefix in FeedSettings. start and stop bind the tracker to an activity.
 */
package com.tellerix.feedcommon;

import android.app.Activity;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;

public class FeedAnalytics {
	
	private final String mCategory;
	private final String mPrefix;
	private final INQAnalytics mTracker;

	public FeedAnalytics(FeedSettings settings) {
		mTracker = INQAnalyticsFactory.getDefault();
		mCategory = settings.analyticsCategory;
		mPrefix = settings.analyticsPrefix;
	}

	public void stop(Activity context) {
		mTracker.stop(context);
	}
	
	public void start(Activity context) {
		// The value 180 is passed unchanged to the tracker's start.
		mTracker.start(context, 180);
	}
	
	public void trackLogin() {
		mTracker.track(mCategory, mPrefix + "_login", null);
	}
	
	public void trackUserLikesPostFromDetails() {
		// Likes from feed and details share the second argument, for example "app_like_post" for
		// prefix "app", and differ only in the third argument; unlikes follow the same pattern.
		mTracker.track(mCategory, mPrefix + "_like_post", mPrefix + "_like_post_from_details");
	}

	public void trackUserLikesPostFromFeed() {
		mTracker.track(mCategory, mPrefix + "_like_post", mPrefix + "_like_post_from_feed");
	}
	
	public void trackUserUnlikesPostFromDetails() {
		mTracker.track(mCategory, mPrefix + "_unlike_post", mPrefix + "_unlike_post_from_details");
	}

	public void trackUserUnlikesPostFromFeed() {
		mTracker.track(mCategory, mPrefix + "_unlike_post", mPrefix + "_unlike_post_from_feed");
	}

}
