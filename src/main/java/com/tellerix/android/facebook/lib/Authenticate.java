/*
 * Drives sign-in through the system AccountManager and reports the outcome to an
 * AuthenticationListener. The one-argument authenticate removes an existing account and then adds
 * a new one. Its result reaches AddCallback, which requests an auth token; TokenCallback then
 * builds a FacebookLib from that token and hands it to the listener. The overload that takes a
 * network code only adds an account of the mapped type when none exists, and SocialAddCallback
 * reports the result. All callbacks report to mCallback, so each authenticate call replaces the
 * listener that later results go to.
 */
package com.tellerix.android.facebook.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class Authenticate {
	
	private static final String TAG = Authenticate.class.getSimpleName();

	public static final String AUTH_TYPE = "com.tellerix.android.facebook";
	public static final String ACCOUNT_TYPE = "com.tellerix.android.facebook";
	/**
	 * Passed as the error code when the authenticator's result says the user left with the back
	 * key, setting that case apart from the -1 used for every other failure.
	 */
	public static final int KEY_BACK_CODE = -2;

	private AccountManager mAccountManager;
	private String mAuthToken;
	private Activity mActivity;
	private AuthenticationListener mCallback;
	private FacebookLib mLib;
	
	boolean promptedToAuthenticate;

	public Authenticate(Activity activity) {
		mAccountManager = AccountManager.get(activity);
		mActivity = activity;
	}

	public void authenticate(AuthenticationListener callback) {
		mCallback = callback;

		Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
		
		// Only the first existing account is removed, and the returned future is not waited on
		// before addAccount is issued.
		if(accounts.length != 0)
			mAccountManager.removeAccount(accounts[0], null, null);
		
		// Passing the activity lets the authenticator start its own screens from it; the result is
		// delivered to AddCallback.
		mAccountManager.addAccount(ACCOUNT_TYPE, AUTH_TYPE, null, null, mActivity, new AddCallback(), null);	
	}

	public void authenticate(AuthenticationListener callback, String networkType) {
		mCallback = callback;
		
		String accType = null;
		// Maps the short network code to an account type; any other code leaves accType null.
		if("FB".equals(networkType)) {
			accType = "com.tellerix.android.facebook";
		} else if("FS".equals(networkType)) {
			accType = "com.tellerix.android.foursquare";
		} else if("TW".equals(networkType)) {
			accType = "com.tellerix.android.social.twitter";
		}

		Account[] accounts = mAccountManager.getAccountsByType(accType);
		
		// When an account of that type already exists, nothing is added and the listener receives
		// no call.
		if (accounts.length == 0) {
			mAccountManager.addAccount(accType, null, null, null, mActivity, new SocialAddCallback(), null);
		}
	}
	
	/**
	 * Removes every account of ACCOUNT_TYPE, unlike authenticate, which removes only the first.
	 */
	public static void removeAccount(Context c) {
		AccountManager am = AccountManager.get(c);
		
		Log.d(TAG, "Removing account from account manager if exists " + ACCOUNT_TYPE);
		
		for (Account acc : am.getAccountsByType(ACCOUNT_TYPE)) {
			am.removeAccount(acc, null, null);
		}
	}

	class AddCallback implements AccountManagerCallback<Bundle> {

		/**
		 * Three cases from the add result: the back-key marker reports KEY_BACK_CODE, an account
		 * name triggers a token request for the first account, and a bundle with neither produces
		 * no listener call. Exceptions from getResult become -1 failures.
		 */
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bnd = future.getResult();

				if (bnd.containsKey("EXITING_STEP_BY_BACK_KEY")) {
					mCallback.onAuthenticationFailure(KEY_BACK_CODE, "User skipped login via back key");
				} else if (bnd.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
					Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
					if (accounts.length > 0) {				
						mAccountManager.getAuthToken(accounts[0], AUTH_TYPE, null, mActivity, new TokenCallback(), null);
					} else {
						String error = "Failed to add account";
						mCallback.onAuthenticationFailure(-1, error);
					}
				}

			} catch (OperationCanceledException e) {
				mCallback.onAuthenticationFailure(-1, "Add Account canceled");
				Log.d(TAG, "Add Account canceled", e);
			} catch (AuthenticatorException e) {
				mCallback.onAuthenticationFailure(-1, "Add Account exception: " + e.getMessage());
				Log.d(TAG, "Add Account exception", e);
			} catch (IOException e) {
				mCallback.onAuthenticationFailure(-1, "Add Account IO exception: " + e.getMessage());
				Log.d(TAG, "Add Account IO exception", e);
			}
		}
	}

	class TokenCallback implements AccountManagerCallback<Bundle> {
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bnd = future.getResult();
				mAuthToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
				mLib = FacebookLib.getInstance(mActivity, mAuthToken);

				// A null library from getInstance is reported as a -1 failure rather than passed
				// to onAuthenticationSuccess.
				if (mLib == null) {
					mCallback.onAuthenticationFailure(-1, "Retieving INQ for Facebook account failed");
				} else {
					mCallback.onAuthenticationSuccess(mLib);
				}

			} catch (OperationCanceledException e) {
				mCallback.onAuthenticationFailure(-1, "Retrieving INQ for Facebook account cancelled: " + e);
				Log.d(TAG, "Retrieving token canceled", e);
			} catch (AuthenticatorException e) {
				mCallback.onAuthenticationFailure(-1, "Retieving INQ for Facebook account produced an auth exception: " + e.getMessage());
				Log.d(TAG, "Retrieving token exception", e);
			} catch (IOException e) {
				mCallback.onAuthenticationFailure(-1, "Retrieving INQ for Facebook Account IO exception: " + e.getMessage());
				Log.d(TAG, "Retrieving token IO exception", e);
			}
		}
	}
	
	class SocialAddCallback implements AccountManagerCallback<Bundle> {

		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bnd = future.getResult();

				if (bnd.containsKey("EXITING_STEP_BY_BACK_KEY")) {
					mCallback.onAuthenticationFailure(KEY_BACK_CODE, "User skipped login via back key");
				} else if (bnd.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
					Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
					if (accounts.length > 0) {				
						// Success is reported with a null library because this flow builds no
						// library for the added account.
						mCallback.onAuthenticationSuccess(null);
					} else {
						String error = "Failed to add account";
						mCallback.onAuthenticationFailure(-1, error);
					}
				}

			} catch (OperationCanceledException e) {
				mCallback.onAuthenticationFailure(-1, "Add Account canceled");
				Log.d(TAG, "Add Account canceled", e);
			} catch (AuthenticatorException e) {
				mCallback.onAuthenticationFailure(-1, "Add Account exception: " + e.getMessage());
				Log.d(TAG, "Add Account exception", e);
			} catch (IOException e) {
				mCallback.onAuthenticationFailure(-1, "Add Account IO exception: " + e.getMessage());
				Log.d(TAG, "Add Account IO exception", e);
			}
		}
	}
}
