/*
 * Sets the timing, ordering and view creation for one comments animation and leaves the animation
 * steps to BaseAnimationRequest. Views are made and refreshed through the
 * CommentsLinearLayoutAdapter, which also records each new view by comment id.
 */
package com.tellerix.android.newsfeed.expanded;

import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.commons.view.animation.util.BaseAnimationController;
import com.tellerix.android.commons.view.animation.util.BaseAnimationRequest;

import java.util.Collections;
import java.util.List;

class CommentsAnimationRequest extends BaseAnimationRequest<MutableFacebookComment> {

    private CommentsHelper.CommentsLinearLayoutAdapter mAdapter;

    public CommentsAnimationRequest(List<MutableFacebookComment> onScreenComments, CommentsHelper.CommentsLinearLayoutAdapter adapter,
            List<MutableFacebookComment> targetComments, ViewGroup container, BaseAnimationController.AnimationRequestOnFinishCallback<MutableFacebookComment> finishCallback,
            Runnable onExpandFinishedCallback) {
        super(onScreenComments, targetComments, container, finishCallback, onExpandFinishedCallback);
        mAdapter = adapter;
    }

    @Override
    protected long getFadeAnimationDuration(int nElements) {
        return 250L;
    }

    @Override
    protected long getFadeDelay(int nElements) {
        // Spreads about 100 ms across the fading items; for example, 4 items wait 25 ms each. Zero
        // items or more than ten get no delay, and the zero check keeps the division from failing.
        return ((nElements <= 10) && (nElements != 0)) ? (100L / nElements) : 0;
    }

    @Override
    protected long getCollapseExpandAnimationDuration(int nElements) {
        // More than ten items snap into place with no animation, two to ten take 250 ms, and one
        // or none take 500 ms.
        return nElements > 10 ? 0L : (nElements > 1 ? 250L : 500L);
    }

    @Override
    protected void sort(List<MutableFacebookComment> onScreenComments) {
        // Orders comments by their own compareTo, the same ordering that setCommentList in
        // CommentsHelper uses.
        Collections.sort(onScreenComments);
    }

    @Override
    protected void updateView(MutableFacebookComment item) {
        mAdapter.updateCommentView(item);
    }

    @Override
    protected View createView(MutableFacebookComment item) {
       return mAdapter.createCommentView(item);
    }

}
