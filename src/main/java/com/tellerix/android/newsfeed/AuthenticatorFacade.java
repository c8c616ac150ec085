/*
 * Wraps FacebookLib authentication and derives an account state from two sources: stored
 * credentials and Facebook-type accounts in AccountManager. A single broadcast receiver can be
 * registered to report when the Facebook account is removed. It listens for the social
 * account-changed broadcast and filters it by its extras.
 */
package com.tellerix.android.newsfeed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tellerix.android.facebook.lib.Authenticate;
import com.tellerix.android.facebook.lib.AuthenticationListener;
import com.tellerix.android.facebook.lib.FacebookLib;

import java.util.ArrayList;

// Facade around the Authenticate class from FacebookLib.
// It also reports the account state and detects when a user deletes their account.
public class AuthenticatorFacade {
	
	public enum FacebookAccountState {
		AUTHENTICATED,
		DELETE_IN_PROGRESS,
		DELETED
	}
	
	public interface DeleteAccountListener {
		void onAccountDeleted();
	}
	
    /**
     * Non-null only while a delete listener is registered.
     */
    private BroadcastReceiver mAccountChangeListener;
	
	public boolean isAuthenticated(Context context) {
		return FacebookLib.isAuthenticated(context);
	}
	
	public FacebookAccountState getAccountState(Context context) {
		boolean credsPresent = FacebookLib.isAuthenticated(context);
		
		AccountManager accountMgr = AccountManager.get(context);
		Account[] accounts = accountMgr.getAccountsByType("com.tellerix.android.facebook");
		boolean accountPresent = accounts.length > 0;
		
		// credentials still present while the account is gone means the delete is still in progress
		
		if(credsPresent && accountPresent) {
			return FacebookAccountState.AUTHENTICATED;
		} else if(credsPresent && !accountPresent) {
			return FacebookAccountState.DELETE_IN_PROGRESS;
		} else {
			// This branch also covers an account that is present without credentials.
			return FacebookAccountState.DELETED;
		}
		
	}
	
	public void authenticate(Activity context, AuthenticationListener callback) {
		new Authenticate(context).authenticate(callback);
	}
	
	public void removeAccount(Context context) {
		Authenticate.removeAccount(context);
	}
	
	public void registerDeleteAccountListener(Context context, final DeleteAccountListener listener) {
		// only one listener supported
		if (mAccountChangeListener != null) {
			// A second registration is rejected until unregisterDeleteAccountListener clears the
			// field.
			throw new IllegalStateException("DeleteAccountListener already registered");
		}
		
		mAccountChangeListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if(isFacebookAccountRemoved(intent)) { 
                	listener.onAccountDeleted();
                }
            }
        };
		
        IntentFilter intentFilter = new IntentFilter("inq_social_account_changed");
        // The receiver is registered on the given context, so the same context must be passed when
        // unregistering.
        context.registerReceiver(mAccountChangeListener, intentFilter);
	}
	
	
	private boolean isFacebookAccountRemoved(Intent intent) {
		Bundle bundle = intent.getExtras();
		// A removal counts only when the action extra equals the removed value and the
		// modifications list contains "FB". Both extras are read without checks.
		String action = bundle.getString("inq_social_account_changed_action_extra");
		boolean removed = "inq_social_account_removed".equals(action);
		
		ArrayList<String> modifications = bundle.getStringArrayList("inq_social_account_changed_modifications_extra");
		boolean facebook = modifications.contains("FB");
		
		return removed && facebook;
	}
	
	public void unregisterDeleteAccountListener(Context context) {
		context.unregisterReceiver(mAccountChangeListener);
		// Clearing the field allows a new listener to be registered afterwards.
		mAccountChangeListener = null;
	}
}
