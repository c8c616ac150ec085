/*
 * Ties a pull-to-refresh list header to the sync state. A pull requests a sync for every Instagram
 * account. onResume registers an observer for pending and active sync changes and checks the state
 * at once. Each change re-checks isSyncInProgress and shows either refreshing or complete.
 * setListView must be called before onResume, since checkSyncState uses the header controller it
 * creates. onPause removes the observer using the handle kept from onResume.
 */
package com.tellerix.android.instagram.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.util.Log;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;

@EBean
public class InstagramListHeaderController implements IRubberWidgetController.OnRubberListRefreshListener {

	private static String TAG = "InstagramListHeaderController";

	private RubberHeaderController mHeaderController;

	private SyncStatusObserver mStatusChangeListener;

	private Object mStatusChangeListenerStub;

	private Context mContext;

	public InstagramListHeaderController(Context context) {
		mContext = context;
		mStatusChangeListener = new SyncStatusObserver() {
			@Override
			public void onStatusChanged(int which) {
				Log.d(TAG, "sync status changed");
				// Sync observers are called off the main thread; the @UiThread annotation makes
				// the generated subclass post checkSyncState to a Handler.
				checkSyncState();
			}
		};
	}

	public void setListView(RubberListView listView) {
		mHeaderController = new RubberHeaderController(listView);
		mHeaderController.setOnRefreshListener(this);
	}

	public void onPause() {
		ContentResolver.removeStatusChangeListener(mStatusChangeListenerStub);	
	}

	public void onResume() {
		mStatusChangeListenerStub = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
				mStatusChangeListener);
		checkSyncState();
	}
	
	@UiThread
	void checkSyncState() {
		// A pending sync also shows the header as refreshing, so it changes state as soon as a
		// pull requests a sync.
		if (AccountHelper.isSyncInProgress(mContext)) {
			Log.d(TAG, "sync is in progress");
			mHeaderController.setWidgetState(IRubberWidgetController.WidgetState.REFRESHING);
		} else {
			Log.d(TAG, "sync was done");
			mHeaderController.onRefreshComplete();
		}
	}

	public void notifyLoadFinished() {
		checkSyncState();
	}

	@Override
	public void onRefresh() {
		Log.d(TAG, "onRefresh triggered");
		AccountHelper.requestSync(mContext);
	}
}
