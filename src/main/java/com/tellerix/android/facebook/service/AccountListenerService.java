/*
 * Reacts to login-accounts-changed intents by comparing the accounts that AccountManager reports
 * now with a name and counts stored in private shared preferences. onStartCommand runs
 * onAccountChanged on an AsyncTask and stops that start id when the task is done. onAccountChanged
 * first checks the com.facebook.auth.login account, then three app account types, and collects the
 * networks whose check reports a change. Each check writes the current state back, so the stored
 * values describe the previous run. A higher summed count gives an added broadcast, a lower one
 * gives a removed broadcast plus logout deletes, and an equal one gives only the logout deletes.
 */
package com.tellerix.android.facebook.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.tellerix.android.facebook.lib.Authenticate;
import com.tellerix.android.facebook.syncadapter.SyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AccountListenerService extends Service {

    private static final String TAG = AccountListenerService.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Preference keys for the account count seen on the last run, one per network; a count of zero
     * is never written if the key was missing.
     */
    private static final String PREF_INQ_FB_ACCOUNTS_NUMBER = "inq_accounts";
    private static final String PREF_INQ_FS_ACCOUNTS_NUMBER = "inq_accounts_fs";
    private static final String PREF_INQ_TW_ACCOUNTS_NUMBER = "inq_accounts_tw";

    /**
     * Name of the first com.facebook.auth.login account seen on the last run; the key is removed
     * when there was none.
     */
    private static final String PREF_LAST_OBSERVED_KATANAT_ACCOUNT = "lastObservedAccount";

    private static final String SHARED_PREFERENCES_NAME = "accountlistener";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
	// A null intent, which can arrive on a sticky restart, or any other action is ignored, and no
	// stopSelf is issued for it.
	if (intent != null &&
		AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
	    // AccountManager lookups and the blocking getAuthToken(...).getResult() must stay off the
	    // main thread.
	    new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
		    AccountListenerService.this.onAccountChanged();
		    return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		    // Stopping by start id leaves the service running if a newer start command arrived in
		    // the meantime.
		    AccountListenerService.this.stopSelf(startId);
		}
	    }.execute();
	}
	return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
	//no we do not need it
	return null;
    }

    private void onAccountChanged() {
	final AccountManager am = AccountManager.get(this);
	// Read before the checks rewrite the stored counts, so it holds the previous total. On a first
	// run with all keys missing it is -3; with one Facebook account and none else the new total is
	// 1 - 1 - 1 = -1, which counts as an added account.
	final int oldAccountsNumber = getInqSocialAccountsNumber(this);

	Set<String> changeList = new HashSet<String>();
	//checks whether the Facebook (Katana) account changed
	checkKatanaAccount(this, am);

	// For Facebook and Foursquare the token type equals the account type; Twitter asks for a
	// separate token type.
	if(checkINQAccount(this, am, PREF_INQ_FB_ACCOUNTS_NUMBER, "com.tellerix.android.facebook", "com.tellerix.android.facebook")) {
	    changeList.add("FB");
	}
	if(checkINQAccount(this, am, PREF_INQ_FS_ACCOUNTS_NUMBER, "com.tellerix.android.foursquare", "com.tellerix.android.foursquare")) {
	    changeList.add("FS");
	}
	if(checkINQAccount(this, am, PREF_INQ_TW_ACCOUNTS_NUMBER, "com.tellerix.android.social.twitter", "com.tellerix.android.social.twitter.auth_token")) {
	    changeList.add("TW");
	}

	final int newAccountsNumber = getInqSocialAccountsNumber(this);

	Intent changeIntent = new Intent("inq_social_account_changed");
	if(newAccountsNumber > oldAccountsNumber) {
	    changeIntent.putExtra("inq_social_account_changed_action_extra", "inq_social_account_added");
	} else {
	    if(newAccountsNumber < oldAccountsNumber) {
		changeIntent.putExtra("inq_social_account_changed_action_extra", "inq_social_account_removed");
	    } else {
		// An equal total sends no broadcast, yet the changed networks are still logged out below.
		changeIntent = null;
	    }
	    // Runs for removed and equal totals, never for added ones.
	    for(String network :changeList){
		logoutAndClean(this, network);
	    }
	}
	if(changeIntent != null) {
	    ArrayList<String> list = new ArrayList<String>(changeList);
	    changeIntent.putStringArrayListExtra("inq_social_account_changed_modifications_extra", list);
	    sendBroadcast(changeIntent);
	}
    }

    /**
     * Checks if the Facebook (Katana) account has changed.
     * If a previously observed account changed, the local account is removed.
     * @param context
     * @param am
     * @return true if the observed account changed
     */
    private boolean checkKatanaAccount(Context context, AccountManager am) {
	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	Account[] katanaAccounts = am.getAccountsByType("com.facebook.auth.login");

	String currentObservedAccount = null;
	// Only the first account is compared, so a second account of this type is not noticed.
	if (katanaAccounts.length > 0) {
	    currentObservedAccount = katanaAccounts[0].name;
	}

	String lastObservedAccount = prefs.getString(PREF_LAST_OBSERVED_KATANAT_ACCOUNT, null);

	Log.d(TAG, "checkKatanaAccount! FB Was: " + lastObservedAccount + " is: " + currentObservedAccount);

	// A missing current account always enters this branch, even when no name was stored before.
	if(currentObservedAccount == null ||!currentObservedAccount.equals(lastObservedAccount)) {
	    //changed! anything changed we need to update
	    //either another user or user disconnected App
	    if(currentObservedAccount == null || "".equals(currentObservedAccount)) {
		//remove observer
		prefs.edit().remove(PREF_LAST_OBSERVED_KATANAT_ACCOUNT).commit();
	    } else {
		//update oberver
		prefs.edit().putString(PREF_LAST_OBSERVED_KATANAT_ACCOUNT, currentObservedAccount).commit();
	    }
	    //remove existing Account since Katanat account changed
	    if(lastObservedAccount != null) {
		Log.d(TAG, "checkKatanaAccount! Katana changed!");
		// Runs only when a name had been stored, so the first sighting just records it.
		Authenticate.removeAccount(context);
	    }
	    return true;
	}
	return false;
    }


    /**
     * Sums the three stored counts; each key never written adds -1, so the total can be negative.
     */
    private int getInqSocialAccountsNumber(Context context) {
	int numberOfINQAccounts = 0;
	String[] prefs = new String[]{PREF_INQ_FB_ACCOUNTS_NUMBER, PREF_INQ_FS_ACCOUNTS_NUMBER, PREF_INQ_TW_ACCOUNTS_NUMBER};
	for(String pref : prefs) {
	    numberOfINQAccounts += context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(pref, -1);
	}
	return numberOfINQAccounts;
    }

    private boolean checkINQAccount(Context context, AccountManager am, String prefs, String accountType, String accountTokenType) {
	Account[] accounts = am.getAccountsByType(accountType);

	// Defaults to 0 here, unlike the -1 used when summing.
	int numbersOld = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(prefs, 0);
	int numbersNew = accounts == null? 0 : accounts.length;

	Log.d(TAG, "checkINQAccount! INQ "+accountType+" Was: " + numbersOld + " is: " + numbersNew);

	// Checked on every run, not only when the count changed.
	if("com.tellerix.android.facebook".equals(accountType) && numbersNew == 0) {
	    //log out of facebook need to stop periodicSync Service
	    SyncService.stopPeriodicSync(this);
	}

	if(numbersOld != numbersNew) {
	    context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(prefs, numbersNew).commit();
	}

	// With exactly one account its token is fetched, and a missing token reports a change even
	// when the count is the same; with two or more, no token check is made.
	if(numbersNew == 1) {
	    // this might be a delete or some change
	    // let us verify
	    if(!isAccountAuthenticated(am, accounts[0], accountTokenType)) {
		Log.d(TAG, "Account is not authenticated anymore");
		return true;
	    }
	}

	if(numbersOld != numbersNew) {
	    Log.d(TAG, "checkINQAccount! INQ "+accountType+" changed!");
	    return true;
	}
	return false;
    }

    private boolean isAccountAuthenticated(AccountManager am, Account accounts, String accountTokenType) {
	// No options, activity, callback or handler are passed, so getResult blocks, and a result that
	// asks for user interaction carries no token.
	AccountManagerFuture<Bundle> future = am.getAuthToken(accounts, accountTokenType, null, null, null, null);
	try {
	    Bundle result = future.getResult();
	    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
	    if(token != null) {
		return true;
	    }
	} catch (OperationCanceledException e) {
	    Log.d(TAG, "OperationCanceledExceptions", e);
	} catch (AuthenticatorException e) {
	    Log.d(TAG, "AuthenticatorException", e);
	} catch (IOException e) {
	    Log.d(TAG, "IOException", e);
	}
	// A cancelled request, an authenticator error or an I/O error all count as not authenticated.
	return false;
    }

    private void logoutAndClean(Context ctx, String network) {
	// Builds a path of the form logout/ followed by the network code, for example logout/FB, and
	// asks the provider to delete it.
	Uri uri = new Uri.Builder().scheme("content").authority("com.tellerix.android.facebook.provider").path("logout/").appendPath(network).build();
	ctx.getContentResolver().delete(uri, null, null);
    }
}
