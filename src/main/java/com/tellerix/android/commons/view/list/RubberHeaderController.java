package com.tellerix.android.commons.view.list;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerix.android.commons.view.R;

import java.util.Hashtable;

/**
 * the controller for the header of a list view.</br>
 * When placed in a list view it allows for a ripple effect displaying new data or additional states defined by {@code WidgetState}.</br>
 * The implementation is similar to the pull to refresh lister available in:</br>
 * {@code com.markupartist.android.widget.PullToRefreshListView}
 *
 */
public class RubberHeaderController extends RubberControllerBase {
	
	/**
	 * Created on the first call to setWidgetStateMessage; while null, setStatusText always uses
	 * the default labels.
	 */
	private Hashtable<WidgetState, Integer> mStateMessages;

	private TextView mRefreshViewText;
	private ImageView mArrowImageView;
	private ProgressBar mRefreshViewProgress;
	private ImageView mNewDataImageView;

	/**
	 * creates a {@code RubberHeaderController}
	 * @param parent the parent view
	 */
	public RubberHeaderController(RubberListView parent) {	
		super(parent, R.layout.rubber_header_layout);

		mRefreshViewText = (TextView) mWidgetRootView.findViewById(R.id.pull_to_refresh_text);
		mArrowImageView = (ImageView) mWidgetRootView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mWidgetRootView.findViewById(R.id.pull_to_refresh_progress);
		mNewDataImageView = (ImageView) mWidgetRootView.findViewById(R.id.pull_to_refresh_new_data_available);
		// The icon and the whole header root share one click listener, so a tap anywhere on the
		// header goes to the same handler.
		mNewDataImageView.setOnClickListener(mClickToRefreshListener);

		mArrowImageView.setMinimumHeight(50);

		mWidgetRootView.setOnClickListener(mClickToRefreshListener);

		// The header becomes list position 0, which is why setSelection(1) elsewhere scrolls it
		// out of view and setSelection(0) brings it back.
		mParentListView.addHeaderView(mWidgetRootView);
		measureView(mWidgetRootView);
		
		setWidgetState(WidgetState.TAP_TO_REFRESH);
		// Registered with the list last, so the list forwards touch and scroll events only to a
		// fully built controller.
		mParentListView.setRubberHeaderWidget(this);

	}
	
	/**
	 * see {@link IRubberWidgetController#setNewDataAvailableImageResource}
	 */
	@Override
	public void setNewDataAvailableImageResource(int resId) {
		mNewDataImageView.setImageResource(resId);
	}

	/**
	 * see {@link IRubberWidgetController#setWidgetStateMessage}
	 */
	@Override
	public void setWidgetStateMessage(WidgetState state, int messageResId) {
		if (mStateMessages == null) {
			mStateMessages = new Hashtable<WidgetState, Integer>(WidgetState.values().length);
		}

		mStateMessages.put(state, messageResId);
	}

	/**
	 * updates the scroll state.
	 * if the list is in "PULL_TO_REFRESH" state and the scroll is set to idle,
	 * the widget will switch to "TAP_TO_REFRESH" instead (if new data is available)
	 * otherwise the list view selection is reset to the first item after the header.
	 * @param view the {@code AbsListView} to which to scroll state is associated
	 * @param scrollState the new scroll state
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		// Acts only once scrolling has stopped with the header row as the first visible position.
		if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mParentListView.getFirstVisiblePosition() == 0) {
			switch (getWidgetState()) {
			case PULL_TO_REFRESH:
				restoreViewPadding();
				
				// With the new-data icon showing, the header stays in tap state; otherwise
				// position 1 is selected, scrolling the header out of view.
				if (mNewDataImageView.getVisibility() == View.VISIBLE) {
					setWidgetState(WidgetState.TAP_TO_REFRESH);
				}
				else {
					mParentListView.setSelection(1);
				}
				
				break;
			}
		}
	}


	/**
	 * updates the header padding according to the Y coordinates of the motion event
	 * (including its history).
	 * @param ev the motion event the might affect the padding
	 */
	@Override
	public void adjustPadding(MotionEvent ev) {
		int historySize = ev.getHistorySize();
		// When historical samples exist, only those are applied; the event's current getY() is
		// then not used.
		if (historySize == 0) {
			updatePadding((int) ev.getY());
		}
		else {
			for (int i = 0; i < historySize; ++i) {
				updatePadding((int) ev.getHistoricalY(i));
			}
		}
	}

	/**
	 * updates the first view padding according the the Y parameter 
	 * @param touchY the current Y coordinate.
	 */
	private void updatePadding(int touchY) {
		// Padding grows at 30% of the finger travel past the header height, truncated to int; e.g.
		// touchY 250 and height 50 give (200 * 0.3) = 60.
		int topPadding = (int) ((touchY - mRefreshViewHeight) * 0.3F);
		// Values at or below the original top padding are ignored, so this never shrinks the
		// header below it.
		if (topPadding > mOriginalPadding.top) {
			mWidgetRootView.setPadding(
					mOriginalPadding.left, topPadding, mOriginalPadding.right,
					mOriginalPadding.bottom);
		}
	}
	
	/**
	 * checks if the first item on screen is of the header.
	 */
	@Override
	protected boolean widgetIsVisibleOnScreen() {
		return super.widgetIsVisibleOnScreen() && mParentListView.getFirstVisiblePosition() ==  0;
	}

	/**
	 * touch event listener implementation.
	 * if the widget is in "PULL_TO_REFRESH" state, 
	 * the widget will switch to "TAP_TO_REFRESH" (if new data is available) or selects the next view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events consumed by the base class skip the header-specific release handling below.
		if (super.onTouch(v, event)) {
			return true;
		} else {
			if (widgetIsVisibleOnScreen() &&
					event.getAction() == MotionEvent.ACTION_UP && 
					getWidgetState() == WidgetState.PULL_TO_REFRESH) {
				if (mNewDataImageView.getVisibility() == View.VISIBLE) {
					setWidgetState(WidgetState.TAP_TO_REFRESH);
					mParentListView.setSelection(0);
				}
				else {
					mParentListView.setSelection(1);
				}
			}
			// Returns false so the list still processes the event itself.
			return false;
		}
	}

	@Override
	public void setWidgetState(WidgetState newState) {
		// Setting the current state again is a no-op.
		if (mWidgetState != newState) {
			switch (newState) {
			case RELEASE_TO_REFRESH:
				mRefreshViewProgress.setVisibility(View.GONE);
				mArrowImageView.setVisibility(View.VISIBLE);
				setStatusText(WidgetState.RELEASE_TO_REFRESH, R.string.pull_to_refresh_release_label);
				mArrowImageView.clearAnimation();
				
				// This runs before mWidgetState is assigned below, so the arrow flips only when
				// coming from PULL_TO_REFRESH.
				if (getWidgetState() == WidgetState.PULL_TO_REFRESH) {
					mArrowImageView.startAnimation(mFlipAnimation);
				}

				break;
			case PULL_TO_REFRESH:
				mRefreshViewProgress.setVisibility(View.GONE);
				mArrowImageView.setVisibility(View.VISIBLE);
				// With new data pending, the pull state shows the tap label instead of the pull
				// label.
				if (mNewDataImageView.getVisibility() == View.VISIBLE) {
					setStatusText(WidgetState.TAP_TO_REFRESH, R.string.pull_to_refresh_tap_label);
				}
				else {
					setStatusText(WidgetState.PULL_TO_REFRESH, R.string.pull_to_refresh_pull_label);
				}
				mArrowImageView.clearAnimation();

				if (getWidgetState() == WidgetState.RELEASE_TO_REFRESH) {
					mArrowImageView.startAnimation(mReverseFlipAnimation);
				}

				break;
			case REFRESHING:
				mNewDataImageView.setVisibility(View.GONE);
				// Drops the left padding that made room for the new-data icon, which is hidden
				// just above.
				mRefreshViewText.setPadding(0, 0, 0, 0);
				mArrowImageView.clearAnimation();
				mArrowImageView.setVisibility(View.GONE);
				restoreViewPadding();
				mRefreshViewProgress.setVisibility(View.VISIBLE);
				setStatusText(WidgetState.REFRESHING, R.string.pull_to_refresh_refreshing_label);

				break;
			case TAP_TO_REFRESH:
				restoreViewPadding();
				mRefreshViewProgress.setVisibility(View.GONE);
				mArrowImageView.setVisibility(View.GONE);
				setStatusText(WidgetState.TAP_TO_REFRESH, R.string.pull_to_refresh_tap_label);
				mArrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
				mArrowImageView.clearAnimation();
				break;
			case NEW_DATA_AVAILABLE:
				// regular tap to refresh switch
				newState = WidgetState.TAP_TO_REFRESH;
				// The recursive call applies the tap layout, and mWidgetState is then stored as
				// TAP_TO_REFRESH, so NEW_DATA_AVAILABLE is never kept as the current state. If the
				// widget is already in tap state, the recursive call does nothing.
				setWidgetState(newState);
				mNewDataImageView.setVisibility(View.VISIBLE);
				// Indents the text by the icon's width plus its horizontal padding, e.g. 24 + 4 +
				// 4 = 32 px. Requires the icon to have a drawable.
				mRefreshViewText.setPadding(mNewDataImageView.getDrawable().getIntrinsicWidth() + mNewDataImageView.getPaddingLeft() + mNewDataImageView.getPaddingRight(), 0, 0, 0);
				// If the list rests just past the header, the header is scrolled back into view to
				// show the icon.
				if (mParentListView.getFirstVisiblePosition() == 1) {
					mParentListView.setSelection(0);
				}
				break;
			}

			mWidgetState = newState;
		}
	}

	/**
	 * will try to look up a text identifier according to the state and set it as text of the widget.
	 * if no identifier can be found the default will be assigned.
	 * @param state the current widget state
	 * @param defaultMessageResId fallback message id
	 */
	private void setStatusText(WidgetState state, int defaultMessageResId) {
		// A per-state message set through setWidgetStateMessage takes priority over the default
		// resource.
		if (mStateMessages != null && mStateMessages.containsKey(state)) {
			mRefreshViewText.setText(mStateMessages.get(state));	
		} else {
			mRefreshViewText.setText(defaultMessageResId);
		}
	}
	
	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();

		// getCount() includes the header row. More than 3 rows ends in pull state; fewer ends in
		// tap state.
		if (mParentListView.getCount() > 3) {
			setWidgetState(WidgetState.PULL_TO_REFRESH);
		} else {
			setWidgetState(WidgetState.TAP_TO_REFRESH);
		}

		// Hides the header again after a refresh if it is still the first visible row.
		if (mParentListView.getFirstVisiblePosition() == 0) {
			mParentListView.setSelection(1);
		}
	}
}
