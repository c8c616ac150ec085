package com.tellerix.android.facebook.service;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.os.IBinder;

public class ContactsService extends Service {

    /**
     * Subclasses must assign this, because onBind returns null while it is unset.
     */
    protected AbstractThreadedSyncAdapter sSyncAdapter;

    /**
     * Returns the sync adapter binder, or null if no sync adapter is set.
     */
    @Override
    public IBinder onBind(Intent intent) {
	IBinder ret = null;
	ret = (sSyncAdapter == null) ? null : sSyncAdapter.getSyncAdapterBinder();
	return ret;
    }
    
}
