/*
 * Pull-to-load strategy for UpdatablePullToRefreshListView. A downward overscroll from a touch,
 * while no update runs, shows the footer and marks an update as started. On init, destroy and
 * update completion, the footer is shown or hidden to match isUpdating, so init must run before
 * any other callback.
 */
package com.tellerix.android.commons.view.list;

public class OverscrollUpdateStrategy implements UptatableListStrategy {

    
    private UpdatablePullToRefreshListView mUpdatableListView;
    @Override
    public void init(UpdatablePullToRefreshListView updatableListView) {
        mUpdatableListView = updatableListView;
        checkShowFooterView();
        
    }

    
    @Override
    public void destroy() {
        checkShowFooterView();
    }

    @Override
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      //do nothing
        
    }

    @Override
    public void onOverScrollBy(int deltaY, boolean isTouchEvent) {
        //allow to update if over down deltaY>0
        if (isTouchEvent && deltaY>0 && !mUpdatableListView.isUpdating()){
            mUpdatableListView.showUpdateFooterView();
            mUpdatableListView.updateStarted();
        }
        
    }

    @Override
    public void onUpdateListenerChanged(UpdatablePullToRefreshListView.OnUpdateListener updateListener) {
        //do nothing
    }

    @Override
    public void onUpdateCompleted() {
        checkShowFooterView();
    }

    private void checkShowFooterView(){
        if (mUpdatableListView.isUpdating()){
            mUpdatableListView.showUpdateFooterView();
        } else {
            mUpdatableListView.hideFooterView();
        }
    }
}
