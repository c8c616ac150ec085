/*
 * Wraps an Android account together with the "default" auth token read when it was acquired. It
 * stores the current user id and the last update counter as decimal strings in account user data.
 * Instances come only from acquireInstagramAccount, which returns null when no token is stored. A
 * token change after acquisition is not seen by an existing instance.
 */
package com.tellerix.android.instagram.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Utility object retrieving and wrapping access to account user data and token.
 */
public class InstagramAccount {
	private static final String KEY_CURRENT_USER_ID = "KEY_CURRENT_USER_ID";

	private static final String KEY_LAST_UPDATE_COUNTER = "KEY_LAST_UPDATE_COUNTER";

	private final String mAccessToken;

	private final Account mAccount;

	private InstagramAccount(Account account, String accessToken) {
		// Rejects a null account, so every instance has an account for the user data calls.
		if (account == null) {
			throw new IllegalArgumentException("Account cannot be null");
		}

		mAccount = account;
		mAccessToken = accessToken;
	}

	public Account getAccount() {
		return mAccount;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	private Long getLongFromAccount(Context context, String key) {
		final AccountManager am = AccountManager.get(context);
		final String id = am.getUserData(mAccount, key);
		// Values are written with Long.toString, so they parse back; a missing key yields null
		// rather than a default.
		return id == null ? null : Long.valueOf(id);
	}

	private void saveLongToAccount(Context context, String key, long value) {
		final AccountManager am = AccountManager.get(context);
		am.setUserData(mAccount, key, Long.toString(value));
	}

	public Long getCurrentUserId(Context context) {
		return getLongFromAccount(context, KEY_CURRENT_USER_ID);
	}

	public void setCurrentUserId(Context context, long userId) {
		saveLongToAccount(context, KEY_CURRENT_USER_ID, userId);
	}

	public Long getLastUpdateCounter(Context context) {
		return getLongFromAccount(context, KEY_LAST_UPDATE_COUNTER);
	}

	public void setLastUpdateCounter(Context context, long lastUpdate) {
		saveLongToAccount(context, KEY_LAST_UPDATE_COUNTER, lastUpdate);
	}

	public static InstagramAccount acquireInstagramAccount(AccountManager am, Account a) {
		/* verify if the account has token */
		String token = am.peekAuthToken(a, "default");
		if (token != null) {
			return new InstagramAccount(a, token);
		}

		return null;
	}
}
