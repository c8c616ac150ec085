/*
 * Lists the social networks the hashtag feed reads. Each network carries the content URI to query,
 * the preference key that switches its posts on or off, and its network type. hasAccount tells
 * whether the user is signed in to that network. The loader queries a network only when hasAccount
 * is true and its preference, which defaults to true, is set.
 */
package com.tellerix.launcher.feed.hashtagfeed;

import android.content.Context;
import android.net.Uri;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.NetworkType;

public enum FeedType {

    FACEBOOK(FacebookSettings.HASHTAG_CONTENT_URI, "facebook_hashtag_feed_on", NetworkType.FACEBOOK) {
        @Override
        public boolean hasAccount(Context ctx) {
            return AccountHelper.isLogged(ctx, FacebookSettings.INSTANCE);
        }
    },

    /**
     * Instagram and Twitter read the same items URI, paired with different network types.
     */
    INSTAGRAM(HashtagContract.Items.CONTENT_URI, "instagram_hashtag_feed_on", NetworkType.INSTAGRAM) {
        @Override
        public boolean hasAccount(Context ctx) {
            return com.tellerix.android.instagram.util.AccountHelper.isLogged(ctx);
        }
    },

    TWITTER(HashtagContract.Items.CONTENT_URI, "twitter_hashtag_feed_on", NetworkType.TWITTER) {
        @Override
        public boolean hasAccount(Context ctx) {
            return AccountHelper.isLogged(ctx, "com.tellerix.android.social.twitter");
        }
    };

    public final Uri uri;
    public final String enabledPrefName;
    public final NetworkType networkType;

    FeedType(Uri uri, String enabledPrefName, NetworkType networkType) {
        this.uri = uri;
        this.enabledPrefName = enabledPrefName;
        this.networkType = networkType;
    }

    public abstract boolean hasAccount(Context ctx);
}
