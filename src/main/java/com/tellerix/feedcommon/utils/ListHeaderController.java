/*
 * Ties a pull-to-refresh list header to the account's sync state. A pull starts a sync when the
 * network is available, and sync status changes reported by ContentResolver move the header
 * between refreshing and done. setListView must be called before onResume or any refresh, since
 * every state check uses the header controller it creates. onResume registers the status observer
 * and onPause removes it with the handle onResume saved.
 */
package com.tellerix.feedcommon.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.feedcommon.R;
import com.tellerix.feedcommon.FeedSettings;
import com.tellerix.feedcommon.account.AccountHelper;

public class ListHeaderController implements IRubberWidgetController.OnRubberListRefreshListener {
	private Context mContext;
	private RubberHeaderController mHeaderController;
	private FeedSettings mSettings;
	private SyncStatusObserver mStatusChangeListener;
    /**
     * The handle returned by addStatusChangeListener, needed to unregister the observer.
     */
    private Object mStatusChangeListenerStub;

	public ListHeaderController(Context context, FeedSettings settings) {
		mContext = context;
		mSettings = settings;
		
		mStatusChangeListener = new SyncStatusObserver() {
            // A no-argument Handler is bound to the thread that builds this controller, so
            // checkSyncState runs there and not on the thread that reports sync status.
            Handler mCheckSyncStateHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                	checkSyncState();
                }
            };
            
			@Override
			public void onStatusChanged(int which) {
				mCheckSyncStateHandler.sendEmptyMessage(0);
			}
        };
	}

	public void setListView(RubberListView list) {
		mHeaderController = new RubberHeaderController(list);
		mHeaderController.setOnRefreshListener(this);
	}
	
	public void onPause() {
		ContentResolver.removeStatusChangeListener(mStatusChangeListenerStub);
	}
	
	/**
	 * Listens for both pending and active syncs, then checks at once so the header matches the
	 * state reached while paused.
	 */
	public void onResume() {
        mStatusChangeListenerStub = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                mStatusChangeListener);
        checkSyncState();
	}
	
	/**
	 * Shows the refreshing state while a sync runs for these settings, otherwise ends any refresh
	 * animation.
	 */
	void checkSyncState() {
		if (AccountHelper.isSyncInProgress(mContext, mSettings)) {
			mHeaderController.setWidgetState(IRubberWidgetController.WidgetState.REFRESHING);
		} else {
			mHeaderController.onRefreshComplete();
		}
	}
	
	public void notifyLoadFinished() {
		checkSyncState();
	}
	
	@Override
	public void onRefresh() {
		// Without a network no sync is requested, and the header is reset at once because no
		// status change will arrive to reset it.
		if (HTTPHelper.isNetworkAvailable(mContext)) {
			AccountHelper.requestSync(mContext, mSettings);
		} else {
			Toast.makeText(mContext, R.string.facebook_no_network_connection, Toast.LENGTH_SHORT).show();
			mHeaderController.onRefreshComplete();
		}
	}
}
