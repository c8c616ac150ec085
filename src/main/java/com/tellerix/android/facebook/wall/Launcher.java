/*
 * Actions for opening albums, the news feed, a post's comments or a user profile; KatanaLauncher
 * implements them through external app intents.
 */
package com.tellerix.android.facebook.wall;

import android.content.Context;

import com.tellerix.android.facebook.lib.FacebookMediaItem;
import com.tellerix.android.facebook.lib.FacebookPost;

public interface Launcher {

	void showFacebookAlbum(Context c, FacebookPost post, FacebookMediaItem media);
	
	void showFacebookNewsfeed(Context c);
	
	void showFacebookCommentsPage(Context c, FacebookPost post);
	
	void showFacebookUserProfile(Context c,  long userid);
}
