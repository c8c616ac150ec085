package com.tellerix.android.commons.view.list;

/**
 * Implementation of UptatableListStrategy. Looks for when tail item become
 * visible and fires { com.tellerix.android.commons.view.list.
 * UpdatablePullToRefreshListView.OnUpdateListener#onUpdate()} event.
 * 
 */
public class TailItemVisibleUpdateStrategy implements
		UptatableListStrategy {

	private UpdatablePullToRefreshListView mUpdatableListView;
	/**
	 * With the default of 0, an update fires only once the last item is visible.
	 */
	private int mLoadingThreshold = 0;

	public TailItemVisibleUpdateStrategy() {
	}

	/**
	 * Sets the threshold below which onUpdate should be fired. For example, if
	 * the threshold is set to 1 and the list has 4 items, onUpdate will be
	 * fired when this item comes into view (indexed from 0) of the list:
	 * 
	 * <pre>
	 * 0 -&gt; |****|
	 * 1 -&gt; |****|
	 * 2 -&gt; |~~~~|
	 * 3 -&gt; |~~~~|
	 * </pre>
	 * 
	 * @param loadingThreshold
	 *            the threshold before list end at which onUpdate listener should
	 *            be fired
	 */
	public void setLoadingThreshold(int loadingThreshold) {
		this.mLoadingThreshold = loadingThreshold;
	}


	@Override
	public void init(UpdatablePullToRefreshListView updatableListView) {
		mUpdatableListView = updatableListView;
		// The footer is shown or hidden immediately, depending on whether an update listener is
		// already set.
		checkShowFooterView();
	}

	@Override
	public void destroy() {
		// Removes the footer only if it is currently shown.
		if (mUpdatableListView.isUpdateFooterViewShown()) {
			mUpdatableListView.hideFooterView();
		}
	}

	@Override
	public void onScroll(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (shouldFireUpdate(firstVisibleItem, visibleItemCount, totalItemCount)) {
			mUpdatableListView.updateStarted();
		}
	}

	private boolean shouldFireUpdate(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Requires init to have run first. The isUpdating check keeps repeated onScroll calls from
		// firing again before updateCompleted. E.g. first 2, visible 2, total 4, threshold 1: 4 >=
		// 3, so it fires.
		return !mUpdatableListView.isUpdating()
				&& firstVisibleItem + visibleItemCount >= totalItemCount
						- mLoadingThreshold;
	}

	@Override
	public void onOverScrollBy(int scrollRangeY, boolean isTouchEvent) {
		// nothing to do
	}

	@Override
	public void onUpdateListenerChanged(UpdatablePullToRefreshListView.OnUpdateListener listener) {
		// The footer follows whether a listener is set, so it is shown after a listener is
		// assigned.
		checkShowFooterView();
	}

	@Override
	public void onUpdateCompleted() {
		// Nothing to do
	}

	private void checkShowFooterView() {
		if (mUpdatableListView.isUpdateListenerSet()) {
			mUpdatableListView.showUpdateFooterView();
		} else {
			mUpdatableListView.hideFooterView();
		}
	}

}
