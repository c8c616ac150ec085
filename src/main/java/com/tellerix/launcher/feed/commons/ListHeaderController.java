/*
 * Ties a pull-to-refresh list header to the feed's sync state. Pulling the header starts a sync
 * and tells the refresh listener. Each sync-state change sets the header to refreshing or
 * finished. setListView must be called before any sync-state change arrives, because the update is
 * posted to the list.
 */
package com.tellerix.launcher.feed.commons;

import android.content.Context;

import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;

public class ListHeaderController extends BaseSyncAwareController
        implements IRubberWidgetController.OnRubberListRefreshListener {

    private RubberListView mList;
    RubberHeaderController mHeaderController;
    private final OnRefreshTriggeredListener mRefreshListener;

    public interface OnRefreshTriggeredListener {
        void handleRefreshTriggered();
    }

    public ListHeaderController(Context ctx,
            IFeedUtil feedUtil, OnRefreshTriggeredListener refreshListener) {
        super(ctx, feedUtil);
        mRefreshListener = refreshListener;
    }

    public void setListView(RubberListView list) {
        mList = list;
        mHeaderController = new RubberHeaderController(list);
        mHeaderController.setOnRefreshListener(this);
    }

    public void notifyLoadFinished() {
        // Re-checks the sync state through the base class after a load has finished.
        checkSyncState();
    }

    @Override
    public void onRefresh() {
        // The sync is started before the listener is told, so the listener sees a sync already
        // requested.
        mFeedUtil.executeSync(mContext);
        mRefreshListener.handleRefreshTriggered();
    }

    @Override
    protected void onSyncStateChanged(final boolean syncInProgress) {

        // Posting runs the header change on the list's UI thread, whatever thread reported the
        // sync change.
        mList.post(new Runnable() {

            @Override
            public void run() {
                if (syncInProgress) {
                    mHeaderController.setWidgetState(IRubberWidgetController.WidgetState.REFRESHING);
                } else {
                    mHeaderController.onRefreshComplete();
                }
            }
        });
    }
}
