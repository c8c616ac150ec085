package com.tellerix.facebook.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Sync adapter of the news feed (authority com.tellerix.android.facebook.provider, manifest:
 * android.content.SyncAdapter, @xml/facebook_sync_adapter): each sync runs FacebookSyncPerformer.
 */
public class FacebookSyncService extends Service {

    private static final String TAG = FacebookSyncService.class.getSimpleName();

    private SyncAdapter mSyncAdapter;

    static class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            try {
                new FacebookSyncPerformer(getContext(), account).performSync(syncResult);
            } catch (AbstractFacebookSyncPerformer.SyncPerformerException e) {
                Log.w(TAG, "Facebook sync failed", e);
            }
        }
    }

    @Override
    public void onCreate() {
        mSyncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
