/*
 * Wraps Android's AccountManager and ContentResolver sync calls around the account type,
 * auth-token type and sync authority held in a FeedSettings object. The login method starts the
 * system add-account flow. Both insertAccount overloads reuse the first account of the type, or
 * create one, and then store the access token as its auth token. getAccount walks the accounts of
 * the type, reads the cached token and the stored secret, and lets settings decide which account
 * becomes a FeedAccount. The sync helpers enable periodic and automatic sync, request immediate
 * syncs, and report whether a sync is active or pending.
 */
package com.tellerix.feedcommon.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.tellerix.feedcommon.FeedSettings;

public class AccountHelper {

	/**
	 * User-data key for the access secret; the second insertAccount writes it and getAccount reads
	 * it back under the same name.
	 */
	private static final String ACCESS_SECRET = "access_secret";

	public final static String ACTION_SOCIAL_ACCOUNT_CHANGED = "com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED";

	/**
	 * Throws IllegalStateException when getAccount already finds an accepted account. Otherwise it
	 * asks AccountManager to run the authenticator's add-account flow, and passing the Activity
	 * lets that flow start its own UI. The future result is discarded and no callback is given, so
	 * the outcome is not reported here.
	 */
	public static void login(Activity ctx, FeedSettings settings) {
		if (isLogged(ctx, settings))
			throw new IllegalStateException(
					"Account "
							+ settings.accountType + " already exists");
		

		AccountManager manager = AccountManager.get(ctx);
		manager.addAccount(settings.accountType, settings.authTokenType, null,
				null, ctx, null, null);
	}
	
	/**
	 * Returns the first account of settings.accountType that settings.acquireAccount turns into a
	 * non-null FeedAccount, or null when there are no accounts or none is accepted. peekAuthToken
	 * only returns a cached token and never calls the authenticator, so authToken may be null.
	 */
	public static FeedAccount getAccount(Context ctx,
			FeedSettings settings) {
		AccountManager accountManager = AccountManager.get(ctx);
		for (final Account account : accountManager
				.getAccountsByType(settings.accountType)) {
			final String authToken = accountManager.peekAuthToken(account,
					settings.authTokenType);
			final String accessSecret = accountManager.getUserData(account,
					ACCESS_SECRET);
			FeedAccount result = settings.acquireAccount(accountManager, account, authToken, accessSecret);
			if(result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Unlike the overload below, which is true for any account of the type, this is true only when
	 * acquireAccount accepts one; the two can disagree.
	 */
	public static boolean isLogged(Context ctx,
			FeedSettings settings) {
		return getAccount(ctx, settings) != null;
	}
	
	public static boolean isLogged(Context ctx,
			String accountType) {
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		if (accounts != null && accounts.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reuses accounts[0] when any account exists; otherwise it creates one named from
	 * settings.accountNameRes, with no password and no user data. In both cases the auth token is
	 * overwritten with accessToken.
	 */
	public static Account insertAccount(Context ctx, String accessToken,
			FeedSettings settings) {
		AccountManager am = AccountManager.get(ctx);
		
		Account[] accounts = am.getAccountsByType(settings.accountType);
		Account account = null;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = new Account(ctx.getString(settings.accountNameRes),
					settings.accountType);
			am.addAccountExplicitly(account, null, null);	
		}
		
		am.setAuthToken(account, settings.authTokenType, accessToken);
		
		return account;
	}

	/**
	 * The secret is saved only when a new account is created. For an existing account its stored
	 * user data is left as is and accessSecret is not written.
	 */
	public static Account insertAccount(Context ctx, String accessToken,
			String accessSecret, FeedSettings settings) {

		AccountManager am = AccountManager.get(ctx);
		
		Account[] accounts = am.getAccountsByType(settings.accountType);
		Account account = null;
		if (accounts.length > 0) {
			// there can be only one account per account type
			account = accounts[0];
		} else {
			account = new Account(ctx.getString(settings.accountNameRes),
					settings.accountType);

			Bundle userdata = new Bundle();
			userdata.putString(ACCESS_SECRET, accessSecret);
			am.addAccountExplicitly(account, null, userdata);
		}
		
		am.setAuthToken(account, settings.authTokenType, accessToken);
		
		return account;
	}

	/**
	 * Marks the account syncable for the authority and adds a periodic sync every
	 * settings.autorefreshTimeout (addPeriodicSync takes seconds). It then enables automatic sync
	 * and requests one sync right away.
	 */
	public static void sheduleBackgroundSync(Context ctx, Account account,
			FeedSettings settings) {
		String authority = settings.authority;
		ContentResolver.setIsSyncable(account,
				authority, 1);
		ContentResolver.addPeriodicSync(
				account,
				authority,
				new Bundle(), settings.autorefreshTimeout);
			
		ContentResolver.setSyncAutomatically(
				account,
				authority, true);
	    // Start immediately
		Bundle bForce = new Bundle();
		// Only this one-off request carries the "force" extra; the periodic sync above was
		// registered with an empty bundle.
		bForce.putBoolean( "force", true );
		ContentResolver.requestSync(account, authority, bForce );
	}
	
	public static void requestSync(Context ctx,	FeedSettings settings) {
		String authority = settings.authority;
		String accountType = settings.accountType;
		requestSync(ctx, accountType, authority);
	}
	
	/**
	 * Requests a forced sync for every account of the type; with no accounts nothing is requested.
	 */
	public static void requestSync(Context ctx,	String accountType, String authority) {

		Bundle bForce = new Bundle();
		bForce.putBoolean( "force", true );

    	AccountManager accountManager = AccountManager.get(ctx);
    	for (final Account account : accountManager
    			.getAccountsByType(accountType)) {
    		ContentResolver.requestSync(
    				account, 
    				authority, 
    				bForce );
    	}
	}

	public static boolean isSyncInProgress(Context ctx, FeedSettings settings) {
		return isSyncInProgress(ctx, settings.accountType, settings.authority);
	}

	/**
	 * Returns true as soon as any account of the type has a sync active or pending for the
	 * authority, and false when there are no accounts.
	 */
	public static boolean isSyncInProgress(Context ctx, String accountType, String authority) {
    	AccountManager accountManager = AccountManager.get(ctx);
    	for (final Account account : accountManager
    			.getAccountsByType(accountType)) {
    		if (ContentResolver.isSyncActive(
    				account,
    				authority)
    				|| ContentResolver.isSyncPending(
    				account,
    				authority)) {
    			return true;
    		}
    	}
		return false;
	}
}
