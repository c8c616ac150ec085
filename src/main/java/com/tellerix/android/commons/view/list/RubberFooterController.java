/*
 * Footer variant of the rubber widget that loads more rows when the user pulls up past the end of
 * the list. The constructor inflates the footer layout, adds it to the list as a footer, measures
 * it and registers itself with the list. Upward drags while the footer row is last on screen
 * enlarge its bottom padding, and each state change swaps the label, arrow and progress bar.
 * Scroll events and refresh completion show or hide the footer depending on how many rows the list
 * holds.
 */
package com.tellerix.android.commons.view.list;

import android.annotation.TargetApi;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerix.android.commons.view.R;

/**
 * Controller specification for the footer widget. It takes care of manipulating the padding of the footer view
 * in order to simulate a rubber band effect. 
 */
@TargetApi(11)
public class RubberFooterController extends RubberControllerBase {

    /** If the list contains less than x items hide the footer, we don't have enough elements to allow pagination */
    private static final int MINIMUM_COUNT_TO_SHOW_FOOTER = 7;


    /**
     * getWidgetState and setWidgetState in this class read and write this field, and the base
     * class calls them, so the footer's state lives here rather than in the base field.
     */
    WidgetState mWidgetState=WidgetState.TAP_TO_REFRESH;

    /** TextView to display messages */
    private TextView mRefreshViewText;

    /** ImageView to display the arrow animation */
    private ImageView mArrowImageView;

    /** ProgressBar for the refreshing state */
    private ProgressBar mRefreshViewProgress;

    /**
     * Main constructor
     * @param parent the parent {@link RubberListView} used to add this as footer
     */
    public RubberFooterController(RubberListView parent){
        super(parent, R.layout.rubber_footer_layout);
        mRefreshViewText=(TextView) mWidgetRootView.findViewById(R.id.pull_to_refresh_text);
        mArrowImageView=(ImageView) mWidgetRootView.findViewById(R.id.pull_to_refresh_image);
        mRefreshViewProgress=(ProgressBar) mWidgetRootView.findViewById(R.id.pull_to_refresh_progress);
        // The arrow starts rotated by -180 degrees, which the base class's flip animations then
        // act on.
        mArrowImageView.setRotation(-180);
        mArrowImageView.setMinimumHeight(50);
        mWidgetRootView.setOnClickListener(mClickToRefreshListener);
        mParentListView.addFooterView(mWidgetRootView);
        // Measured after being added; the resulting height feeds the drag limit.
        measureView(mWidgetRootView);
        // The field starts at TAP_TO_REFRESH, so this call runs the PULL_TO_REFRESH branch and
        // sets up the views without animation.
        setWidgetState(WidgetState.PULL_TO_REFRESH);
        mParentListView.setRubberFooterWidget(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);

        if (mCurrentScrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING   ){
        }
    }
    
    
    @Override
    protected int getWidgetHeight() {
        // How much of the footer is exposed: with a list 800 px high and the footer top at 700,
        // the result is 100.
        return mParentListView.getHeight()-mWidgetRootView.getTop();
    }
    
    @Override
    public void adjustPadding(MotionEvent ev){
        int historySize;
        // A move event with batched samples replays each historical Y in order; the current Y is
        // used only when there is no history.
        if ((historySize = ev.getHistorySize())==0) {
            updatePadding((int)ev.getY());
        } else {
            for (int i = 0; i < historySize; i++) {
                updatePadding((int)ev.getHistoricalY(i));
            }
        }
    }
    
    private void updatePadding(int touchY){
        //calculate the number of pixels to pad the footer
        int bottomPadding = (int) ((mLastMotionY - touchY)*0.3f);
        // Only padding larger than the original bottom padding is applied, so this never shrinks
        // the footer below its layout padding.
        if(bottomPadding>mOriginalPadding.bottom) {
            mWidgetRootView.setPadding(mOriginalPadding.left,mOriginalPadding.top,mOriginalPadding.right,bottomPadding);
        }
    }
    
    @Override
    protected boolean widgetIsVisibleOnScreen(){
        // The footer counts as visible only when the last visible position is the adapter's last
        // row.
        return super.widgetIsVisibleOnScreen() && mParentListView.getLastVisiblePosition()==mParentListView.getAdapter().getCount()-1;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
        // Hidden when every row fits on screen and shown when the list is below its maximum size;
        // otherwise the current visibility is kept.
        if (totalItemCount <= visibleItemCount) {
            mWidgetRootView.setVisibility(View.GONE);
        } else if (mParentListView.getCount()<mParentListView.getMaxListSize()){
            mWidgetRootView.setVisibility(View.VISIBLE);
        }
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
    
    @Override
    public WidgetState getWidgetState() {
        return mWidgetState;
    }
    
    @Override
    public void setWidgetState(WidgetState newState) {
        // Setting the same state again does nothing. The field is assigned after the switch, so
        // getWidgetState inside it returns the previous state.
        if (mWidgetState!=newState){
            switch (newState) {
                case TAP_TO_REFRESH:
                    restoreViewPadding();
                    mRefreshViewProgress.setVisibility(View.GONE);
                    mArrowImageView.setVisibility(View.GONE);
                    mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
                    mArrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
                    mArrowImageView.clearAnimation();
                    break;
                case REFRESHING:
                    mArrowImageView.clearAnimation();
                    mArrowImageView.setVisibility(View.GONE);
                    restoreViewPadding();
                    mRefreshViewProgress.setVisibility(View.VISIBLE);
                    mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
                    break;
                case PULL_TO_REFRESH:
                    mRefreshViewProgress.setVisibility(View.GONE);
                    mArrowImageView.setVisibility(View.VISIBLE);
                    mRefreshViewText.setText(R.string.pull_to_refresh_load_more_pull_label);
                    mArrowImageView.clearAnimation();
                    // The reverse flip plays only when coming from RELEASE_TO_REFRESH.
                    if (getWidgetState() == WidgetState.RELEASE_TO_REFRESH) {
                        mArrowImageView.startAnimation(mReverseFlipAnimation);
                    }
                    break;
                case RELEASE_TO_REFRESH:
                    mRefreshViewProgress.setVisibility(View.GONE);
                    mArrowImageView.setVisibility(View.VISIBLE);
                    mRefreshViewText.setText(R.string.pull_to_refresh_load_more_release_label);
                    mArrowImageView.clearAnimation();
                    // The flip plays only when coming from PULL_TO_REFRESH.
                    if (getWidgetState() == WidgetState.PULL_TO_REFRESH) {
                        mArrowImageView.startAnimation(mFlipAnimation);
                    }
                    break;
                default:
                    break;
            }
            mWidgetState=newState;
        }
    }

    @Override
    public void onRefreshComplete() {
        super.onRefreshComplete();
        // After a load, the footer stays only when the list has at least 7 rows and fewer than its
        // maximum. super.onRefreshComplete has already reset the state through this class's
        // setWidgetState.
        if (mParentListView.getCount()>=MINIMUM_COUNT_TO_SHOW_FOOTER && mParentListView.getCount()<mParentListView.getMaxListSize()){
            mWidgetRootView.setVisibility(View.VISIBLE);
        } else {
            mWidgetRootView.setVisibility(View.GONE);
        }
    }
    
}
