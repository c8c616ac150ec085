/*
 * Reports and drives sync state for the combined hashtag feed across Facebook, Instagram and
 * Twitter accounts. The feed counts as logged in when any one account is, and a sync request
 * starts a separate sync job for each logged-in network. Sync progress is read by looking for the
 * sync service among the running services. Completion arrives through a content URI that
 * MySyncStateObserver forwards to a handler as an empty message.
 */
package com.tellerix.launcher.feed.hashtagfeed;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.launcher.feed.commons.IFeedUtil;
import com.tellerix.launcher.feed.commons.SyncStateObserver;
import com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService;

import java.util.List;

public class HashTagFeedCompositeUtil implements IFeedUtil {

    /** need to know this class name */
    private static final String SYNC_SERVICE_NAME = HashtagFeedSyncService.class.getName();

    /**
     * Uses the same three account checks as FeedType.hasAccount, joined with OR, so one signed-in
     * network is enough.
     */
    @Override
    public boolean isLogged(Context ctx) {
        return AccountHelper.isLogged(ctx, FacebookSettings.INSTANCE)
                || com.tellerix.android.instagram.util.AccountHelper.isLogged(ctx)
                || AccountHelper.isLogged(ctx, "com.tellerix.android.social.twitter");
    }

    /**
     * TODO getting list of services each time {@link #isSyncInProgress(Context)} is called is quite ineffective.<br />
     * TODO OPTIMIZE when you implement sync indication!
     * 
     * @see com.tellerix.launcher.feed.commons.IFeedUtil#isSyncInProgress(android.content.Context)
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean isSyncInProgress(Context ctx) {
        // Scans every running service, with no cap thanks to Integer.MAX_VALUE, and returns true
        // at the first one whose class name is the sync service's.
        boolean myFeedSyncInProgress = false;
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (RunningServiceInfo serviceInfo : services) {
            if (SYNC_SERVICE_NAME.equals(serviceInfo.service.getClassName())) {
                myFeedSyncInProgress = true;
                break;
            }
        }

        return myFeedSyncInProgress;
    }

    @Override
    public void executeSync(Context ctx) {
        // Each network is checked and started on its own, so two logged-in networks start two
        // syncs and none starts nothing.
        if (AccountHelper.isLogged(ctx, FacebookSettings.INSTANCE))
            HashtagFeedSyncService.startFacebookSync(ctx);
        if (com.tellerix.android.instagram.util.AccountHelper.isLogged(ctx))
            HashtagFeedSyncService.startInstagramSync(ctx);
        if (AccountHelper.isLogged(ctx, "com.tellerix.android.social.twitter"))
            HashtagFeedSyncService.startTwitterSync(ctx);
    }

    @Override
    public SyncStateObserver createSyncStateObserver() {
        return new MySyncStateObserver();
    }

    /**
     * Forwards sync-state changes to a handler. setNotificationHandler must be called before
     * registerObservers, since onChange sends straight to mNotificationHandler.
     */
    private static final class MySyncStateObserver implements SyncStateObserver {

        private Handler mNotificationHandler;

        /**
         * With a null handler, onChange runs on the thread that delivers the notification rather
         * than the main thread, and the message send hands the event over to the handler's thread.
         */
        private ContentObserver mObserver = new ContentObserver(null /* Handler */) {

            @Override
            public void onChange(boolean selfChange) {
                mNotificationHandler.sendEmptyMessage(0 /* TODO maybe discriminate which sync was finished? */);
            }
        };

        @Override
        public void setNotificationHandler(Handler notificationHandler) {
            mNotificationHandler = notificationHandler;
        }

        @Override
        public void registerObservers(Context ctx) {
            ctx.getContentResolver().registerContentObserver(HashtagFeedSyncService.SERVICE_STATE_CHANGE_NOTIFICATION,
                    false /* notifyForDescendants */, mObserver);

        }

        @Override
        public void unregisterObservers(Context ctx) {
            ctx.getContentResolver().unregisterContentObserver(mObserver);
        }
    }
}
