/*
 * A ListView that only accepts an InfiniteListAdapter built over an InfiniteListModel, and routes
 * scroll and item-click events through its own proxies. setAdapter stores the adapter and installs
 * two proxies on the superclass: a scroll listener chosen by the adapter's ShowingOption, and an
 * item-click listener. The public listener setters only record the caller's listeners, which those
 * proxies then call. With HIDE_UNLOADED the scroll proxy pulls the list back to the first loaded
 * row whenever the user scrolls into unloaded data. handleNewDataPrepended keeps the visible row
 * in place after items are inserted above it, and refresh re-notifies the adapter; both use the
 * adapter without a null check, so one must be set first.
 */
package com.tellerix.android.commons.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class InfiniteListView extends ListView {

    public static final String TAG = "InfiniteList";

    public static final boolean DEBUG = false;
    
    /**
     * Set only by setAdapter; while it is null, onPause and onResume do nothing.
     */
    private InfiniteListAdapter mAdapter;
    
    

    /**
     * True only around the setSelection jump in the hide-unloaded listener, so isInTouchMode
     * reports false for that one call.
     */
    private boolean mFaking;

    /**
     * The caller's scroll listener, called by the proxy installed in setAdapter; the override of
     * setOnScrollListener stores it here instead of handing it to ListView.
     */
    private OnScrollListener mOnScrollListener;
    
    private OnItemClickListener mOnItemClickListener;

    /**
     * True only while super.onMeasure runs, so code reached during measuring can tell through
     * isMeasuring.
     */
    private boolean mMeasuring;
    
    public enum ShowingOption{
        HIDE_UNLOADED, SHOW_UNLOADED;
    }

    /**
     * Builds the adapter with this view, the given buffer size and option, and the boolean
     * argument fixed to true, then passes it through setAdapter so the listener proxies get
     * installed.
     */
    @SuppressWarnings("unchecked")
    public void setModel(InfiniteListModel model, int bufferSize,
            ShowingOption showingOption) {
        setAdapter(new InfiniteListAdapter(model, this, bufferSize, true, showingOption));
    }

    public void onPause() {
        if (mAdapter != null) {
            mAdapter.onPause();
        }
    }

    public void onResume() {
        if (mAdapter != null) {
            mAdapter.onResume();
        }
    }

    public InfiniteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InfiniteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfiniteListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMeasuring = false;
    }
    
    public boolean isMeasuring() {
        return mMeasuring;
    }

    /**
     * Package-private so other classes in this package can set the flag outside onMeasure.
     */
    void setMeasuring(boolean measuring) {
        mMeasuring = measuring;
    }

    /**
     * Any adapter that is not an InfiniteListAdapter raises IllegalArgumentException. The field is
     * stored before the proxies are built because they read it on every event.
     */
    @Deprecated
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof InfiniteListAdapter)) {
            throw new IllegalArgumentException("adapter should be InfiniteNonblockingListAdapter");
        }
        mAdapter = (InfiniteListAdapter) adapter;
        
        super.setAdapter(adapter);

        final OnScrollListener scrollListener;
        // The option is read only once here, so changing the behaviour needs a new adapter to be
        // set.
        if (mAdapter.getShowingOption()==ShowingOption.HIDE_UNLOADED){
            scrollListener = crateHideUnloadedScrollListener();
        } else {
            scrollListener = createDumbProxyScrollListener();
        }
        super.setOnScrollListener(scrollListener);

        // A click reaches the caller's listener only when the adapter returns a non-null item for
        // the clicked position, so taps on rows without loaded data are dropped.
        super.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null){

                    if (mAdapter.getItemForView(position, false)!=null){
                        mOnItemClickListener.onItemClick(parent, view, position, id);
                    }
                }
                
            }
        });
        
    }
    
    /**
     * Forwards both callbacks unchanged to the caller's listener, if one is set.
     */
    private OnScrollListener createDumbProxyScrollListener() {
        return new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }

        };
    }
    
    private OnScrollListener crateHideUnloadedScrollListener() {
        return new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // Runs before forwarding, so the caller's listener gets the event after any jump
                // has been requested.
                stopScrollingAboveUnloadedData(firstVisibleItem, visibleItemCount);
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
                
            }

            private void stopScrollingAboveUnloadedData(int firstVisibleItem, int visibleItemCount) {
                //totalItemCount is reported for item views plus header views. No need to calculate it.

                if (visibleItemCount == 0) {
                    //no items
                    return;
                }
                // Acts only when the first visible row lies below the first data row; subtracting
                // the header count turns the list position into a data index.
                if (firstVisibleItem > getHeaderViewsCount()) {
                    int dataPosition = firstVisibleItem - getHeaderViewsCount();
                    if (mAdapter.getItemForView(dataPosition, true) == null) {

                        // Jumps only when the row before is also unloaded, so an unloaded row
                        // directly after a loaded one does not trigger a jump.
                        if (dataPosition == 0 || mAdapter.getItemForView(dataPosition - 1, false)==null) {
                            // jump back to the row just above the first loaded item
                            int firstLoadedIndex = mAdapter.getFirstLoadedIndex() - 1 + getHeaderViewsCount();
                            // Example: with one header and a first loaded index of 20, the target
                            // is 20 - 1 + 1 = 20, the list position of data row 19. With no
                            // headers and an index of 0, the target is -1 and nothing happens.
                            if (firstLoadedIndex >= 0) {
                                // While mFaking is set, isInTouchMode returns false, so
                                // setSelection sees the list as not in touch mode.
                                mFaking = true;
                                setSelection(firstLoadedIndex);
                                mFaking = false;

                                //turn off flinging
                                MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                                // The synthetic cancel goes through this view's own touch
                                // handling; the event comes from the MotionEvent pool and is
                                // recycled right after.
                                InfiniteListView.this.onTouchEvent(e);
                                e.recycle();
                            }
                        }
                    }
                }
            }

        };
    }

    @Override
    public boolean isInTouchMode() {
        // Reports false while mFaking is set and otherwise defers to ListView.
        return !mFaking && super.isInTouchMode();
    }
    
    /**
     * Only stores the listener; the proxy from setAdapter calls it, so this may be called before
     * or after setAdapter.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    /**
     * Keeps the current row in view after newDataCount items were inserted above it, with no
     * offset and no jump to the top.
     */
    public void handleNewDataPrepended(int newDataCount) {
        handleNewDataPrepended(newDataCount, 0, false);
    }

    protected void handleNewDataPrepended(int newDataCount, int offset, boolean moveToTop) {
        // The first visible row and its top edge are captured before the adapter changes, so the
        // same row can be restored afterwards.
        int firstPosition = getFirstVisiblePosition();
        int itemCount = getCount();
        boolean haveChildren =  getChildCount() > 0 && itemCount > 0;

        View v;
        int viewTop = 0;
        int position = 0;

        // When the list is empty or already at position 0, the anchor is row 0 at the top of the
        // list.
        if (haveChildren && firstPosition > 0) {
            // There's a first item, but it's not at the top of the list.
            v = getChildAt(0);
            viewTop = v.getTop();
            position = firstPosition;
            // Clamps to the last row if the first visible position is at or past the item count.
            if (position >= itemCount) {
                position = itemCount - 1;
            }
        } else {
            viewTop = 0;
            position = 0;
        }

        //push down current view with the number of new items
        if (getChildCount() > offset){
            // Example: first visible row 5 with its top at -20, 10 new rows, offset 0. The
            // position becomes 15, and the list is set to row 15 at -20 minus the top padding, so
            // the same content stays where it was. Nothing is added when the list has no more
            // children than offset.
            position += newDataCount;
        }

        // The adapter is updated and notified only for a positive count, but the selection below
        // is reset even when the count is zero.
        if (newDataCount > 0) {
            mAdapter.handleNewDataPrepended(newDataCount, moveToTop);
            mAdapter.notifyDataSetChanged();
        }
        
        //we have to adjust again the selection position
        if(moveToTop){
            // moveToTop ignores the saved anchor and puts row offset at the very top.
            setSelectionFromTop(offset, 0);
        } else {
            setSelectionFromTop(position + offset, viewTop - getPaddingTop());
        }
    }

    /**
     * Needs an adapter; re-notifies it so the list rebinds its rows.
     */
    public void refresh(){
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
    }
}
