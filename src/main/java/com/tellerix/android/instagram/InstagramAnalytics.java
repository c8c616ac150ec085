/*
 * Records Instagram feed user actions through the default analytics tracker, each under one fixed
 * category with an action name and an optional label. start and stop are meant to bracket an
 * activity's visible time, and the details-screen constants pick the label recorded when the user
 * leaves for the Instagram app.
 */
package com.tellerix.android.instagram;

import android.app.Activity;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;

public class InstagramAnalytics {
    private final INQAnalytics mTracker = INQAnalyticsFactory.getDefault();

    /**
     * Every event in this class is recorded under this category.
     */
    private static final String CATEGORY = "instagram_feed";

    public void stop(Activity context) {
        mTracker.stop(context);
    }

    public void start(Activity context) {
        // The dispatch period is read from an integer resource and handed to the tracker when it
        // starts.
        mTracker.start(context, context.getResources().getInteger(R.integer.ga_dispatchPeriod));
    }

    public void trackLogin() {
        // A null label records only the action, as do trackComment and trackOpenDetails.
        mTracker.track(CATEGORY, "in_login", null);
    }

    public void trackUserLikesPostFromDetails() {
        mTracker.track(CATEGORY, "in_like_post", "in_like_post_from_details");
    }

    public void trackUserLikesPostFromFeed() {
        mTracker.track(CATEGORY, "in_like_post", "in_like_post_from_feed");
    }

    public void trackUserUnlikesPostFromDetails() {
        mTracker.track(CATEGORY, "in_unlike_post", "in_unlike_post_from_details");
    }

    public void trackUserUnlikesPostFromFeed() {
        mTracker.track(CATEGORY, "in_unlike_post", "in_unlike_post_from_feed");
    }

    public void trackComment() {
        mTracker.track(CATEGORY, "in_comment", null);
    }

    public void trackOpenDetails() {
        mTracker.track(CATEGORY, "in_open_details", null);
    }

    /**
     * These ids name the tapped part of the details screen; the values run from 1 to 4 and select
     * the label in trackGotoInstagramAppFromDetails.
     */
    public static final int DETAILS_IMAGE = 1;
    public static final int DETAILS_MORE_COMMENTS = 2;
    public static final int DETAILS_USERNAME = 3;
    public static final int DETAILS_AVATAR = 4;

    /**
     * Any value outside DETAILS_IMAGE to DETAILS_AVATAR records nothing.
     */
    public void trackGotoInstagramAppFromDetails(int component) {
        switch (component) {
        case DETAILS_IMAGE:
            mTracker.track(CATEGORY, "in_open_instagram_app", "in_open_instagram_app_from_details_image");
            break;
        case DETAILS_MORE_COMMENTS:
            mTracker.track(CATEGORY, "in_open_instagram_app", "in_open_instagram_app_from_details_more_comments");
            break;
        case DETAILS_USERNAME:
            mTracker.track(CATEGORY, "in_open_instagram_app", "in_open_instagram_app_from_details_username");
            break;
        case DETAILS_AVATAR:
            mTracker.track(CATEGORY, "in_open_instagram_app", "in_open_instagram_app_from_details_avatar");
            break;
        }
    }
}
