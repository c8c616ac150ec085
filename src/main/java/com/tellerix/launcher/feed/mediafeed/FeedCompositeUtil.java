/*
 * Combines the Facebook, Instagram and Twitter accounts into one feed utility. It counts as logged
 * in or syncing when any one of the three is, and executeSync sends a request to each account that
 * is logged in. Sync-state changes reach a caller-supplied Handler through an observer that
 * listens both to system sync status and to the Twitter sync-state URI, and each change sends
 * empty message 0. setNotificationHandler should come before registerObservers, since the
 * callbacks post to that handler directly. registerObservers must run before unregisterObservers
 * so that the status listener handle exists.
 */
package com.tellerix.launcher.feed.mediafeed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.os.Handler;

import com.tellerix.android.inqtwitterfeedlib.TwitterContract;
import com.tellerix.android.shs.shout.utils.ShoutUtils;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.launcher.feed.commons.IFeedUtil;
import com.tellerix.launcher.feed.commons.SyncStateObserver;

public class FeedCompositeUtil implements IFeedUtil {

	private static final class MySyncStateObserver implements SyncStateObserver {
		private ContentObserver mTwitterSyncListener = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				mNotificationHandler.sendEmptyMessage(0);
			}
		};
		
		/**
		 * Handle returned by addStatusChangeListener; removeStatusChangeListener needs it to
		 * detach mStatusChangeListener.
		 */
		private Object mStatusChangeListenerStub;
		
		private SyncStatusObserver mStatusChangeListener = new SyncStatusObserver() {
			@Override
			public void onStatusChanged(int which) {
				mNotificationHandler.sendEmptyMessage(0);
			}
		};
		
		private Handler mNotificationHandler;
		
	    @Override
	    public void setNotificationHandler(Handler notificationHandler) {
	    	mNotificationHandler=notificationHandler;
	    }
		
	    @Override
		public void unregisterObservers(Context ctx) {
	    	ContentResolver.removeStatusChangeListener(mStatusChangeListenerStub);
			ctx.getContentResolver().unregisterContentObserver(this.mTwitterSyncListener);
		}

	    @Override
		public void registerObservers(Context ctx) {
			// Both pending and active sync states are watched, joined as one bit mask.
			this.mStatusChangeListenerStub = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING|ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this.mStatusChangeListener);
			ctx.getContentResolver().registerContentObserver(TwitterContract.MEDIA_FEED_SYNC_STATE_URI, true, this.mTwitterSyncListener);
		}
	}

	@Override
	public boolean isLogged(Context ctx) {
		// Short-circuits, so the Instagram and Twitter checks run only while the earlier checks
		// return false.
		return AccountHelper.isLogged(ctx, FacebookSettings.INSTANCE) || com.tellerix.android.instagram.util.AccountHelper.isLogged(ctx) || ShoutUtils.isCurrentTwitterSessionActive(ctx);
	}

	@Override
	public boolean isSyncInProgress(Context ctx) {
		// TwitterUtil casts ctx to Activity, so ctx must be an Activity here.
		return AccountHelper.isSyncInProgress(ctx, FacebookSettings.INSTANCE) || com.tellerix.android.instagram.util.AccountHelper.isSyncInProgress(ctx) || TwitterUtil.isSyncInProgress(ctx);
	}

	@Override
	public void executeSync(Context ctx) {
		if (AccountHelper.isLogged(ctx, FacebookSettings.INSTANCE)) {
			AccountHelper.requestSync(ctx, FacebookSettings.INSTANCE);
		}
		if (com.tellerix.android.instagram.util.AccountHelper.isLogged(ctx)) {
			com.tellerix.android.instagram.util.AccountHelper.requestSync(ctx);
		}
		if (ShoutUtils.isCurrentTwitterSessionActive(ctx)) {
			// need to delegate this call to the containing activity
			TwitterUtil.requestSync(ctx);
		}
		
	}

	@Override
	public SyncStateObserver createSyncStateObserver() {
		return new MySyncStateObserver();
	}

}
