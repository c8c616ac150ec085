/*
 * Navigation callbacks for moving between the feed, login, reply, quote and expanded tweet
 * screens.
 */
package com.tellerix.android.twitterfeed.interfaces;

import com.tellerix.android.twitter.lib.TweetFull;

public interface ScreenSwitcher {
		
	public void switchToReplyScreen (TweetFull tweet);
	public void switchToQuoteScreen (TweetFull tweet);
	public void switchToExpandedScreen (TweetFull tweet);

	public void switchToFeedsScreen (boolean fullscreeen);
	public void switchToLoginScreen ();
}
