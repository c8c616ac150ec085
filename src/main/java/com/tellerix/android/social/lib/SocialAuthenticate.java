/*
 * Starts the system add-account flow for one of three social networks and reports the outcome to a
 * listener. authenticate maps a two-letter network code to an account type, keeps the listener and
 * type in fields, and passes an AddAcountCallback to AccountManager.addAccount with the activity.
 * The callback reads those fields when the flow finishes, so calling authenticate again before
 * then changes which listener and type the earlier flow reports with.
 */
package com.tellerix.android.social.lib;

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

public class SocialAuthenticate {
	
	private static final String TAG = SocialAuthenticate.class.getSimpleName();
	
	/**
	 * Failure code for cancellation, authenticator or I/O errors, and for a finished flow that
	 * left no account of the type.
	 */
	public static final int FAILED_TO_CREATE_ACCOUNT_CODE = -1;
	/**
	 * Failure code when the result bundle carries the EXITING_STEP_BY_BACK_KEY marker.
	 */
	public static final int KEY_BACK_CODE = -2;
	
	public interface SocialAuthenticationListener {
		void onAuthenticationSuccess();
		void onAuthenticationFailure(int code, String message);
	}

	private AccountManager mAccountManager; 
	private Activity mActivity;
	private SocialAuthenticationListener mCallback;
	private String mAccountType;  
    
    public SocialAuthenticate(Activity activity) {
    	mAccountManager = AccountManager.get(activity.getApplicationContext());
    	mActivity = activity;
    }
    
    public void authenticate(SocialAuthenticationListener callback, String socialNetwork) {
    	mCallback = callback;
    	// An unrecognised code leaves mAccountType as it was, which is null on the first call.
    	if ("FB".equals(socialNetwork)) {
    		mAccountType = "com.tellerix.android.facebook";
    	} else if ("FS".equals(socialNetwork)) {
    		mAccountType = "com.tellerix.android.foursquare";
    	} else if ("TW".equals(socialNetwork)) {
    		mAccountType = "com.tellerix.android.social.twitter";
    	}
    	if (mAccountManager != null) {
    		mAccountManager.addAccount(mAccountType, null, null, null, mActivity, new AddAcountCallback(), null);    		
    	}
    }

   class AddAcountCallback implements AccountManagerCallback<Bundle> {	   
		public void run(AccountManagerFuture<Bundle> future) {
			Bundle result;
			try {
				result = future.getResult();
				// The back-key marker is checked first; a bundle with neither it nor an account
				// name reaches no listener call.
				if (result.containsKey("EXITING_STEP_BY_BACK_KEY")) {
					if (mCallback != null){
						mCallback.onAuthenticationFailure(KEY_BACK_CODE, "User skipped login via back key");
					}
				} else if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
					//account added, check it
					Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
					// An account name in the result is confirmed by listing accounts of the type
					// before reporting success.
					if (accounts.length > 0) {
						if (mCallback != null) {					
							mCallback.onAuthenticationSuccess();
						}
					} else {
						if (mCallback != null) {					
							mCallback.onAuthenticationFailure(FAILED_TO_CREATE_ACCOUNT_CODE, "Failed to add account");
						}
					}
				}
			} catch (OperationCanceledException e) {
				if (mCallback != null) {					
					mCallback.onAuthenticationFailure(FAILED_TO_CREATE_ACCOUNT_CODE, "Add Account canceled");
				}
				Log.d(TAG, "Add Account canceled", e);
			} catch (AuthenticatorException e) {
				if (mCallback != null) {					
					mCallback.onAuthenticationFailure(FAILED_TO_CREATE_ACCOUNT_CODE, "Add Account exception: "+ e.getMessage());
				}
				Log.d(TAG, "Add Account exception", e);
			} catch (IOException e) {
				if (mCallback != null) {					
					mCallback.onAuthenticationFailure(FAILED_TO_CREATE_ACCOUNT_CODE, "Add Account IO exception: "+ e.getMessage());
				}
				Log.d(TAG, "Add Account IO exception", e);
			}			
		}		 		
	}
}
