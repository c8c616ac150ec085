/*
 * Loads the news feed stored in the database and converts it into adapter items, either blocking
 * on the calling thread or as a task on a single-thread executor that reports back through
 * DBSyncListener. The async path wraps the blocking method in a runnable, so both share the same
 * authentication check, conversion and cleanup. onPause and onResume are passed straight to the
 * executor.
 */
package com.tellerix.android.newsfeed.sync;

import android.content.Context;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookNewsFeed;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.newsfeed.model.AdapterItem;
import com.tellerix.android.newsfeed.model.FacebookNewsFeedConverter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class DbSyncHelper {
    private Context mContext;
    private FacebookNewsFeedConverter mConverter;

    private PausableThreadPoolExecutor mExecutor;
    public DbSyncHelper(Context context, FacebookNewsFeedConverter converter) {
        mContext = context;
        mConverter = converter;

        // One worker and a one-slot queue: at most one sync runs and one waits, and a request the
        // executor rejects is dropped in startAsyncSyncWithDatabase.
        mExecutor = new PausableThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));
    }

    public void onPause() {
        mExecutor.onPause();
    }

    public void onResume() {
        mExecutor.onResume();
    }

    public List<AdapterItem> startBlockingSyncWithDatabase() throws AuthenticationFailure, IOException {
        FacebookLib fblib = FacebookLib.getAuthenticatedLib(mContext);
        if (fblib == null) {
            throw new AuthenticationFailure();
        }

        FacebookNewsFeed newsFeed = fblib.getNewsFeed(INQFacebookContract.DATA_DB_ONLY, -1);
        List<AdapterItem> adapterItems;
        try {
            adapterItems = mConverter.convert(newsFeed, fblib);
        } finally {
            // Closing in finally releases the feed even when conversion throws.
            newsFeed.close();
        }

        return adapterItems;
    }
    public void startAsyncSyncWithDatabase(final DBSyncListener listener) {
        try {
            mExecutor.execute(getSyncToDBRunnable(listener));
        } catch (RejectedExecutionException e) {
            // task queue already has one database sync request pending so we
            // can safely ignore this one
        }
    }

    /**
     * The listener is called on the executor's worker thread; an authentication failure, including
     * a missing authenticated lib, maps to onAuthenticationFailure and an IOException to
     * onCommunicationFailure.
     */
    private Runnable getSyncToDBRunnable(final DBSyncListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onSuccess(startBlockingSyncWithDatabase());
                } catch (AuthenticationFailure e) {
                    listener.onAuthenticationFailure();
                } catch (IOException e) {
                    listener.onCommunicationFailure();
                }
            }
        };
    }

    public interface DBSyncListener {

        void onSuccess(List<AdapterItem> feed);

        void onAuthenticationFailure();

        void onCommunicationFailure();
    }
}
