package com.tellerix.android.newsfeed.sync;

import static com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncTrigger.AUTO;
import static com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncTrigger.INITIAL;
import static com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncTrigger.MANUAL;
import static com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncTrigger.MANUAL_OLDER_POSTS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncResult;
import com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncTrigger;
import com.tellerix.android.facebook.provider.NewsFeedSyncUtils;
import com.tellerix.android.newsfeed.model.AdapterItem;
import com.tellerix.android.newsfeed.model.FacebookNewsFeedConverter;
import com.tellerix.android.newsfeed.sync.DbSyncHelper.DBSyncListener;

import java.util.List;

/**
 * Class that allows to synchronize news feed with database and perform
 * automatic synchronization when requested.
 */
public class SyncManager {
    // NewsFeedScreen.TAG written out: that screen stays out of the build.
    static final String TAG = "NewsFeedScreen." + SyncManager.class.getSimpleName();
    static final boolean DEBUG = false;

    private static final int MSG_TIMEOUT = 0;
    /**
     * 80 seconds. This is how long a fetch may wait for the service's result broadcast before a
     * timeout result is reported.
     */
    private static final long MANUAL_SYNC_TIMEOUT = 80 * 1000;

    private Context mContext;
    private FacebookNewsFeedConverter mConverter;

    private DbSyncHelper mDbSyncHelper;
    private SyncManagerListener mSyncManagerListener;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Created on the constructing thread, so timeout messages are handled on that thread's looper.
     */
    private Handler mTimeoutHandler;

    /**
     * Creates a new instance of automatic synchronizer.
     * 
     * @param context      Activity context used to communicate with services
     */
    public SyncManager(Context context, FacebookNewsFeedConverter converter) {
        mContext = context;
        mConverter = converter;

        mDbSyncHelper = new DbSyncHelper(mContext, mConverter);
        mBroadcastReceiver = createBroadcastReceiver();
        // The receiver stays registered until onDestroy. onPause does not unregister it, so
        // results still arrive while paused.
        registerBroadCastReceiver();

        initExpiredHandler();
    }

    /**
     * Sets auto-sync manager listener, which will be notified about news feed
     * results and failures.
     */
    public void setAutoSyncManagerListener(SyncManagerListener autoSyncManagerListener) {
        mSyncManagerListener = autoSyncManagerListener;
    }

    /**
     * Triggers async db sync which calls #Listener.onNewsFeedResult() method
     * when it is done (possibly with error).
     */
    public void requestDatabaseSync(boolean fetchFromFacebookIfEmpty) {
        requestDatabaseSync(MANUAL, fetchFromFacebookIfEmpty);
    }

    /**
     * Triggers async db sync which calls #Listener.onNewsFeedResult() method
     * when it is done (possibly with error).
     */
    private void requestDatabaseSync(final NewsfeedSyncTrigger trigger, final boolean fetchFromFacebookIfEmpty) {
        DBSyncListener listener = createDBSyncListener(trigger, fetchFromFacebookIfEmpty);
        mDbSyncHelper.startAsyncSyncWithDatabase(listener);
    }

    private DBSyncListener createDBSyncListener(final NewsfeedSyncTrigger trigger, final boolean fetchFromFacebookIfEmpty) {
        // These callbacks run on the DbSyncHelper worker thread. mSyncManagerListener must be set
        // before any sync is requested, because it is used without a null check.
        return new DBSyncListener() {
            @Override
            public void onSuccess(List<AdapterItem> feed) {
                // An empty database with fetchFromFacebookIfEmpty set starts an initial fetch
                // instead of reporting the empty list. Its result comes back later through the
                // broadcast receiver.
                if (feed.size() == 0 && fetchFromFacebookIfEmpty) {
                    requestInitialPostsFetch();
                } else {
                    mSyncManagerListener.onNewsFeedResult(new NewsFeedResult(feed, trigger));
                }
            }

            @Override
            public void onAuthenticationFailure() {
                mSyncManagerListener.onNewsFeedResult(new NewsFeedResult(NewsFeedResult.STATUS_NOT_AUTHENTICATED, trigger));
            }

            @Override
            public void onCommunicationFailure() {
                mSyncManagerListener.onNewsFeedResult(new NewsFeedResult(NewsFeedResult.STATUS_IO_FAILURE, trigger));
            }
        };
    }

    /**
     * Fetches news feed from Facebook and stores retrieved items to database
     * and then outputs db listener with result (it is automatically triggered
     * in case newer post are successfully fetched).
     */
    public void requestNewPostsFetch() {
        fetchPosts(MANUAL);
    }

    /**
     * Explicitly triggers automatic synchronization to make sure that initial posts
     * were fetched from the server.
     */
    public void requestInitialPostsFetch() {
        fetchPosts(INITIAL);
    }

    /**
     * Explicitly triggers manual synchronization for older posts
     */
    public void requestOlderPostsFetch() {
        fetchPosts(MANUAL_OLDER_POSTS);
    }

    /**
     * Cancels manual sync and calls database sync helper onPause method
     */
    public void onPause() {
        // Drops any pending timeout, so no timeout result is reported for a fetch started before
        // the pause.
        cancelManualSyncTimeouts();
        mDbSyncHelper.onPause();
    }

    /**
     * Calls database sync helper onResume method
     */
    public void onResume() {
        mDbSyncHelper.onResume();
    }

    /**
     * Should be called when activity is destroyed.
     */
    public void onDestroy() {
        unRegisterBroadCastReceiver();
    }

    /**
     * Fetches news feed from Facebook and stores retrieved items to database
     * and then outputs db listener with result (it is automatically triggered
     * in case newer post are successfully fetched).
     */
    private void fetchPosts(NewsfeedSyncTrigger trigger) {
        // The timeout is scheduled before the service starts, so a result broadcast can always
        // cancel it.
        scheduleManualSyncTimeout(trigger);
        NewsFeedSyncUtils.startNewsFeedSyncService(mContext, trigger);
    }

    private void handleNewsfeedRefreshResult(NewsfeedSyncResult result, NewsfeedSyncTrigger trigger) {
        // AUTO results come from syncs this class didn't start, so they leave a pending fetch
        // timeout running.
        if (trigger != AUTO) {
            cancelManualSyncTimeouts();
        }

        switch (result) {
            case SUCCESS:
                // After a successful fetch, reload from the database with the same trigger.
                // Passing false stops an empty result from starting yet another fetch.
                requestDatabaseSync(trigger, false);
                break;
            case AUTH_FAIL:
                mSyncManagerListener.onNewsFeedResult(new NewsFeedResult(NewsFeedResult.STATUS_NOT_AUTHENTICATED, trigger));
                break;
            case CONNECTION_FAIL:
                mSyncManagerListener.onNewsFeedResult(new NewsFeedResult(NewsFeedResult.STATUS_IO_FAILURE, trigger));
                break;
        }
    }

    private void scheduleManualSyncTimeout(NewsfeedSyncTrigger trigger) {
        // Only one timeout is pending at a time. A new fetch replaces the previous fetch's timeout
        // and its trigger.
        cancelManualSyncTimeouts();

        Message msg = mTimeoutHandler.obtainMessage(MSG_TIMEOUT);
        msg.obj = trigger;
        mTimeoutHandler.sendMessageDelayed(msg, MANUAL_SYNC_TIMEOUT);
    }

    private void cancelManualSyncTimeouts() {
        mTimeoutHandler.removeMessages(MSG_TIMEOUT);
    }

    private void handleTimeout(NewsfeedSyncTrigger trigger) {
        mSyncManagerListener.onNewsFeedResult(new NewsFeedResult(NewsFeedResult.STATUS_TIMEOUT_FAILURE, trigger));
    }

    private void initExpiredHandler() {
        mTimeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_TIMEOUT:
                    // msg.obj carries the trigger stored by scheduleManualSyncTimeout.
                    handleTimeout((NewsfeedSyncTrigger) msg.obj);
                    break;
                }
            }
        };
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NewsfeedSyncTrigger trigger;
                NewsfeedSyncResult result;
                // Broadcasts with a missing or unknown trigger or result extra are ignored.
                try {
                    trigger = SyncUtil.extractSyncTrigger(intent);
                    result = SyncUtil.extractSyncResult(intent);
                } catch (IllegalArgumentException e) {
                    return;
                } catch (NullPointerException e) {
                    return;
                }

                handleNewsfeedRefreshResult(result, trigger);
            }
        };
    }

    private void registerBroadCastReceiver() {
        IntentFilter filter = new IntentFilter("com.tellerix.android.facebook.action.FB_NEWSFEED_SYNC");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unRegisterBroadCastReceiver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Interface that notifies listener about result of news feed requests.
     */
    public interface SyncManagerListener {
        /**
         * Called every time news feed result gets updated, which can happen
         * with auto-sync mechanism or when explicitly requested.
         *
         * @param result      Actual new feed result if status == {@link NewsFeedResult#STATUS_OK},
         *                    otherwise only the status is present.
         */
        public void onNewsFeedResult(NewsFeedResult result);
    }

    /**
     * Status and feed pair delivered when new feed gets updated via
     * auto-synchronizer.
     */
    public class NewsFeedResult {

        public static final int STATUS_OK = 1;

        public static final int STATUS_NOT_AUTHENTICATED = 2;

        public static final int STATUS_IO_FAILURE = 3;

        public static final int STATUS_TIMEOUT_FAILURE = 4;

        public final List<AdapterItem> feed;

        public final int status;

        public final NewsfeedSyncTrigger trigger;

        public NewsFeedResult(List<AdapterItem> feed, NewsfeedSyncTrigger trigger) {
            this.feed = feed;
            this.status = STATUS_OK;
            this.trigger = trigger;
        }

        /**
         * feed is null for every status other than STATUS_OK.
         */
        public NewsFeedResult(int status, NewsfeedSyncTrigger trigger) {
            feed = null;
            this.status = status;
            this.trigger = trigger;
        }
    }
}
