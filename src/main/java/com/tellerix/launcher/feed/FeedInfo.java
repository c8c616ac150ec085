/*
 * Bundles a feed's title view, enabled flag, displayed fragment and its position index.
 */
package com.tellerix.launcher.feed;

import android.app.Fragment;

public class FeedInfo {
	public final FeedTitleView titleView;
	public boolean enabled;
	public Fragment fragment;
	// invalid value by default
	public int index = -1;
	
	public FeedInfo(FeedTitleView titleView) {
		this.titleView = titleView;
	}
}
