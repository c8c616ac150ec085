/*
 * Shows one post's comments and pages in more. setComments compares the model's comments with the
 * rows already shown, keyed by comment id: it refills kept rows, removes missing ones and reuses
 * removed rows for new comments. loadPage fetches the next page on a background thread, using the
 * model's count as the offset. onLoaded merges that page on the UI thread and renders again, but
 * drops pages fetched for a post other than the current one. A receiver registered while the view
 * is attached forwards like results to the row with the matching id, and a user-requested load
 * later scrolls the main ScrollView by the height this layout gained.
 */
package com.tellerix.android.newsfeed.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.commands.Command;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.facebook.model.FacebookComment;
import com.tellerix.facebook.rest.FetchCommentsPageCommand;
import com.tellerix.facebook.rest.LikeCommand;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.util.CommandUtils;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@EViewGroup(resName = "fb_comments_layout")
public class CommentsLayout extends RelativeLayout {
    private static final String TAG = CommentsLayout.class.getSimpleName();
    private static final boolean LOG = false;
    
    private ScrollView mMainScrollView;
    @ViewById
    View commentsProgress;
    @ViewById
    TextView loadMoreComments;
    @ViewById
    LinearLayout commentsContainer;
    @ViewById
    TextView commentsCount;
    
    /**
     * Rows now in the container, keyed by comment id; like results and image loads are routed
     * through this map.
     */
    private final Map<String,CommentView> mAddedViews = new HashMap<String, CommentView>();
    /**
     * Rows removed during the current setComments pass, held so new comments in the same pass can
     * reuse them.
     */
    private final Deque<CommentView> mRemovedViews = new ArrayDeque<CommentView>();
    
    private ImagesPoolFragment mImagePool;
    private CommentsModel mCommentsBundle;
    private String mPostId;
    /**
     * Post id each fetched page was requested for, read once when the page reaches the UI thread.
     */
    private final Map<CommentsModel, String> mPagePostIds = Collections.synchronizedMap(new IdentityHashMap<CommentsModel, String>());
    
    /**
     * Set after a user-requested page is merged; the next onLayout consumes it together with
     * mOldHeight.
     */
    private boolean mCompensateNextCommentsLayoutGrowth;
    private int mOldHeight;
    
    private LinkifyUtil.LinkifyManager mLinkifyManager;

    public CommentsLayout(Context context) {
        super(context);
    }
    
    public CommentsLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }
    
    public CommentsLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
    
    @AfterViews
    void init() {
        
    }
    
    /**
     * Matches only the like-result action sent by CommentView.executeLikeCommand.
     */
    private IntentFilter mIntentFilter = new IntentFilter() {
        {
            addAction(CommentView.LIKE_COMMAND_INTENT);
        }
    };
    /**
     * The command's object id selects the row; the cast to LikeCommand relies on only that action
     * passing the check, and a result for a comment no longer shown is dropped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Command command = FacebookAccountAwareCommand.getCommandFromIntent(intent);
            boolean commandStatus = FacebookAccountAwareCommand.isCommandSucceed(intent);
            if (command != null && CommentView.LIKE_COMMAND_INTENT.equals(action)) {
                LikeCommand likeCommand = (LikeCommand) command;
                boolean isLikeCommand = likeCommand.isLike();
                CommentView commentView = mAddedViews.get(likeCommand.getObjectId());
                if (commentView != null) {
                    commentView.commitLikeAnimation(commandStatus, isLikeCommand);
                }
            }
        }
    };
    
    /**
     * Registration here pairs with unregistering in onDetachedFromWindow, so the receiver exists
     * only while the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(mReceiver, mIntentFilter);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mReceiver);
    }
    
    public void setImagePool(ImagesPoolFragment imagePool) {
        mImagePool = imagePool;
    }
    
    public void setMainScrollView(ScrollView mainScrollView) {
        mMainScrollView = mainScrollView;
    }

    /**
     * A null model or a total of zero hides the layout and drops every row. A nonzero total with
     * no loaded comments clears the rows and fetches the first page without scroll compensation.
     * Otherwise the rows are brought in line with the model's comments.
     */
    public void setComments(String postId, CommentsModel commentsBundle) {
        mCommentsBundle = commentsBundle;
        mPostId = postId;
        if (commentsBundle == null || commentsBundle.getTotalCommentsCount() == 0) {
            commentsContainer.removeAllViews();
            mAddedViews.clear();
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        if (commentsBundle.isEmpty()) {
            commentsContainer.removeAllViews();
            mAddedViews.clear();
            commentsCount.setText(getResources().getString(R.string.fb_ev_comments_count, commentsBundle.getTotalCommentsCount()));
            loadMoreComments(false);
        }
        else {
            List<FacebookComment> comments = commentsBundle.getComments();
            commentsCount.setText(getResources().getString(R.string.fb_ev_comments_count, commentsBundle.getTotalCommentsCount()));
            // Load-more stays hidden once the model reports that it is full.
            loadMoreComments.setVisibility(commentsBundle.isFull() ? View.INVISIBLE : View.VISIBLE);
            
            Map<String,FacebookComment> commentsMap = toCommentsMap(comments);
            // Removes rows whose comment is no longer present; iterator.remove is required because
            // the map changes while it is being iterated.
            for (Iterator<Map.Entry<String, CommentView>> iterator = mAddedViews.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, CommentView> entry = iterator.next();
                if (!commentsMap.containsKey(entry.getKey())) {
                    mRemovedViews.add(entry.getValue());
                    commentsContainer.removeView(entry.getValue());
                    iterator.remove();
                }
            }
            // Insertion point for new rows: -1 puts the first new comment at index 0, and each
            // kept row moves the point to just after itself, so rows follow the model's order.
            // Example: with kept rows at 0 and 1, two new comments go to 2 and 3.
            int indexOfLastAddedChild = -1;
            for (FacebookComment comment : comments) {
                CommentView commentView = mAddedViews.get(comment.getId());
                if (commentView != null) {
                    commentView.fillView(comment, mImagePool);
                    indexOfLastAddedChild = commentsContainer.indexOfChild(commentView);
                } else {
                    // A removed row is reused before a new one is built; the linkify manager is
                    // set on every added row before fillView formats the message.
                    commentView = mRemovedViews.poll();
                    if (commentView == null) {
                        commentView = CommentView_.build(getContext());
                    }
                    commentView.setLinkifyManager(mLinkifyManager);
                    commentsContainer.addView(commentView, ++indexOfLastAddedChild);
                    mAddedViews.put(comment.getId(), commentView);
                    commentView.fillView(comment, mImagePool);
                }
            }
            mRemovedViews.clear(); // drop removed views that were not reused
            requestLayout();
        }
    }

    /**
     * Comments with a duplicate id keep the last one; the map is used only for membership tests.
     */
    private Map<String, FacebookComment> toCommentsMap(List<FacebookComment> comments) {
        Map<String, FacebookComment> map = new HashMap<String, FacebookComment>(comments.size());
        for (FacebookComment comment : comments) {
            map.put(comment.getId(), comment);
        }
        return map;
    }

    /**
     * Offers a loaded drawable to every shown row; each row applies it only where its view's tag
     * equals url.
     */
    public void onImageLoaded(String url, Drawable image) {
        for (CommentView commentView : mAddedViews.values()) {
            commentView.updateImages(url, image);
        }
    }
    
    @Click(resName = "load_more_comments")
    void onLoadMoreCommentsClicked() {
        // send request for next page of comments
        // append new comments to the list (after last known)
        loadMoreComments(true);
    }

    /**
     * Hides the button and shows progress before the request; with no network it restores both and
     * shows a toast. The model's getCount() is passed as the page offset.
     */
    private void loadMoreComments(boolean initiatedByUser) {
        loadMoreComments.setVisibility(View.INVISIBLE);
        commentsProgress.setVisibility(View.VISIBLE);
        if (CommandUtils.isNetworkConnected(getContext())) {
            loadPage(mPostId, mCommentsBundle.getCount(), initiatedByUser);
        } else {
            loadMoreComments.setVisibility(View.VISIBLE);
            commentsProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(getContext(), R.string.facebook_no_network_connection, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Runs off the UI thread. A null page is logged and passed on, and onLoaded ignores it; any
     * exception is reported through onLoadFailed.
     */
    @Background
    void loadPage(String postId, int offset, boolean initiatedByUser) {
        try {
            FetchCommentsPageCommand command = new FetchCommentsPageCommand(postId, offset);
            command.execute(getContext().getApplicationContext(), 1);
            CommentsModel commentsModel = command.getComments();
            if (commentsModel == null) {
                Log.i(TAG, "No comments loaded for post "+postId+" offset " + offset);
            } else {
                // Tags the page with the post it was requested for, so onLoaded can tell whether
                // setComments has since switched to another post.
                mPagePostIds.put(commentsModel, postId);
            }
            onLoaded(commentsModel, initiatedByUser);
        } catch (Exception e) {
            onLoadFailed();
            Log.i(TAG, "Failed to load comments page", e);
        }
    }
    
    /**
     * remove reads and frees the page's post-id entry in one step. getHeight is read after
     * setComments but before the requested layout pass, so it still gives the height before the
     * page was added.
     */
    @UiThread
    void onLoaded(CommentsModel commentsPage, boolean initiatedByUser) {
        loadMoreComments.setVisibility(View.VISIBLE);
        commentsProgress.setVisibility(View.INVISIBLE);
        if (commentsPage != null && TextUtils.equals(mPagePostIds.remove(commentsPage), mPostId)) {
            mCommentsBundle.addNextPage(commentsPage);
            setComments(mPostId, mCommentsBundle);
            if (initiatedByUser) {
                mOldHeight = getHeight();
                mCompensateNextCommentsLayoutGrowth = true;
            }
        }
    }
    
    /**
     * Restores the load-more button so the user can retry.
     */
    @UiThread
    void onLoadFailed() {
        loadMoreComments.setVisibility(View.VISIBLE);
        commentsProgress.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), "Failed to load comments", Toast.LENGTH_LONG).show();
    }
    
    /**
     * (b-t) is the new height; growing from 400 to 700 scrolls by 300. mMainScrollView must be set
     * before any user-requested load completes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mCompensateNextCommentsLayoutGrowth) {
            // scroll the main view by the height the comments grew after a user-requested load
            mCompensateNextCommentsLayoutGrowth = false;
            mMainScrollView.scrollBy(0, (b-t)-mOldHeight);
            
        }
    }
    
    public void setLinkifyManager(LinkifyUtil.LinkifyManager manager) {
        mLinkifyManager = manager;
    }
}
