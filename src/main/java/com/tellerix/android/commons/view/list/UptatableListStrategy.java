package com.tellerix.android.commons.view.list;

/**
 * Interface that defines a strategy to use to trigger an update with the
 * UpdatablePullToRefreshListView.
 * 
 */
public interface UptatableListStrategy {

	/**
	 * Initializes the strategy. A reference to the listView is provided, as
	 * some strategies may need to show the updatingFooterView of the
	 * UpdatablePullToRefreshListView.
	 * 
	 * @param updatableListView
	 *            a reference to the updatablePullToRefreshListView that will use
	 *            this strategy.
	 */
	void init(UpdatablePullToRefreshListView updatableListView);

	/**
	 * Must be called before an UpdatableListStrategy should be discarded. Used
	 * to clean up any resources that a strategy may use.
	 */
	void destroy();

	/**
	 * Called every time onScroll of the listView is called. Alerts the strategy
	 * to the fact that the list is being scrolled and may need to show the
	 * updatingFooterView of the UpdatablePullToRefreshListView.
	 * 
	 * @param firstVisibleItem index of the first visible item
	 * @param visibleItemCount number of visible items
	 * @param totalItemCount number of items in the list
	 */
	void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);

	/**
	 * Called every time overScrollBy of the listView is called. Alerts the
	 * strategy to the fact that the list is being scrolled and may need to show
	 * the updatingFooterView of the UpdatablePullToRefreshListView.
	 * 
	 * @param scrollRangeY
	 *            the change in vertical scroll position (deltaY).
	 * @param isTouchEvent
	 *            true if this overScroll is the result of a touch event
	 */
	void onOverScrollBy(int scrollRangeY, boolean isTouchEvent);

	/**
	 * Called when the onUpdateListener of the UpdatablePullToRefreshListView
	 * changes. This listener is called to fire lazy update.
	 * 
	 * @param newOnUpdateListener
	 *            new OnUpdateListener to use in the UpdatablePullToRefreshListView
	 */
	void onUpdateListenerChanged(UpdatablePullToRefreshListView.OnUpdateListener newOnUpdateListener);

	/**
	 * Called when updateCompleted() of the listView is called.
	 */
	void onUpdateCompleted();

}
