/*
 * Turns a comments update into an animation request for the comments container. updateUI maps the
 * update kind to a flag, and the base controller's updateUI(list, flags) then calls back into
 * createRequest. Every request it builds gets the same mOnScreenComments list, so what one
 * animation leaves on screen is where the next one starts.
 */
package com.tellerix.android.newsfeed.expanded;

import android.view.ViewGroup;
import android.widget.ScrollView;

import com.tellerix.android.commons.view.animation.util.BaseAnimationController;
import com.tellerix.android.commons.view.animation.util.BaseAnimationRequest;

import java.util.ArrayList;
import java.util.List;

class CommentsAnimationController extends BaseAnimationController<MutableFacebookComment> {

    private static final int FLAG_DEFAULT = 0;
    /**
     * Bit flag tested with a bitwise AND in createRequest; FLAG_DEFAULT sets no bits.
     */
    private static final int FLAG_SCROLL_DOWN_ON_EXPAND_FINISHED = 1;
    private CommentsHelper.CommentsLinearLayoutAdapter mAdapter;
    private ViewGroup mContainer;
    private List<MutableFacebookComment> mOnScreenComments = new ArrayList<MutableFacebookComment>();
    private ScrollView mScrollView;

    public CommentsAnimationController(final CommentsHelper.CommentsLinearLayoutAdapter adapter, final ViewGroup commentsContainer, ScrollView scrollView) {
        mAdapter = adapter;
        mContainer = commentsContainer;
        mScrollView = scrollView;
    }

    public void updateUI(final List<MutableFacebookComment> targetComments, CommentsHelper.CommentsUpdateType commentsUpdateType){
        int flags = FLAG_DEFAULT;
        // Only a temporary comment added by the user asks for a scroll to the bottom, so the new
        // comment comes into view; every other update type animates without scrolling.
        if (commentsUpdateType == CommentsHelper.CommentsUpdateType.TMP_COMMENT_ADDED){
            flags = FLAG_SCROLL_DOWN_ON_EXPAND_FINISHED;
        }
        updateUI(targetComments, flags);
    }

    @Override
    protected BaseAnimationRequest<MutableFacebookComment> createRequest(List<MutableFacebookComment> targetComments,
            BaseAnimationController.AnimationRequestOnFinishCallback<MutableFacebookComment> finishCallback, int flags) {
        Runnable onExpandFinishedCallback = null;
        // With no flag bit set, the callback stays null and the request has nothing to run after
        // expanding.
        if ((flags & FLAG_SCROLL_DOWN_ON_EXPAND_FINISHED) > 0){
            onExpandFinishedCallback = new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            };
        }
        return new CommentsAnimationRequest(mOnScreenComments, mAdapter, targetComments, mContainer, finishCallback, onExpandFinishedCallback);
    }

}
