package com.tellerix.android.inqtwitterfeedlib;

import android.app.Activity;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;

/**
 * Sends the Twitter feed's events to the default tracker under the twitter_feed category. Static,
 * because the screens call it without holding an instance.
 */
public class TwitterFeedAnalytics {

	private static final String CATEGORY = "twitter_feed";

	private static INQAnalytics tracker() {
		return INQAnalyticsFactory.getDefault();
	}

	public static void start(Activity context) {
		// The dispatch period comes from resources, as for the other feeds.
		tracker().start(context, context.getResources().getInteger(R.integer.ga_dispatchPeriod));
	}

	public static void stop(Activity context) {
		tracker().stop(context);
	}

	public static void trackOpenDetails() {
		tracker().track(CATEGORY, "tw_open_details", null);
	}
}
