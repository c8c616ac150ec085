/*
 * Wraps the shared default tracker so launcher code sends events without touching it directly.
 * start gives the tracker the activity and a dispatch period read from an integer resource, and
 * stop hands back the same activity. Each track method sends one event with a fixed action name.
 */
package com.tellerix.launcher;

import android.app.Activity;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.launcher.feed.FeedType;

import java.util.Set;

/**
 * Sends the launcher's events to the default tracker under one category. The label names the feed
 * or, for account changes, the logged-in networks in enum order.
 */
public class LauncherAnalytics {

    /**
     * Only the names are used, lowercased, as parts of the accounts label.
     */
    public enum AccountType {
        FACEBOOK, TWITTER, INSTAGRAM
    }

    private static final String CATEGORY = "launcher";

    private final INQAnalytics mTracker = INQAnalyticsFactory.getDefault();

    public void start(Activity activity) {
        mTracker.start(activity, activity.getResources().getInteger(com.tellerix.soho.R.integer.ga_dispatchPeriod));
    }

    public void stop(Activity activity) {
        mTracker.stop(activity);
    }

    public void trackLaunchShout(FeedType feedType) {
        mTracker.track(CATEGORY, "launch_shout", feedType.id);
    }

    public void trackUserSwitchedToPanel(FeedType feedType) {
        mTracker.track(CATEGORY, "switch_feed", feedType.id);
    }

    /**
     * Joins the names with commas, for example FACEBOOK and INSTAGRAM give "facebook,instagram".
     * An empty set still sends the event, with an empty label.
     */
    public void trackAccountChange(Set<AccountType> accounts) {
        StringBuilder label = new StringBuilder();
        for (AccountType type : accounts) {
            // The comma goes only between names, so the label never starts or ends with one.
            if (label.length() > 0) {
                label.append(',');
            }
            label.append(type.name().toLowerCase());
        }
        mTracker.track(CATEGORY, "accounts", label.toString());
    }
}
