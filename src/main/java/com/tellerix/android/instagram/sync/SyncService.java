package com.tellerix.android.instagram.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Instagram sync adapter to the sync manager.
 */
public class SyncService extends Service {

	private SyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		mSyncAdapter = new SyncAdapter(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
