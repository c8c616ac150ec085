/*
 * Gets an auth token for this app's account type through AccountManager and hands the listener a
 * FourSquareLib built from it, or a failure code and message. authenticate stores the listener and
 * either requests a token for an existing account, handled by TokenCallback, or first adds an
 * account, handled by AddCallback, which then requests the token through TokenCallback. Both
 * callbacks report through the same stored listener.
 */
package com.tellerix.android.foursquare.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class Authenticate {
	/**
	 * Failure code sent when the result bundle carries the authenticator's back-key marker; all
	 * other failures use -1.
	 */
	public static final int KEY_BACK_CODE = -2;
	private static final String TAG = Authenticate.class.getSimpleName();
	private static final boolean DEBUG = false;
	private Activity mActivity;
	/**
	 * Replaced on each authenticate call and read by both callbacks, so a second call before the
	 * first finishes sends the first call's result to the new listener.
	 */
	private AuthenticationListener mCallback;
	private AccountManager mAccountManager;
	
	public Authenticate(Activity activity) {
		mAccountManager = AccountManager.get(activity);
		mActivity = activity;
	}
	
	public void authenticate(AuthenticationListener callback) {
		mCallback = callback;
		Account[] accounts = mAccountManager.getAccountsByType("com.tellerix.android.foursquare");
		if (accounts.length != 0) {
			// Only the first account of the type is used; passing the activity lets AccountManager
			// start the authenticator's login screen itself if one is needed.
			mAccountManager.getAuthToken(accounts[0], "com.tellerix.android.foursquare", null, mActivity, new TokenCallback(), null);
		} else {
			// With no account yet, the add-account flow runs first and AddCallback continues to
			// the token request.
			mAccountManager.addAccount("com.tellerix.android.foursquare", "com.tellerix.android.foursquare", null, null, mActivity, new AddCallback(), null);
		}	
	}
		
	class TokenCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// getResult blocks until the operation ends and throws on cancel, authenticator or
				// IO errors, each reported below with code -1.
				Bundle authTokenBundle = future.getResult();
				// The authenticator marks a login left with the back key
				if (authTokenBundle.containsKey("com.tellerix.android.foursquare.authenticator.EXITING_STEP_BY_BACK_KEY")) {
					mCallback.onAuthenticationFailure(KEY_BACK_CODE, "User skipped login via back key");
				} else {
					String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
					FourSquareLib fsqLib = FourSquareLib.getInstance(mActivity, authToken);
					mCallback.onAuthenticationSuccess(fsqLib);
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
			} catch (Exception e) {
				// Any other exception, including one thrown from the listener's success method, is
				// reported as -1 without logging.
				mCallback.onAuthenticationFailure(-1, "Unknown problem with AccountManager." + e.getMessage());
			}
		}
	}
	
	class AddCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle createdBundle = future.getResult();
				if (createdBundle.containsKey("com.tellerix.android.foursquare.authenticator.EXITING_STEP_BY_BACK_KEY")) {
					mCallback.onAuthenticationFailure(KEY_BACK_CODE, "User skipped login via back key");
				} else {
					// If the bundle has neither the back-key marker nor an account name, this
					// callback calls neither listener method.
					if (createdBundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {			
						// Queries the accounts again instead of using the returned name, so the
						// token is requested for whichever account of the type comes first.
						Account[] accounts = mAccountManager.getAccountsByType("com.tellerix.android.foursquare");
						if (accounts.length > 0) {
							mAccountManager.getAuthToken(accounts[0], "com.tellerix.android.foursquare", null, mActivity, new TokenCallback(), null);
						} else {
							mCallback.onAuthenticationFailure(-1, "Failed to add account");
						}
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
