/*
 * Each child is measured at the workspace's full size and laid out one width further right, so the
 * horizontal scroll offset decides which page shows. onInterceptTouchEvent claims sideways drags
 * from the pages. onTouchEvent then moves the pages with the finger, and on release it chooses a
 * page by position or by fling. snapToPage animates to that page with a Scroller, and
 * computeScroll advances the animation on each frame. The current page and the listener change
 * when a snap or jump begins. The default page lives in private preferences.
 */
package com.tellerix.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The home screen's pages side by side, one screen wide each. A horizontal drag moves between
 * them and snaps to a page. One page is the default page (stored), the one HOME returns to.
 */
public class Workspace extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageChanged(int page);
    }

    private static final String PREFS_NAME = "com.tellerix.launcher.workspace";
    private static final String PREF_DEFAULT_PAGE = "default_page";
    /**
     * Length of the snap animation in milliseconds.
     */
    private static final int SNAP_DURATION = 350;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final SharedPreferences mPrefs;
    /**
     * Obtained on the first touch event and recycled on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastX;
    /**
     * Shared by the intercept and touch handlers, so a drag claimed during interception carries on
     * in onTouchEvent.
     */
    private boolean mDragging;

    private int mCurrentPage;
    private int mDefaultPage;
    private OnPageChangeListener mOnPageChangeListener;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        // Four times the platform minimum, so a slow release snaps by position instead of jumping
        // a page.
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored default is read once, and it is 0 when nothing has been stored.
        mDefaultPage = mPrefs.getInt(PREF_DEFAULT_PAGE, 0);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getDefaultPage() {
        return mDefaultPage;
    }

    public boolean isOnDefaultPage() {
        return mCurrentPage == mDefaultPage;
    }

    /**
     * Makes the page the one HOME returns to, and keeps it across starts.
     */
    public void setDefaultPage(int page) {
        mDefaultPage = page;
        mPrefs.edit().putInt(PREF_DEFAULT_PAGE, page).commit();
    }

    /**
     * Adds a page at the index. A page inserted at or before the default page moves it one index
     * on, so the same page stays the default.
     */
    public void addViewAndUpdateDefault(View child, int index, ViewGroup.LayoutParams params) {
        addView(child, index, params);
        // For example, with the default at 2, inserting at 1 pushes the old pages 1 and 2 to 2 and
        // 3, so the default becomes 3. Inserting at 3 leaves it alone.
        if (index <= mDefaultPage) {
            setDefaultPage(mDefaultPage + 1);
        }
    }

    /**
     * Shows the page at once, without animation.
     */
    public void setCurrentPage(int page) {
        mScroller.forceFinished(true);
        // With no children the upper bound is -1, and the outer max turns that into 0.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        scrollTo(page * getWidth(), 0);
        changePage(page);
    }

    public void snapToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        // The distance is measured from the current scroll, so a snap after a drag starts where
        // the finger left the pages.
        int dx = page * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        // The page counts as current as soon as the animation starts, not when it ends.
        changePage(page);
        // The redraw triggers computeScroll, which runs the animation.
        invalidate();
    }

    private void changePage(int page) {
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageChanged(page);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Returns true while the snap is still running, and postInvalidate asks for the next
        // frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every page is forced to exactly the workspace's size.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i starts at i times the width. With a width of 1080, page 2 spans 2160 to 3240.
            child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
        }
        // Pages may have been added or the size changed: keep the current page in view.
        if (mScroller.isFinished()) {
            // Only when nothing is animating, so a running snap is not cut short.
            scrollTo(mCurrentPage * width, 0);
        }
    }

    /**
     * Takes the gesture from the page once the finger has moved sideways past the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = ev.getX();
            // A touch during a running snap claims the gesture at once, so the finger can catch
            // the moving pages.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only sideways distance counts, so vertical movement leaves the touch to the page.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
                // Resetting the last position here keeps the first scroll step from jumping by the
                // whole slop.
                mLastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
        // child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Stops any snap so the page stays under the finger.
            mScroller.forceFinished(true);
            mDownX = mLastX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                // Never negative, even with no children.
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // A finger moving left raises the scroll and reveals the next page. For example, a
                // scroll of 1000 with the finger going from 500 to 450 gives 1050.
                int x = (int) (getScrollX() + mLastX - ev.getX());
                scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
            }
            // Updated on every move, so the first dragged step uses only the latest movement.
            mLastX = ev.getX();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                // A unit of 1000 gives the velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // Picks the page whose middle is nearest. With a width of 1080 and a scroll of
                // 1700, (1700 + 540) / 1080 gives page 2. A zero width keeps the current page.
                int page = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : mCurrentPage;
                // A fling moves one page in its direction even when the drag was short.
                if (velocity > mMinFlingVelocity && page >= mCurrentPage) {
                    page = mCurrentPage - 1;
                } else if (velocity < -mMinFlingVelocity && page <= mCurrentPage) {
                    page = mCurrentPage + 1;
                }
                // snapToPage clamps, so a fling past either end stays on the first or last page.
                snapToPage(page);
            }
            mDragging = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        // Every event is consumed so the workspace keeps receiving the whole gesture.
        return true;
    }
}
