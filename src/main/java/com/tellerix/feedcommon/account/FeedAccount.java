/*
 * Holds an Android Account together with its access token and secret. Its helpers store and read
 * long values in that account's AccountManager user data as decimal strings, so the two helpers
 * must use the same key.
 */
package com.tellerix.feedcommon.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class FeedAccount {
	private final Account mAccount;
	private final String mAccessToken;
	private final String mAccessSecret;

	/**
	 * Only the account is required; the token and the secret may be null.
	 */
	public FeedAccount(final Account account, String accessToken, String accessSecret) {
		if (account == null) {
			throw new IllegalArgumentException("Account cannot be null");
		}
		mAccount = account;
		mAccessToken = accessToken;
		mAccessSecret = accessSecret;
	}

	public Account getAccount() {
		return mAccount;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getAccessSecret() {
		return mAccessSecret;
	}
	
	/**
	 * Returns null when the key was never set. Long.valueOf throws NumberFormatException if the
	 * stored text is not a decimal long.
	 */
	public Long getLongFromAccount(Context context, String key)
	{
		Long result = null;
		AccountManager accountManager = AccountManager.get(context);
		String lastId = accountManager.getUserData(mAccount, key);
		if (lastId != null) {
			result = Long.valueOf(lastId);
		}
		return result;
	}

    /**
     * Writes the value as text, for example 42 becomes "42", which getLongFromAccount parses back.
     */
    public void saveLongToAccount(Context context, String key, long id) {
		AccountManager accountManager = AccountManager.get(context);
		accountManager.setUserData(mAccount, key, Long.toString(id));
	}

}
