package com.tellerix.android.instagram.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.instagram.util.InstagramAccount;
import com.tellerix.feedcommon.sync.SyncPerformerException;

/**
 * Sync adapter of the Instagram provider: each sync of an account fetches its home feed.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = SyncAdapter.class.getSimpleName();

	public SyncAdapter(Context context) {
		super(context, true);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// FeedSyncPerformer needs the account's token; without one the user has to sign in again.
		if (InstagramAccount.acquireInstagramAccount(AccountManager.get(getContext()), account) == null) {
			syncResult.stats.numAuthExceptions++;
			return;
		}
		try {
			// The performer records its own errors in syncResult.
			new FeedSyncPerformer(getContext(), account).performSync(syncResult);
		} catch (SyncPerformerException e) {
			Log.w(TAG, "Instagram feed sync failed", e);
		}
	}
}
