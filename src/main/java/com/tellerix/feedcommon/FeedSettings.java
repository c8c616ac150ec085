/*
 * Configuration filled in by a FeedFragment subclass: account type, authority, token type,
 * analytics names and resource ids. validate rejects null strings, zero resource ids and a timeout
 * of zero or less, throwing IllegalStateException without a message. acquireAccount builds a
 * FeedAccount from an account and its stored token and secret, and subclasses may override it.
 */
package com.tellerix.feedcommon;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.tellerix.feedcommon.account.FeedAccount;

public class FeedSettings {
	
	public String authority;
	public String accountType;
	public String authTokenType;
	public int autorefreshTimeout;
	public int accountNameRes;
	public String analyticsCategory;
	public String analyticsPrefix;
	public int loggingOutToastRes;
	
	public FeedAccount acquireAccount(AccountManager accountManager, Account account, String token, String secret) {
		return new FeedAccount(account, token, secret);
	}

	void validate() {
		if (authority == null) {
			throw new IllegalStateException();
		}
		if (accountType == null) {
			throw new IllegalStateException();
		}
		if (authTokenType == null) {
			throw new IllegalStateException();
		}
		// The timeout must be at least 1; zero or a negative value fails.
		if (autorefreshTimeout <= 0) {
			throw new IllegalStateException();
		}
		if (accountNameRes == 0) {
			throw new IllegalStateException();
		}
		if (analyticsCategory == null) {
			throw new IllegalStateException();
		}
		if (analyticsPrefix == null) {
			throw new IllegalStateException();
		}
		if (loggingOutToastRes == 0) {
			throw new IllegalStateException();
		}
	}

}
