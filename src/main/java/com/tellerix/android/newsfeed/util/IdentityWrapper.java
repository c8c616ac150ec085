/*
 * Adapts a FacebookIdentity to NewsFeedUser by delegating each getter and prefixing avatar URLs
 * with "permanent-". Static helpers wrap whole collections into arrays.
 */
package com.tellerix.android.newsfeed.util;

import com.tellerix.android.facebook.lib.FacebookIdentities;
import com.tellerix.android.facebook.lib.FacebookIdentity;

import java.util.List;

/**
 * Wrapper for a FacebookIdentity
 *
 */
public class IdentityWrapper implements NewsFeedUser {
    private FacebookIdentity mIdentity;
    
    public IdentityWrapper(FacebookIdentity identity) {
        // Fails at construction so the delegating getters never dereference a null identity.
        if (identity == null) throw new NullPointerException();
        mIdentity = identity;
    }
    
    @Override
    public String getAvatarUrl() {
    	if (mIdentity.getAvatarUrl() == null) {
            return null;
        }

        // A missing URL stays null rather than becoming the bare prefix.
        return "permanent-"	+ mIdentity.getAvatarUrl();
    }

    @Override
    public String getFullName() {
        return mIdentity.getFullName();
    }

    @Override
    public long getUid() {
        return mIdentity.getUid();
    }

	@Override
	public String getAbbreviatedName() {
		return mIdentity.getAbbreviatedName();
	}
	
	/**
	 * The result keeps the source order, one wrapper per index; a null element makes the
	 * constructor throw, so no partial array is returned.
	 */
	public static NewsFeedUser[] wrapFacebookIdentities(FacebookIdentities identities) {
		NewsFeedUser[] users = new NewsFeedUser[identities.size()];
		
		for (int i = 0; i < users.length; i++) {
			users[i] = new IdentityWrapper(identities.get(i));
		}
		
		return users;
	}
    
    public static NewsFeedUser[] wrapFacebookIdentities(List<FacebookIdentity> identities) {
		NewsFeedUser[] users = new NewsFeedUser[identities.size()];
		
		for (int i = 0; i < users.length; i++) {
			users[i] = new IdentityWrapper(identities.get(i));
		}
		
		return users;
	}
}
