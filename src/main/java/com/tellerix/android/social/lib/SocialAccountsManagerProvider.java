/*
 * Answers account questions through Android's AccountManager for three fixed account types.
 * getAuthToken fetches a token for the first account of a type and blocks until it arrives,
 * turning every failure into AuthenticationFailure. Validity means the needed tokens can be
 * fetched. isAccountValid and getAuthenticatedNetworks run that check on an AsyncTask and wait for
 * it when called on the main thread; on any other thread they run it directly.
 * getAuthenticatedNetworks keeps each key of INQFacebookContract.NETWORKS_ACCOUNTS whose mapped
 * account type validates.
 */
package com.tellerix.android.social.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.provider.INQFacebookContract;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class SocialAccountsManagerProvider implements SocialAccountsManager {
	
	private Context mContext;
	
	public SocialAccountsManagerProvider(Context context) {
		mContext = context;
	}
	
	/**
	 * Uses only the first account of the type and blocks on getResult until the account manager
	 * answers; a missing or empty token under key counts as not authenticated.
	 */
	public String getAuthToken(String accountType, String authTokenType, String key) throws AuthenticationFailure {
    	AccountManager am = AccountManager.get(mContext);
    	Account[] accounts = am.getAccountsByType(accountType);
		
    	if (accounts.length == 0) {
    		throw new AuthenticationFailure("No accounts for type:"+accountType);
    	}
    	AccountManagerFuture<Bundle> amf = am.getAuthToken(accounts[0], authTokenType, null, null, null, null);
        try {
            Bundle result = amf.getResult();
            if (result != null) { 
            	String authToken = result.getString(key);
	            if (TextUtils.isEmpty(authToken)) {
	            	throw new AuthenticationFailure("Not authenticated");            	
	            }
	            return authToken;
			} else {
				throw new AuthenticationFailure("Authenctication Failure: bundle is null");
			}
		} catch (OperationCanceledException e) {
			// Cancellation, authenticator errors and I/O errors are all rethrown as
			// AuthenticationFailure carrying the cause, so callers catch one type.
			throw new AuthenticationFailure("Authentication cancelled", e);
		} catch (AuthenticatorException e) {
			throw new AuthenticationFailure("Authenctication Failure: "+e.getMessage(), e);
		} catch (IOException e) {
			throw new AuthenticationFailure("Authenctication Failure: "+e.getMessage(), e);
		}    	
  	}
     
	public boolean isAccountValid(String accountType) {
		boolean isValid = false;
		// On the main thread the check runs in an AsyncTask and this thread waits on get; an
		// interrupt, an execution error or a null result leaves the answer false.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					return isAccountVaildImpl(accountType);
				}
			};
			task.execute();			
			try {
				Boolean result = task.get();
				if (result != null) { 
					isValid = result.booleanValue();
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {				
			}
		} else {
			isValid = isAccountVaildImpl(accountType);
		}

		return isValid;		
	}

	/**
	 * A type is valid only when every token it needs can be fetched: one token for Facebook and
	 * Foursquare, and both the auth and secret tokens for Twitter, where a failure on either gives
	 * false.
	 */
	private boolean isAccountVaildImpl(String accountType) {
		boolean isValid = false;
		try {
			if ("com.tellerix.android.facebook".equals(accountType)) {
				getAuthToken("com.tellerix.android.facebook", "com.tellerix.android.facebook", "authtoken");
			} else if ("com.tellerix.android.foursquare".equals(accountType)) {
				getAuthToken("com.tellerix.android.foursquare", "com.tellerix.android.foursquare", "authtoken");
			} else if ("com.tellerix.android.social.twitter".equals(accountType)) {
				getAuthToken("com.tellerix.android.social.twitter", "com.tellerix.android.social.twitter.auth_token", "authtoken");
				// try to get secret token
				getAuthToken("com.tellerix.android.social.twitter", "com.tellerix.android.social.twitter.secret_token", "authtoken");
			} else {
				// Any other account type is never valid.
				return isValid;
			}
			isValid = true;
		} catch (AuthenticationFailure e) {
		}

		return isValid;
	}
	
	public Set<String> getAuthenticatedNetworks() {
		final Set<String> authenticatedNetworks = new HashSet<String>();
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					getAuthenticatedNetworksImpl(authenticatedNetworks);
					return null;
				}
			};
			task.execute();			
			try {
				task.get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {				
			}
		} else {
			getAuthenticatedNetworksImpl(authenticatedNetworks);
		}

		return authenticatedNetworks;
	}

	/**
	 * This never runs on the main thread, so each isAccountValid call here takes its direct branch
	 * instead of starting another task.
	 */
	private void getAuthenticatedNetworksImpl(Set<String> result) {
		final Set<String> networks = INQFacebookContract.NETWORKS_ACCOUNTS.keySet();
		for (String network : networks) {
			if (isAccountValid(INQFacebookContract.NETWORKS_ACCOUNTS.get(network))) {
				result.add(network);
			}
		}		
	}

	/**
	 * Only the three known account types are looked up; any other string, including null, gives
	 * false without asking the account manager.
	 */
	public boolean accountExists(String account) {
		boolean result = false;
		if ("com.tellerix.android.facebook".equals(account) || "com.tellerix.android.social.twitter".equals(account) ||
				"com.tellerix.android.foursquare".equals(account)) {
			AccountManager am = AccountManager.get(mContext);
			Account[] accounts = am.getAccountsByType(account);
			result = accounts.length != 0;
		}
		return result;
	}

	/**
	 * Drops the token passed as key from the account manager's cache for that account type, and
	 * does nothing unless both arguments are non-null and accountExists accepts the type.
	 */
	public void accountInvalidate(String account, String key) {
		if (account != null && key != null && accountExists(account)) {
			AccountManager am = AccountManager.get(mContext);
			am.invalidateAuthToken(account, key);
		}
	}

}
