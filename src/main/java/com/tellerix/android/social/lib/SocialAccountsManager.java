/*
 * Declares the account queries a caller can make: whether an account type exists, fetching a
 * token, checking validity, and listing authenticated networks.
 */
package com.tellerix.android.social.lib;

import com.tellerix.android.facebook.lib.AuthenticationFailure;

import java.util.Set;

public interface SocialAccountsManager {
	
	public boolean accountExists(String account);
	
	public String getAuthToken(String account, String type, String key) throws AuthenticationFailure;
	
	public boolean isAccountValid(String accountType);
	
	public Set<String> getAuthenticatedNetworks();

}
