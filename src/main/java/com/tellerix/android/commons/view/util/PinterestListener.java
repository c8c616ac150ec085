/*
 * Turns list scroll callbacks into show and hide notifications. onScroll compares the top pixel
 * offset of the first visible child with the offset recorded on the previous call, classifies the
 * movement as up, down or none, and calls the PinterestCallback only when the direction changes.
 * State carried between calls is the first visible position, its last top offset, the last
 * direction and a fling flag set by onScrollStateChanged. When the first visible position changes,
 * one call resets and the next only records a baseline, so direction is judged only while the same
 * item stays on top.
 */
package com.tellerix.android.commons.view.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.tellerix.android.commons.view.list.RubberListView;

/**
 * Custom {@link OnScrollListener} class used to notify the trigger when lists
 * are scrolling down (Pinteresque!).
 * 
 */
public class PinterestListener implements OnScrollListener {

    private static final String TAG = PinterestListener.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Minimum change in top offset, in pixels, before movement counts as UP or DOWN; smaller
     * changes give NONE.
     */
    private static final int SCROLL_THRESHOLD = 10;

    private int mLastTop = 0;
    private int mLastVisibleItem = 0;
    /**
     * Set when the first visible position changes, so the following onScroll records a fresh
     * baseline top instead of comparing against the zeroed mLastTop.
     */
    private boolean mWasJustReset = false;
    /**
     * Null until the first direction is computed, so the first computed direction always counts as
     * a change.
     */
    private Direction mLastDirection;
    private boolean mIsFlinging = false;

    /**
     * Valid directions.
     * 
     */
    private enum Direction {
            UP, DOWN, NONE
    }

    /**
     * Interface protocol for pinterest listening.
     * 
     */
    public static interface PinterestCallback {
            /**
             * Notify receiver when list is scrolling up.
             */
            void pinterestShow();

            /**
             * Notify receiver when list is scrolling down.
             */
            void pinterestHide();
    }

    /**
     * List callback receiver.
     */
    private PinterestCallback mReceiver;

    /**
     * Creates a PinterestListener.
     * 
     * @param receiver
     */
    public PinterestListener(PinterestCallback receiver) {
            mReceiver = receiver;
    }

    /**
     * Notify receiver is available to be shown.
     */
    public void resetSate() {
            // Shows without touching the stored direction, so an UP after a stored UP still
            // produces no further show call.
            if (mReceiver != null) {
                    mReceiver.pinterestShow();
            }
    }

    /**
     * @see AbsListView.OnScrollListener#onScrollStateChanged(AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Only FLING and IDLE change state; touch scrolling leaves the fling flag as it was.
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                    mIsFlinging = true;
                    break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                    mIsFlinging = false;
                    break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
    }

    /**
     * @see AbsListView.OnScrollListener#onScroll(AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        
            // While a fling is in progress with rows on screen, every call is ignored, including
            // position changes, so the first call after the fling that sees a different position
            // goes through the reset path.
            if ((visibleItemCount != 0) && mIsFlinging) {
                    return;
            }

            // Only handle events on the same view node.
            if (firstVisibleItem != mLastVisibleItem) {
                    resetForNewItem(firstVisibleItem);
                    return;
            }

            final View topChild = view.getChildAt(0);

            // An empty list has no child to measure.
            if (topChild == null) {
                    return;
            }

            // The first call on a new item only establishes mLastTop; comparing with the zero set
            // by resetForNewItem would treat the item's whole offset as movement.
            if (mWasJustReset) {
                    mWasJustReset = false;
            } else {
                    Direction currDirection = getDirection(topChild.getTop());
                    notifyIfDirectionChanged(view, currDirection);
                    // NONE is stored too, without a callback, so a later UP or DOWN counts as a
                    // new change and fires again.
                    mLastDirection = currDirection;
            }

            // Recorded on every pass, so the threshold applies to each callback rather than to
            // accumulated movement: several 5 px steps never reach it.
            mLastTop = topChild.getTop();
    }

    private void resetForNewItem(int firstVisibleItem) {
            mLastVisibleItem = firstVisibleItem;
            mLastTop = 0;
            mWasJustReset = true;
    }

    private boolean shouldNotifyOfDirectionChange(AbsListView view, Direction newDirection) {

            // Check whether it's a direction change
            if (newDirection == mLastDirection) {
                    return false;
            }

            if (view instanceof RubberListView) {

                    RubberListView rubberListView = (RubberListView) view;

                    // At the top of the list only hiding is blocked, so a show can still be
                    // reported; elsewhere, once the last row is visible, no change is reported at
                    // all.
                    if (rubberListView.getFirstVisiblePosition() == 0) {
                            // Tab widget should be always visible!
                            if (newDirection == Direction.DOWN) {
                                    return false;
                            }
                    } else {
                            int lastItem = rubberListView.getAdapter().getCount() - 1;
                            if (rubberListView.getLastVisiblePosition() == lastItem) {
                                    // Tab widget should be always visible!
                                    return false;
                            }
                    }
            }

            return true;
    }

    private void notifyIfDirectionChanged(AbsListView view, Direction newDirection) {

            if (!shouldNotifyOfDirectionChange(view, newDirection)) {
                    return;
            }

            switch (newDirection) {
            case UP:
                    if (mLastDirection != Direction.UP) {
                            mReceiver.pinterestShow();
                    }

                    break;
            case DOWN:
                    if (mLastDirection != Direction.DOWN) {
                            mReceiver.pinterestHide();
                    }
                    break;
            case NONE:
                    break;
            }

    }

    private Direction getDirection(int currentTop) {

            Direction currDirection;

            // Example: mLastTop -5 and currentTop -20 give delta 15, over 10, and since -5 > -20
            // the result is DOWN; -5 to -12 gives 7 and NONE.
            final int delta = delta(mLastTop, currentTop);

            if (delta > SCROLL_THRESHOLD) {
                    if (mLastTop > currentTop) {
                            currDirection = Direction.DOWN;
                    } else {
                            currDirection = Direction.UP;
                    }
            } else {
                    currDirection = Direction.NONE;
            }
            return currDirection;
    }

    private int delta(int one, int two) {
            // Compares magnitudes, so offsets on opposite sides of zero can cancel: 6 and -6 give
            // 0.
            return Math.abs(Math.abs(one) - Math.abs(two));
    }

    private String getScrollState(int scrollState) {
            String scrollStateString = "NONE";
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                    scrollStateString = "FLING";
                    break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                    scrollStateString = "IDLE";
                    break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    scrollStateString = "TOUCH";
                    break;
            }
            return scrollStateString;
    }
}
