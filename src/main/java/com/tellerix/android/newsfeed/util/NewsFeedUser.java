package com.tellerix.android.newsfeed.util;

/**
 * Minimal representation of a user on the News Feed UI.
 * 
 * 
 *
 */
public interface NewsFeedUser {
	/**
	 * The wrappers here return null when the user has no picture.
	 */
	String getAvatarUrl();
	String getFullName();
	String getAbbreviatedName();
	
	long getUid();
}
