package com.tellerix.android.commons.view.list;

import android.view.View;
import android.widget.AbsListView;

/**
 * Implementations receive both list scroll callbacks and raw touch events.
 */
public interface IRubberWidgetController extends AbsListView.OnScrollListener, View.OnTouchListener {

	/**
	 * Interface fields are implicitly static and final, so these values are constants shared by
	 * every implementation.
	 */
	public static int DRAG_TOLERANCE_BEFORE_STATE_SWITCH = 50;

	/**
	 * Resistance factor applied while dragging, as a float between 0 and 1.
	 */
	public static float DRAG_RESISTANCE = (float) 0.3;

	/**
	 * Enumeration of the possible states which the widget might display.
	 */
	public enum WidgetState {
		TAP_TO_REFRESH, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, NEW_DATA_AVAILABLE;
	}

	/**
	 * Interface created in order to receive refresh request events.
	 */
	public interface OnRubberListRefreshListener {
		public void onRefresh();
	}

	/**
	 * Displays text messages depending on the current state of the wiidget.
	 * 
	 * @param state
	 *            the state of the widget.
	 * @param message
	 *            the id of the message to be displayed.
	 */
	public void setWidgetStateMessage(WidgetState state, int message);

	/**
	 * Shows the image view displayed for a given state.
	 * 
	 * @param state
	 *            the state of the widget.
	 */
	public void setWidgetState(WidgetState state);

	/**
	 * Delivers current state of refresh widget
	 * 
	 * @return Current State
	 */
	public WidgetState getWidgetState();

	public void setOnRefreshListener(OnRubberListRefreshListener listener);

	public void triggerRefresh();

	public void onRefreshComplete();

	/**
	 * Sets the image resource for image of type NEW_DATA_AVAILABLE.
	 * 
	 * @param resourceID
	 *            the image resource id.
	 */
	public void setNewDataAvailableImageResource(int resourceID);

}
