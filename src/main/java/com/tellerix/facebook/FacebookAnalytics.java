/*
 * Reports Facebook feed actions to the default INQAnalytics tracker under one fixed category.
 * start and stop tie the tracker to an Activity's lifecycle. Each track method sends an action
 * string and, for likes and opens, a label that says where the action happened.
 */
package com.tellerix.facebook;

import android.app.Activity;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.fbnewsfeed.R;

public class FacebookAnalytics {

    private static final String CATEGORY = "facebook_feed";

    private final INQAnalytics mTracker = INQAnalyticsFactory.getDefault();

    public void stop(Activity context) {
        mTracker.stop(context);
    }

    public void start(Activity context) {
        // The tracker's dispatch period is read from the integer resource ga_dispatchPeriod, so it
        // can be changed without touching code.
        mTracker.start(context, context.getResources().getInteger(R.integer.ga_dispatchPeriod));
    }

    public void trackOpenExpandedView() {
        mTracker.track(CATEGORY, "fb_open_details", null);
    }

    public void trackLikePostFromFeed() {
        // Likes and unlikes all share the action fb_like. Only the label tells apart the direction
        // and the source: feed, comment or details.
        mTracker.track(CATEGORY, "fb_like", "fb_like_post_from_feed");
    }

    public void trackUnlikePostFromFeed() {
        mTracker.track(CATEGORY, "fb_like", "fb_unlike_post_from_feed");
    }

    public void trackLikeComment() {
        mTracker.track(CATEGORY, "fb_like", "fb_like_comment");
    }

    public void trackUnlikeComment() {
        mTracker.track(CATEGORY, "fb_like", "fb_unlike_comment");
    }

    public void trackLikePostFromExpanded() {
        mTracker.track(CATEGORY, "fb_like", "fb_like_post_from_details");
    }

    public void trackUnlikePostFromExpanded() {
        mTracker.track(CATEGORY, "fb_like", "fb_unlike_post_from_details");
    }

    public void trackComment() {
        mTracker.track(CATEGORY, "fb_comment", null);
    }

    public void trackLaunchPostInKatana() {
        mTracker.track(CATEGORY, "fb_open_katana", "fb_open_katana_from_details");
    }

}
