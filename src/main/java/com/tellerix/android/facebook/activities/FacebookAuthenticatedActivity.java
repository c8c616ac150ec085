/*
 * Base activity that starts an authentication request in onCreate and defers the subclass's real
 * setup to onCreateAuthenticated, which runs from onAuthenticationSuccess after the authenticated
 * FacebookLib has been stored in mFacebookLib.
 */
package com.tellerix.android.facebook.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.facebook.lib.Authenticate;
import com.tellerix.android.facebook.lib.AuthenticationListener;
import com.tellerix.android.facebook.lib.FacebookLib;

public abstract class FacebookAuthenticatedActivity extends Activity implements AuthenticationListener {

	private static String TAG = FacebookAuthenticatedActivity.class.getSimpleName();
	
	/**
	 * Kept so subclasses can read the creation bundle in onCreateAuthenticated, which is not
	 * handed the bundle directly.
	 */
	protected Bundle mSavedInstanceState = null;		
	protected volatile FacebookLib mFacebookLib = null;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
		if (mFacebookLib == null) {
			new Authenticate(this).authenticate(this);
		}	            
    }

	@Override
	public void onAuthenticationFailure(int errorCode, String message) {
        // Failure is only logged; onCreateAuthenticated is not called, so subclass setup does not
        // happen.
        Log.e(TAG, "Facebook Authentication failure ("+errorCode+"): "+message);
	}

	@Override
	public void onAuthenticationSuccess(FacebookLib facebookLib) {
		// successful, keep the authenticated library
		mFacebookLib = facebookLib;
		// perform post-login init
		onCreateAuthenticated();	
	}

    public abstract void onCreateAuthenticated();  

    /**
     * Re-authenticates the user
     */
    public void reauthenticate() {
		new Authenticate(this).authenticate(this);
	}    
    
    /**
     * 
     * @return true if an account has been configured to the native account manager, false otherwise
     */
    public boolean accountExists() {
    	AccountManager manager = AccountManager.get(FacebookAuthenticatedActivity.this);
		// True when at least one account of this type is registered with the AccountManager.
		Account[] accounts = manager.getAccountsByType("com.tellerix.android.facebook");
		if (accounts.length != 0)
			return true;
		else
			return false;
    }
}
