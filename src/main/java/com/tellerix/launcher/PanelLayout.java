package com.tellerix.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * so we can support panel in our workspace
 */
public class PanelLayout extends CellLayout {

    private static final String TAG = PanelLayout.class.getSimpleName();

    private static final boolean DEBUG = false;
    
    // Rearrange specific
    private int mFeedShift;

    /**
     * Called when a {@link PanelLayout} is added to a workspace
     */
    public void onAddedToWorkspace() {

    }

    /**
     * Called BEFORE we removed a {@link PanelLayout} from a {@link Workspace}
     */
    public void onRemovedFromWorkspace() {

    }

    /**
     * Restores the {@link PanelLayout} to its default state.
     */
    public void restoreToDefaultState() {

    }

    /**
     * Called when you want to be notified that preferences of this feed were
     * updated.
     */
    public void onPreferencesUpdated() {

    }

    /**
     * Sets the {@link LauncherAnalytics} to use for tracking
     */
    public void setAnalytics(LauncherAnalytics analytics) {

    }

    private String tagName;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
    
    // Rearrange specific
    public void setFeedShift(int offset) {
        // Takes effect on the next measure pass. Setting it does not request a layout by itself.
        mFeedShift = offset;
    }

    public PanelLayout(Context context) {
        super(context);
    }

    public PanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean mHasPerformedLongPress;

    /**
     * Once a delayed long press has fired, the next event is intercepted so the children stop
     * receiving the gesture. The flag is then cleared, so only that one event is taken. DOWN arms
     * the long-press check; UP or CANCEL disarms it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        if (mHasPerformedLongPress) {
            mHasPerformedLongPress = false;
            intercept = true;
        } else {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                postCheckForLongClick();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                break;
            }
        }

        return intercept;
    }

    /**
     * Octopus specific
     * 
     * onInterceptEvent can grab the event through onLongClick
     */
    @Override
    public boolean performLongClick() {
        boolean handled = false;
        // The long click is forwarded to the parent. It returns false when the parent is not a
        // ViewGroup.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            handled = vg.performLongClick();
        }

        return handled;
    }

    /**
     * Octopus specific
     * 
     * For long click event
     */
    class CheckForLongPress implements Runnable {
        private int mOriginalWindowAttachCount;

        public void run() {
            // Fires only if the view is still attached and focused, has not been reattached since
            // DOWN, and has not already fired.
            if (getParent() != null && hasWindowFocus() && mOriginalWindowAttachCount == getWindowAttachCount()
                    && !mHasPerformedLongPress) {
                if (performLongClick()) {
                    mHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }

    }

    private CheckForLongPress mPendingCheckForLongPress;

    /**
     * One runnable is reused. Refreshing the attach count before posting ties each check to the
     * window attachment current at DOWN.
     */
    private void postCheckForLongClick() {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mPendingCheckForLongPress.rememberWindowAttachCount();
        postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Removes the pending check, so a finger lifted before the timeout never triggers a long
     * click.
     */
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        mHasPerformedLongPress = false;
        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
    }

    /**
     * Octopus specific
     * 
     * Block our panels' children from accepting any focus since this would
     * confuse the user, or cause the panel to behave strangely
     */
    @Override
    public int getDescendantFocusability() {
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // An UNSPECIFIED height carries no usable size to shift, so it is rejected.
        if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("CellLayout cannot have UNSPECIFIED dimensions");
        }

        final int heightSpecSizeD = MeasureSpec.getSize(heightMeasureSpec);

        // Rearrange specific
        final int heightSpecSizeA = heightSpecSizeD + mFeedShift;
        // The height is enlarged by mFeedShift with the mode kept. For example, EXACTLY 800 with a
        // shift of 40 is measured as EXACTLY 840. A negative shift shrinks it.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpecSizeA, heightSpecMode));        

    }

}
