/*
 * Shared logic for a rubber-band pull-to-refresh widget attached to a RubberListView, driven by
 * touch and scroll callbacks from the list. The constructor inflates the widget layout, records
 * its original padding and builds the arrow flip animations. A touch down records the start Y, and
 * moves let the subclass stretch the padding through adjustPadding. A release restores the padding
 * and starts a refresh when the state is RELEASE_TO_REFRESH. onScroll switches between
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH by comparing the widget height with the drag limit, and
 * triggerRefresh notifies the listener at most once until onRefreshComplete.
 */
package com.tellerix.android.commons.view.list;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;

public abstract class RubberControllerBase implements IRubberWidgetController {
    /**
     * This is the rectangle for the original padding of the widget view.
     * <p/>
     * During {@link #onTouch(View, MotionEvent)}
     * we will manipulate the padding of the widget to get the rubber like effect
     */
    protected Rect mOriginalPadding = new Rect();
    
    /**
     * The owning list, used by subclasses to attach the widget and query positions.
     */
    protected RubberListView mParentListView;

    /*---------------------------  Layout references  --------------------------------------*/
    
    
    protected View.OnClickListener mClickToRefreshListener = new View.OnClickListener() {
        // Tapping the widget starts a refresh through the same once-per-cycle guard as a drag.
        public void onClick(View view) {
            triggerRefresh();
        }
    };
    /**
     * Updated only by onScrollStateChanged; the drag logic in onTouch and onScroll runs only while
     * this is SCROLL_STATE_TOUCH_SCROLL.
     */
    protected int mCurrentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Y of the last ACTION_DOWN, the reference point subclasses use when computing padding in
     * adjustPadding.
     */
    protected int mLastMotionY=0;
    /**
     * Set when the listener is notified and cleared only by onRefreshComplete.
     */
    protected boolean mRefreshPending=false;
    /** Listener notified when a refresh is triggered */
    protected OnRubberListRefreshListener mOnRefreshListener=null;
    
    protected WidgetState mWidgetState=WidgetState.TAP_TO_REFRESH;
    
    protected View mWidgetRootView;
    /**
     * Measured height of the widget from measureView; it stays zero until that runs, which makes
     * the drag limit 50.
     */
    protected int mRefreshViewHeight;
    /**
     * Rotates the arrow from 0 to -180 degrees around its centre in 250 ms and holds the end pose;
     * the reverse animation undoes it.
     */
    protected RotateAnimation mFlipAnimation;
    protected RotateAnimation mReverseFlipAnimation;
    
    
    public RubberControllerBase(RubberListView parent, int layoutId){
        mParentListView=parent;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list for its layout params but not attached; subclasses decide
        // where to add it.
        mWidgetRootView = inflater.inflate(layoutId, parent, false);
        // Must run before any padding change so that restoreViewPadding has the layout's own
        // values.
        saveViewPadding();
        mFlipAnimation = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
    }
    
    
    
    /*-----------------------------------  View manipulation  -----------------------------*/
    protected void saveViewPadding(){
        mOriginalPadding.top     = mWidgetRootView.getPaddingTop();
        mOriginalPadding.left    = mWidgetRootView.getPaddingLeft();
        mOriginalPadding.right   = mWidgetRootView.getPaddingRight();
        mOriginalPadding.bottom  = mWidgetRootView.getPaddingBottom();
    }
    
 /**
   * Reset the padding of the widget
   */
    protected void restoreViewPadding(){
        // reset the padding back to the original
        mWidgetRootView.setPadding(mOriginalPadding.left,mOriginalPadding.top,mOriginalPadding.right,mOriginalPadding.bottom);
    }
    
    /**
     * Measures a view that may not be laid out yet. A parent spec of 0 is UNSPECIFIED with size 0,
     * so an explicit width is measured exactly and any other width is left unconstrained. A
     * positive height is exact, and any other height measures to the content.
     */
    protected void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view without layout params is measured as full width and content height.
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.  LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
        // Stored for getDragLimit; for example, a measured 80 px gives a limit of 130 px.
        mRefreshViewHeight=child.getMeasuredHeight();
    }
    
    /* ------------------------------------------ Touch state managment -----------------------------*/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      
        // Returns true only on a release in RELEASE_TO_REFRESH, consuming that event; every other
        // action returns false, so the list still handles it.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int)event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Padding is restored on every release, so the stretched look never outlives the
                // drag.
                restoreViewPadding();
                // if the user was in the process of refreshing, start to refresh
                if (getWidgetState() == WidgetState.RELEASE_TO_REFRESH) {
                    setWidgetState(WidgetState.REFRESHING);
                    triggerRefresh();
                    return true;
                }
                break;
                //dragg state, rubber band calculation
            case MotionEvent.ACTION_MOVE:
                // Padding follows the finger only while the widget is shown, the user is dragging
                // the list, and the state is not REFRESHING.
                if (widgetIsVisibleOnScreen() && 
                        mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL &&
                        (getWidgetState() == WidgetState.RELEASE_TO_REFRESH ||
                        getWidgetState() == WidgetState.PULL_TO_REFRESH ||
                        getWidgetState() == WidgetState.TAP_TO_REFRESH)	){
                    adjustPadding(event);
                }
                return false;
            default:
                break;
        }
        return false;

    }
    
    /** Set the listener to be used for refresh notifications */
    @Override
    public void setOnRefreshListener(OnRubberListRefreshListener onRefreshListener) {
        mOnRefreshListener=onRefreshListener;
      
    }

    
    /** 
     * Starts a refresh and notifies the listener.
     * Note that this will only force a refresh once, subsequent calls to {@link #triggerRefresh()} will be ignored
     * unless a call to {@link #onRefreshComplete()} is made
     */
    @Override
    public void triggerRefresh(){
        // Does nothing without a listener or while a refresh is pending, so repeated taps or
        // releases notify only once.
        if (mOnRefreshListener != null && !mRefreshPending) {
            setWidgetState(WidgetState.REFRESHING);
            mRefreshPending=true;
            mOnRefreshListener.onRefresh();
        }
    }

    @Override
    public WidgetState getWidgetState() {
        return mWidgetState;
    }
    abstract void adjustPadding(MotionEvent ev);
    
    /**
     * Default measure of how far the widget extends; subclasses override it for their own edge.
     */
    protected int getWidgetHeight(){
        return mWidgetRootView.getBottom();
    }
    protected int getDragLimit(){
        // The widget must be pulled 50 px beyond its measured height before a release refreshes.
        return mRefreshViewHeight+50;
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example with a limit of 130: a height of 140 moves PULL to RELEASE, 120 moves RELEASE
        // back to PULL, and exactly 130 leaves either state as it is. TAP_TO_REFRESH becomes
        // PULL_TO_REFRESH on the first drag while the widget is visible.
        if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && widgetIsVisibleOnScreen()) {
            int refreshLimit = getDragLimit();
            int widgetHeight=getWidgetHeight();
            if (getWidgetState() == WidgetState.PULL_TO_REFRESH && widgetHeight > refreshLimit) {
                setWidgetState(WidgetState.RELEASE_TO_REFRESH);
            } else if (getWidgetState() == WidgetState.RELEASE_TO_REFRESH && widgetHeight < refreshLimit) {
                setWidgetState(WidgetState.PULL_TO_REFRESH);
            } else if (getWidgetState() == WidgetState.TAP_TO_REFRESH){
                setWidgetState(WidgetState.PULL_TO_REFRESH);    
            }
        }
        
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Must be forwarded from the list's scroll listener, or the drag checks in onTouch and
        // onScroll never pass.
        mCurrentScrollState=scrollState;  
    }
    
    /*---------------------------------------  Drawable and State setters -----------------------*/
    @Override
    public void setNewDataAvailableImageResource(int resId) {
        //NO-OP
    }

    @Override
    public void setWidgetStateMessage(WidgetState state, int messageResId) {
        //NO-OP
    }

    @Override
    public void setWidgetState(WidgetState newState) {
        // The base only records the state; subclasses override this to update their views.
        mWidgetState=newState;
    }

    
    @Override
    public void onRefreshComplete() {
        // Clearing the pending flag lets the next drag or tap trigger a refresh again.
        mRefreshPending=false;
        restoreViewPadding();
        setWidgetState(WidgetState.PULL_TO_REFRESH);
    }
    
    //check visibility states
    protected boolean widgetIsVisibleOnScreen(){
        // Subclasses add position checks on top of this visibility test.
        return mWidgetRootView.getVisibility()==View.VISIBLE;
    }


}
