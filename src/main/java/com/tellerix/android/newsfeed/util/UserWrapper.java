/*
 * Adapts a FacebookUser to NewsFeedUser by delegating each getter and prefixing avatar URLs with
 * "permanent-".
 */
package com.tellerix.android.newsfeed.util;

import com.tellerix.android.facebook.lib.FacebookUser;

/**
 * Wrapper for a FacebookUser
 * 
 * 
 *
 */
public class UserWrapper implements NewsFeedUser {
    private FacebookUser mUser;
    
    public UserWrapper(FacebookUser user) {
        // Unlike IdentityWrapper, this accepts a null user, which fails with a
        // NullPointerException only when a getter is called.
        mUser = user;
    }
    
    @Override
	public String getAvatarUrl()
	{
		// Uses the square picture URL; null stays null instead of becoming the bare prefix.
		if (mUser.getPicSquareURL() == null) {
            return null;
        }

        return "permanent-"	+ mUser.getPicSquareURL();
	}


	@Override
	public String getFullName()
	{
		return mUser.getFullName();
	}


	@Override
	public long getUid()
	{
		return mUser.getUid();
	}
	
	public String getName() {
		return mUser.getName();
	}

	@Override
	public String getAbbreviatedName() {
		return mUser.getAbbreviatedName();
	}
}
