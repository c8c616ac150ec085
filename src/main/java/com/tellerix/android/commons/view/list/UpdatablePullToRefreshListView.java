package com.tellerix.android.commons.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.tellerix.android.commons.view.R;
import com.markupartist.android.widget.PullToRefreshListView;

/**
 * A PullToRefreshListView with an extra update footer view available.
 * <p>
 * The update strategy can be changed using the
 * setUpdateStrategy(UptatableListStrategy strategy) function. To add a
 * listener to listen to update events, use the
 * setOnUpdateListener(UpdatablePullToRefreshListView.OnUpdateListener
 * updateListener) method.
 */
public class UpdatablePullToRefreshListView extends PullToRefreshListView {

	private static final boolean DEBUG = false;
	private static final String TAG = UpdatablePullToRefreshListView.class.getSimpleName();
	
	/**
	 * Maximum number of positions checked in each direction when restorePosition looks up the
	 * saved id.
	 */
	private static int SEARCH_LIMIT = 50;
	
	private boolean mIsUpdating = false;
	private boolean mIsUpdateFooterShown = false;

	private View mUpdatingFooterView;
	private OnUpdateListener mUpdateListener;
	private UptatableListStrategy mUpdateStrategy;
	private int mSavedFirstViewTop;
	private long mSavedFirstItemId;
	private int mSavedFirstPosition;

	
	public UpdatablePullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public UpdatablePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UpdatablePullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Inflates the default update footer view.
	 */
	private void init(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so the list's layout params apply; it joins the list only
		// through showUpdateFooterView.
		mUpdatingFooterView = mInflater.inflate(
				R.layout.pull_to_refresh_footer_view, this, false);
	}

	/**
	 * Sets up the update strategy to use. Cleans up old one if needed.
	 * 
	 * @param uptatableListStrategy
	 *            Strategy to be used. Pass null if no strategy is needed
	 */
	public void setUpdateStrategy(UptatableListStrategy uptatableListStrategy) {
		if (mUpdateStrategy != null) {
			mUpdateStrategy.destroy();
		}

		this.mUpdateStrategy = uptatableListStrategy;

		if (mUpdateStrategy != null) {
			mUpdateStrategy.init(this);
		}
	}

	/**
	 * Sets the update listener to use. The old listener will be overwritten.
	 * 
	 * @param updateListener
	 *            the listener to call when lazy update is needed. Cannot be
	 *            null.
	 * @throws NullPointerException
	 *             if updateListener is null
	 */
	public void setOnUpdateListener(OnUpdateListener updateListener) {
		// Because null is rejected, a listener cannot be cleared once set, and isUpdateListenerSet
		// stays true from then on.
		if (updateListener == null) {
			throw new NullPointerException("updateListener shouldn't be null");
		}

		this.mUpdateListener = updateListener;

		if (mUpdateStrategy != null) {
			mUpdateStrategy.onUpdateListenerChanged(mUpdateListener);
		}
	}

	/**
	 * Method called from the UpdateStrategy when lazy update should be started.
	 * Will also update flag of update state (isUpdating()). Does nothing if the
	 * current update listener is null.
	 */
	public void updateStarted() {
		if (mUpdateListener != null) {
			// The flag is set before onUpdate runs, so scroll events raised during the callback do
			// not start a second update.
			mIsUpdating = true;
			mUpdateListener.onUpdate();
		}
	}

	/**
	 * Alert the UpdatePullToRefreshListView to the fact that the update has
	 * completed or failed.
	 */
	public void updateCompleted() {
		// Cleared before the strategy is notified, so the strategy already sees isUpdating() as
		// false.
		mIsUpdating = false;

		if (mUpdateStrategy != null) {
			mUpdateStrategy.onUpdateCompleted();
		}

		// needed to redraw to show/hide footer view
		invalidateViews();
	}

	/**
	 * Whether or not an update is currently going on. Set to true when update
	 * is triggered, set to false only when updateCompleted() is called.
	 * 
	 * @return True while list is updating, false otherwise
	 */
	public boolean isUpdating() {
		return mIsUpdating;
	}

	/**
	 * @return True if an update listener is currently set, false otherwise
	 */
	public boolean isUpdateListenerSet() {
		return mUpdateListener != null;
	}

	/**
	 * Sets the footer view to use to show that a lazy update is in progress.
	 * 
	 * @param updatingFooterView
	 *            View to show to communicate that an update is in progress.
	 */
	public void setUpdatingFooterView(View updatingFooterView) {
		// The old view is removed even when the footer is not shown; the new one is added only if
		// the shown flag is set.
		if (mUpdatingFooterView != null) {
			removeFooterView(mUpdatingFooterView);
		}

		this.mUpdatingFooterView = updatingFooterView;
		if (isUpdateFooterViewShown()) {
			addFooterView(mUpdatingFooterView);
		}
	}

	/**
	 * Show the footer view to communicate that an update is in progress.
	 */
	public void showUpdateFooterView() {
		// The flag keeps the same footer from being added twice.
		if (!mIsUpdateFooterShown) {
			mIsUpdateFooterShown = true;
			addFooterView(mUpdatingFooterView);
		}
	}

	/**
	 * Hides the update footer view. Can be called even when not showing.
	 */
	public void hideFooterView() {
		if (mIsUpdateFooterShown) {
			removeFooterView(mUpdatingFooterView);
			mIsUpdateFooterShown = false;
		}
	}

	/**
	 * @return True if the first item is visible at the top of the list and
	 *         the pull to refresh state is 4
	 */
	public boolean isRefreshBarVisible() {
		return getFirstVisiblePosition() == 0 && getState() == 4;
	}

	/**
	 * @return true if the update footer view is showing, false otherwise.
	 */
	public boolean isUpdateFooterViewShown() {
		return mIsUpdateFooterShown;
	}

	// -------------------------------------------------------------------
	// Tell the update strategy when overScrollBy and onscroll events are
	// received to update the footer view if needed.

	/*
	 * Propagates the onScroll event to update strategy.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The strategy sees each scroll event before the pull-to-refresh handling in super.
		if (mUpdateStrategy != null) {
			mUpdateStrategy.onScroll(firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (mUpdateStrategy != null) {
			mUpdateStrategy.onOverScrollBy(deltaY, isTouchEvent);
		}

		return super.overScrollBy(deltaX,deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScrollY, isTouchEvent);
	}
	

	/**
	 * Saves and stores the currently visible item id and the top position of
	 * this given item.
	 */
	public void savePosition() {
		int position = getFirstVisiblePosition();
		int count = getCount();

		boolean isNotEmpty = getChildCount() > 0 && count > 0;

		// When the first visible position is 0 or the list is empty, position 0 is saved with a
		// top offset of 0.
		if (isNotEmpty && position > 0) {
			View firstChild = getChildAt(0);
			mSavedFirstViewTop = firstChild.getTop();
			// Clamps to the last position, e.g. position 12 with count 10 saves 9.
			mSavedFirstPosition = (position >= count) ? count - 1 : position;
		} else {
			mSavedFirstViewTop = 0;
			mSavedFirstPosition = 0;
		}
		
		// Requires an adapter. Positions and ids come from the list's adapter, so header rows are
		// counted the same way getFirstVisiblePosition counts them.
		mSavedFirstItemId = getAdapter().getItemId(mSavedFirstPosition);
	}

	/**
	 * Restores the previously saved position.
	 * 
	 * If the adapter has stable ids, the saved item id is searched for within
	 * SEARCH_LIMIT items after and then before the saved position. If it isn't
	 * found, the saved position itself is restored.
	 */
	public void restorePosition() {
		int resultPosition = -1;
		
		if (getAdapter().hasStableIds()) {
			int countAfterRange = getAdapter().getCount() - mSavedFirstPosition;
			// Forward window end, exclusive: saved 10 with 30 items gives 30; with 100 items it
			// gives 60.
			int limitBefore = mSavedFirstPosition + Math.min(countAfterRange, SEARCH_LIMIT);
			resultPosition = findStableId(mSavedFirstPosition, limitBefore, mSavedFirstItemId);
			
			
			if (resultPosition == -1) {
				// Backward window end, exclusive: saved 70 checks 70 down to 21; saved 10 stops
				// above 0, so position 0 is not checked.
				int limitAfter = Math.max(0, mSavedFirstPosition - SEARCH_LIMIT);
				resultPosition = findStableId(mSavedFirstPosition, limitAfter, mSavedFirstItemId);
			}

		}
		
		// Used when ids are unstable or the id is not found within either window.
		if (resultPosition == -1) {
			resultPosition = mSavedFirstPosition;
		}
		
		// getTop() is measured from the view's edge, while setSelectionFromTop's offset is
		// measured from inside the top padding, so the padding is subtracted.
		setSelectionFromTop(resultPosition, mSavedFirstViewTop - getPaddingTop());
	}

	/**
	 * Finds the position of the item with the given stable id, searching from the
	 * start position towards the end position (the end position itself is excluded).
	 * 
	 * @param startPosition where to start looking
	 * @param endPosition position at which the search stops
	 * @param id id to use to check for matching position
	 * @return position of item with the given id. -1 if no match is found
	 */
	private int findStableId(int startPosition, int endPosition, long id) {
		// The end position is excluded in both directions; equal start and end positions search
		// nothing and return -1.
		if (startPosition < endPosition) {
			for (int position = startPosition; position < endPosition; ++position) {
				if (getAdapter().getItemId(position) == id) {
					return position;
				}
			}
		}
		else {
			for (int position = startPosition; position > endPosition; --position) {
				if (getAdapter().getItemId(position) == id) {
					return position;
				}
			}
		}
		
		return -1;
	}

	/**
	 * This listener is called to fire lazy update.
	 */
	public interface OnUpdateListener {
		public void onUpdate();
	}

}
