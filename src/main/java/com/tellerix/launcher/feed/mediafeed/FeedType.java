/*
 * Lists the three media sources that the feed merges. Each source pairs the content URI its items
 * are queried from with the name of the boolean preference that turns it on. Each constant answers
 * hasAccount with its own service's login check, and the loader and the settings screen iterate
 * values() to treat all sources alike.
 */
package com.tellerix.launcher.feed.mediafeed;

import android.content.Context;
import android.net.Uri;

import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.inqtwitterfeedlib.TwitterContract;
import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.android.shs.shout.utils.ShoutUtils;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;

public enum FeedType {

	FACEBOOK (
			INQFacebookContract.FACEBOOK_MEDIA_FEED_CONTENT_URI,
			"facebook_media_feed_on") {

		@Override
		public boolean hasAccount(Context context) {
			return AccountHelper.isLogged(
					context, FacebookSettings.INSTANCE);
		}

	},
	INSTAGRAM(
			InstagramContract.MEDIA_FEED_CONTENT_URI, 
			"instagram_media_feed_on") {

		@Override
		public boolean hasAccount(Context context) {
			return com.tellerix.android.instagram.util.AccountHelper.isLogged(context);
		}
		
	}, 
	TWITTER(
			TwitterContract.MEDIA_FEED_CONTENT_URI, 
			"twitter_media_feed_on") {

				@Override
				public boolean hasAccount(Context context) {
					return ShoutUtils.isCurrentTwitterSessionActive(context);
				}
				
			};


	public final Uri uri;
	public final String enabledPrefName;

	private FeedType(Uri contentUri, String enabledPrefName) {
		this.uri = contentUri;
		this.enabledPrefName = enabledPrefName;
	}

	/**
	 * Whether the user is signed in for this source; the loader skips a source that has no
	 * account.
	 */
	public abstract boolean hasAccount(Context context);

}
