package com.tellerix.launcher.feed.commons;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Base for controllers that follow sync state. Subclasses react in onSyncStateChanged; onPause and
 * onResume must be called in pairs.
 */
public abstract class BaseSyncAwareController {
	protected final Context mContext;
	protected final IFeedUtil mFeedUtil;
	private SyncStateObserver mSyncStateObserver;
	private Handler mCheckSyncStateHandler;

	public BaseSyncAwareController(
            Context ctx, IFeedUtil feedUtil) {
		mContext = ctx;
		mFeedUtil = feedUtil;
		mSyncStateObserver = feedUtil.createSyncStateObserver();
		// Any notification triggers a fresh query of sync state rather than relying on the message
		// contents. Constructing the Handler requires a Looper thread.
		mCheckSyncStateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				checkSyncState();
			}
		};

		mSyncStateObserver.setNotificationHandler(mCheckSyncStateHandler);
	}

    /**
     * Removes all registered observers from {@link Context}.
     */
    public void onPause() {
    	mSyncStateObserver.unregisterObservers(mContext);
    }

    /**
     * Adds all observers that must be notified about changes in sync state.
     */
    public void onResume() {
    	mSyncStateObserver.registerObservers(mContext);
        // Checked immediately because changes made while paused were not observed.
        checkSyncState();
    }

    /**
     * Retrieves sync state and passes it to {@link #onSyncStateChanged(boolean)}
     */
    protected void checkSyncState() {
        boolean isSyncInProgress = mFeedUtil.isSyncInProgress(mContext);
        onSyncStateChanged(isSyncInProgress);
    }

	public void onDisplay() {
		checkSyncState();
	}

	protected abstract void onSyncStateChanged(boolean isSyncInProgress);

}
