/*
 * Static helpers for Android accounts of type "com.tellerix.android.instagram". They find the
 * first account holding a token, and create or reuse an account to store an auth token under
 * "default". They also register periodic and automatic sync for the provider authority, request
 * manual syncs and report whether one is pending or active. InstagramAccount reads the token with
 * the same "default" type, so the two must stay in step.
 */
package com.tellerix.android.instagram.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.tellerix.android.instagram.R;

/**
 * Helper for managing the Instagram Android account and its sync settings.
 */
public class AccountHelper {

	public static InstagramAccount getInstagramAccount(Context ctx) {
		final AccountManager am = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);

		InstagramAccount account;

		// Accounts without a stored token are skipped; null is returned when none has one.
		for (Account a : am.getAccountsByType("com.tellerix.android.instagram")) {
			if ((account = InstagramAccount.acquireInstagramAccount(am, a)) != null) {
				return account;
			}
		}

		return null;
	}

	public static boolean isLogged(Context ctx) {
		return getInstagramAccount(ctx) != null;
	}

	public static Account insertAccount(Context ctx, String authToken) {
		final AccountManager am = AccountManager.get(ctx);

		final Account[] accounts = am.getAccountsByType("com.tellerix.android.instagram");
		final Account account;

		// The first existing account is reused, so a new login replaces its token instead of
		// adding a second account; a new account gets a resource-based name and no password.
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = new Account(ctx.getString(R.string.instagram_account_name),
					"com.tellerix.android.instagram");

			am.addAccountExplicitly(account, null, null);
		}

		am.setAuthToken(account, "default", authToken);

		return account;
	}

	/**
	 * Period in seconds for addPeriodicSync: 3600 means hourly.
	 */
	private static final int INSTAGRAM_AUTOREFRESH_PERIOD = 3600;

	public static void sheduleBackgroundSync(Context ctx, Account account) {
		// Marked syncable first, since the sync framework does not run adapters on an account
		// flagged as not syncable.
		ContentResolver.setIsSyncable(account, "com.tellerix.android.instagram.provider", 1);

		ContentResolver.addPeriodicSync(account, "com.tellerix.android.instagram.provider", new Bundle(),
				INSTAGRAM_AUTOREFRESH_PERIOD);

		ContentResolver.setSyncAutomatically(account, "com.tellerix.android.instagram.provider", true);

		Bundle syncBundle = new Bundle();
		// Besides the periodic schedule, one manual sync is requested right away.
		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, "com.tellerix.android.instagram.provider", syncBundle);
	}

	public static void requestSync(Context ctx) {
		requestSync(ctx, "com.tellerix.android.instagram.provider");
	}

	public static void requestSync(Context ctx, String authority) {
		final Bundle params = new Bundle();
		params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

		// Every account of the type gets its own request.
		for (Account a : AccountManager.get(ctx).getAccountsByType("com.tellerix.android.instagram")) {
			ContentResolver.requestSync(a, authority, params);
		}
	}

	public static boolean isSyncInProgress(Context ctx) {
		return isSyncInProgress(ctx, "com.tellerix.android.instagram.provider");
	}

	public static boolean isSyncInProgress(Context ctx, String authority) {
		for (Account a : AccountManager.get(ctx).getAccountsByType("com.tellerix.android.instagram")) {
			// Pending counts as in progress, so this is true from the moment a sync is requested
			// until it finishes.
			if (ContentResolver.isSyncActive(a, authority)
					|| ContentResolver.isSyncPending(a, authority)) {
				return true;
			}
		}

		return false;
	}
}
