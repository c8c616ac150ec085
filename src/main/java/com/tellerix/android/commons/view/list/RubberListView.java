package com.tellerix.android.commons.view.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * a list view that contains and synchronizes scroll/touch events to any number of 
 * {@code IRubberWidgetController} that are associated with the {@code RubberListView}.
 *
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RubberListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Only stored and returned here; nothing in this class limits the item count by it.
	 */
	private int mMaxListSize = Integer.MAX_VALUE;
	private OnScrollListener mOnScrollListener = null;
	private IRubberWidgetController mRubberTopWidget = null;
	private IRubberWidgetController mRubberBottomWidget = null;

	
	public RubberListView(Context context) {
		super(context);

		init(context);
	}

	public RubberListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public RubberListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);

	}
	
	private void init(Context context) {
		// Registers through super because the override below only stores the client listener; this
		// lets the rubber widgets and the client both receive scroll events.
		super.setOnScrollListener(this);
		// Disables the platform over-scroll effect on this list.
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	
	/**
	 * sets the maximum allowed items in the list view.
	 * @param listSize maximum list items available
	 */
	public void setMaxListSize(int listSize) {
		mMaxListSize = listSize;
	}
	
	/**
	 * returns the maximum number of items that can be displayed.
	 * @return maximum number of items 
	 */
	public int getMaxListSize() {
		return mMaxListSize;
	}
	
	/**
	 * forwards scroll events to any rubber widgets available.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Order is fixed: header widget, then footer widget, then the client listener.
		if (mRubberTopWidget != null) {
			mRubberTopWidget.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		if (mRubberBottomWidget != null) {
			mRubberBottomWidget.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * forwards scroll state event to any rubber widgets available.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mRubberTopWidget != null) {
			mRubberTopWidget.onScrollStateChanged(view, scrollState);
		}

		if (mRubberBottomWidget != null) {
			mRubberBottomWidget.onScrollStateChanged(view, scrollState);
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * called when the list intercepts an {@link MotionEvent}.
	 * @see ListView#onInterceptTouchEvent(MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ACTION_DOWN is forwarded here because a child may consume it before onTouchEvent runs.
		// onTouchEvent skips ACTION_DOWN, so each widget sees it once.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (mRubberTopWidget != null) {
				mRubberTopWidget.onTouch(this, ev);
			}

			if (mRubberBottomWidget != null) {
				mRubberBottomWidget.onTouch(this, ev);
			}
		}
		// The widgets' return values are ignored; interception is decided by ListView alone.
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * called when the list receives an {@link MotionEvent}.
	 * @see ListView#onTouchEvent(MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			if (mRubberTopWidget != null) {
				mRubberTopWidget.onTouch(this, event);
			}

			if (mRubberBottomWidget != null) {
				mRubberBottomWidget.onTouch(this, event);
			}
		}

		// Once disabled, the vertical scroll bar is turned back on at the end of any gesture.
		if (event.getAction() == MotionEvent.ACTION_UP && !isVerticalScrollBarEnabled()) {
			setVerticalScrollBarEnabled(true);
		}
		return super.onTouchEvent(event);
	}


	/**
	 * call when something needs to be selected from the list.
	 */
	@Override
	public void setSelection(int position) {
		// Positions 0 and below use the default behavior. Later positions are placed half a
		// divider below the top, e.g. a 3 px divider gives a 1 px offset.
		if (position <= 0) {
			super.setSelection(position);
		} 
		else {
			setSelectionFromTop(position, getDividerHeight() / 2);
		}
	}
	
	/**
	 * overrides the list view one we need to pass the events to other listeners.
	 * @see ListView#setOnScrollListener(OnScrollListener)
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stored rather than passed to super, so this view stays the list's only direct scroll
		// listener and forwards events on.
		mOnScrollListener = l;
	}
	
	/**
	 * registers a rubber header.
	 * @param widget a non null rubber header.
	 */
	public void setRubberHeaderWidget(IRubberWidgetController widget) {
		// Only one header is kept; a later call replaces the earlier one.
		mRubberTopWidget = widget;
	}

	/**
	 * registers a rubber footer.
	 * @param widget a non null rubber footer.
	 */
	public void setRubberFooterWidget(IRubberWidgetController widget) {
		mRubberBottomWidget = widget;
	}
}
