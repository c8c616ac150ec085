/*
 * Sends Facebook news feed usage events to the default analytics tracker. Every event uses the
 * "facebook_feed" category with a fixed action string. Some events also pass a label as the third
 * argument to tell apart where the action came from.
 */
package com.tellerix.android.newsfeed;

import android.content.Context;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;

public class NFAnalytics {
    
    private static final String CATEGORY = "facebook_feed";

    private INQAnalytics mTracker;
    
    public NFAnalytics() {
        // Every NFAnalytics instance uses the tracker returned by
        // INQAnalyticsFactory.getDefault().
        mTracker = INQAnalyticsFactory.getDefault();
    }
    

    public void trackRefreshNewPostsAction() {
        mTracker.track(CATEGORY, "fb_manual_refresh_new_posts", null);
    }

    public void trackRefreshOldPostsAction(){
        mTracker.track(CATEGORY, "fb_manual_refresh_old_posts", null);
    }

    public void trackOpenExpandedView(FacebookNewsFeedPage item) {
        mTracker.track(CATEGORY, "fb_open_details", null);
    }
    
    public void trackOpenInKatana() {
        mTracker.track(CATEGORY, "fb_open_katana", null);        
    }
    
    public void trackUserLikesPostFromDetails() {
        // Likes from details and from the feed share one action and differ only in the third
        // argument. The unlike events below follow the same pattern.
        mTracker.track(CATEGORY, "fb_like_post", "fb_like_post_from_details");
    }

    public void trackUserLikesPostFromFeed() {
        mTracker.track(CATEGORY, "fb_like_post", "fb_like_post_from_feed");
    }
    
    public void trackUserUnlikesPostFromDetails() {
        mTracker.track(CATEGORY, "fb_unlike_post", "fb_unlike_post_from_details");
    }
    
    public void trackUserUnlikesPostFromFeed() {
        mTracker.track(CATEGORY, "fb_unlike_post", "fb_unlike_post_from_feed");
    }

    public void trackUserLikesComment() {
        // Comment likes carry no source detail, unlike post likes.
        mTracker.track(CATEGORY, "fb_like_comment", null);
    }
    
    public void trackUserUnlikesComment() {
        mTracker.track(CATEGORY, "fb_unlike_comment", null);
    }
    
    public void trackComment() {
        mTracker.track(CATEGORY, "fb_post_comment", null);        
    }

    public void trackLogin() {
        mTracker.track(CATEGORY, "fb_login", null);            
    }
    
    public void trackIgnoreUser() {
        mTracker.track(CATEGORY, "fb_ignore_user", null);    
    }

    public void stop() {
        // Passes straight through to the tracker.
        mTracker.stop();
    }

    public void start(Context context) {
        // The context and a fixed value of 180 are forwarded to the tracker unchanged.
        mTracker.start(context, 180);
    }
    
}
