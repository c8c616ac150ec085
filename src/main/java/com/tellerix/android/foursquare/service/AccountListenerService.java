/*
 * Keeps a stored count of accounts of the foursquare account type and compares it with the current
 * count on each broadcast. When the count falls to zero it sends a delete to the provider's logout
 * URI. The previous count lives in private shared preferences, so it persists between broadcasts
 * and process restarts.
 */
package com.tellerix.android.foursquare.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AccountListenerService extends BroadcastReceiver {

	private static final boolean DEBUG = false;
	private static final String TAG = AccountListenerService.class.getSimpleName();
	private static final String SHARED_PREFERENCES_NAME = "accountlistener";
	private static final String PREF_INQFS_ACCOUNTS_NUMBER = "inqfs_accounts";

	@Override
	public void onReceive(Context context, Intent intent) {
		Account[] accounts =
			AccountManager.get(context).getAccountsByType("com.tellerix.android.foursquare");
		// A null account array is counted as zero accounts, so it can still trigger the logout.
		int numberOfAccounts = (null == accounts) ? 0 : accounts.length;
		// The previous count must be read before the new one is stored on the next line, or the
		// comparison below would always see equal values.
		int lastNumberOfAccounts = getLastNumberOfFoursquareAccounts(context);
		setLastNumberOfFoursquareAccounts(context, numberOfAccounts);
		
		// On the first broadcast the stored value is -1, so nothing happens. A drop from 1 to 0
		// logs out. A drop from 2 to 1 only updates the stored count.
		if (numberOfAccounts < lastNumberOfAccounts)
			// An account has been removed; log out once none are left
			if (numberOfAccounts == 0) {
				String uri = new Uri.Builder()
					.scheme("content").authority("com.tellerix.android.foursquare.provider").path("logout/").build()
					.toString();
				
				context.getContentResolver().delete(Uri.parse(uri), null, null);
			}
	}

	private int getLastNumberOfFoursquareAccounts(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// -1 marks that no count has ever been stored.
		return sharedPrefs.getInt(PREF_INQFS_ACCOUNTS_NUMBER, -1);
	}

	private boolean setLastNumberOfFoursquareAccounts(Context context, int lastNumberOfAccounts) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously and returns whether it succeeded, but onReceive ignores
		// the result.
		return sharedPrefs.edit().putInt(PREF_INQFS_ACCOUNTS_NUMBER, lastNumberOfAccounts).commit();
	}
}
