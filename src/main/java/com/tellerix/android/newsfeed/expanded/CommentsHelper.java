/*
 * Keeps the comment list of one post in step with the network and the screen. Loads run through
 * LoadCommentsTask, likes go through LikeTask, and a new comment is shown at once under a
 * temporary id while SubmitCommentTask sends it; each task reports back through the callback
 * methods here. After a change the activity is told through onCommentsUpdated, and feedCommentList
 * hands mComments to the animation controller. That controller's requests build and refresh views
 * through the inner adapter. Only one comment can be pending at a time, held in mSubmittingComment
 * until its response arrives.
 */
package com.tellerix.android.newsfeed.expanded;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellerix.android.commons.view.AnimatedToggleButton;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookUser;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.newsfeed.util.LikeResponse;
import com.tellerix.android.newsfeed.util.LikeTask;
import com.tellerix.android.newsfeed.util.NewsFeedUser;
import com.tellerix.android.newsfeed.util.UserWrapper;
import com.tellerix.android.newsfeed.util.ViewUtils;
import com.tellerix.fbnewsfeed.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsHelper implements LoadCommentsTask.LoadCommentsCallback, SubmitCommentTask.CommentSubmittedCallback,
        LikeTask.LikeCallback {

    static final int COMMENTS_DISPLAY_LIMIT = 10;

    static final int COMMENTS_RETRIEVE_LIMIT = 100;

    private static final boolean DEBUG = false;

    private static final String TAG = CommentsHelper.class.getSimpleName();

    /**
     * Set by setCurrentUser; submitComment uses it as the author of the pending comment.
     */
    private NewsFeedUser mCurrentUser;

    private ExpandedPostActivity mActivity;

    private LoadCommentsTask mLoadCommentsTask;

    private SubmitCommentTask mSubmitCommentsTask;

    private AsyncImageDowloaderManager mAsyncImageDowloaderManager;

    private LayoutInflater mInflater;

    private String mPostId;

    private FacebookLib mFacebookLib;

    /**
     * The comment being sent, or null when there is none. While it is non-null a second
     * submitComment is refused, and setCommentList and the load handler include it.
     */
    private MutableFacebookComment mSubmittingComment;

    /**
     * Comes from the server total or the cached count, not from the list size, and includes the
     * pending comment while one exists.
     */
    private int mTotalComments;

    private CommentsLinearLayoutAdapter mAdapter;

    private CommentsAnimationController mAnimationController;

    /**
     * Replaced as a whole by setCommentList, so references taken earlier still point to the old
     * list.
     */
    private List<MutableFacebookComment> mComments = new ArrayList<MutableFacebookComment>();

    /**
     * Chooses between the ALL and LIMITED fetch codes on each refresh.
     */
    boolean mDisplayAllCommentsSelected = false;

    public CommentsHelper(ExpandedPostActivity activity, FacebookLib flib, AsyncImageDowloaderManager asyncImageDowloaderManager,
            String postId, ViewGroup commentsContainer, ScrollView scrollView) {
        mActivity = activity;
        mInflater = activity.getLayoutInflater();
        mFacebookLib = flib;
        mAsyncImageDowloaderManager = asyncImageDowloaderManager;
        mPostId = postId;
        mAdapter = new CommentsLinearLayoutAdapter();
        mAnimationController = new CommentsAnimationController(mAdapter, commentsContainer,scrollView);
    }

    /**
     * Uses isCancelled rather than status, so a task that had finished before the pause is not run
     * again.
     */
    public void onResume() {
        resumeLoadCommentTask();
        resumeSubmitCommentTask();
    }

    /**
     * Cancelled tasks are not resumed here; onResume restarts a cancelled load or submission.
     */
    public void onPause() {
        cancelLoadCommentsTask();
        cancelSubmitCommentsTask();
        mAnimationController.forceFinish();
    }

    public void setCurrentUser(FacebookUser currentUser) {
        mCurrentUser = new UserWrapper(currentUser);
    }

    public void refreshComments() {
        // Cancelling first leaves only the newest load running.
        cancelLoadCommentsTask();
        LoadCommentsTask.CommentsFetchCode code = mDisplayAllCommentsSelected ? LoadCommentsTask.CommentsFetchCode.ALL
                : LoadCommentsTask.CommentsFetchCode.LIMITED;
        mLoadCommentsTask = new LoadCommentsTask(mActivity, this, mPostId, code, mFacebookLib);
        mLoadCommentsTask.execute();
    }

    public void submitComment(String commentMessage) {
        // Only one comment may be pending; callers must wait for handleCommentSubmittedResponse to
        // clear mSubmittingComment.
        if (mSubmittingComment != null) {
            throw new IllegalStateException("Cannot send comment while another comment is being submitted");
        }

        // The comment is shown at once, before it has a server id, with a timestamp after the last
        // comment's. The count goes up now and is taken back if the submission fails.
        mSubmittingComment = new MutableFacebookComment(mCurrentUser, commentMessage, getNewCommentTimestamp());
        mComments.add(mSubmittingComment);
        mTotalComments++;
        // TMP_COMMENT_ADDED is the update type that makes the animation controller scroll to the
        // bottom after the new comment has expanded, once it reaches feedCommentList.
        mActivity.onCommentsUpdated(CommentsUpdateType.TMP_COMMENT_ADDED);
        mSubmitCommentsTask = new SubmitCommentTask(mActivity, this, mPostId, mFacebookLib);
        mSubmitCommentsTask.execute(commentMessage);
    }

    public int feedCommentList(CommentsUpdateType commentsUpdateType) {
        // The size is read before the controller runs, so it counts the list handed over, pending
        // comment included.
        int commentsDisplayed = mComments.size();
        mAnimationController.updateUI(mComments, commentsUpdateType);
        return commentsDisplayed;
    }

    public int getTotalCommentsCount() {
        return mTotalComments;
    }


    /**
     * The count is replaced after setCommentList, so the cached count is used as given, without
     * the +1 that a load response adds for a pending comment.
     */
    public void setCachedCommentList(List<MutableFacebookComment> cachedComments, int cachedCommentsCount) {
        setCommentList(cachedComments);
        mTotalComments = cachedCommentsCount;
        mActivity.onCommentsUpdated(CommentsUpdateType.DEFAULT);
    }

    void setCommentList(List<MutableFacebookComment> updatedComments) {
        if (mSubmittingComment != null){
            // Adds the pending comment to the caller's list itself, so a reload does not drop a
            // comment still being sent; the list passed in is changed and then kept as mComments.
            updatedComments.add(mSubmittingComment);
        }
        Collections.sort(updatedComments);
        mComments = updatedComments;
    }

    private long getNewCommentTimestamp() {
        long lastExistingCommentTimeStamp = -1;
        // Takes the created time of the list's last element. Example: last comment at 5000 and
        // clock at 4000 gives max(4000, 5001) = 5001, so the new comment never gets a time equal
        // to or before that one.
        if (mComments != null && !mComments.isEmpty()) {
            lastExistingCommentTimeStamp = mComments.get(mComments.size() - 1).getCreatedTime();
        }
        return Math.max(System.currentTimeMillis(), lastExistingCommentTimeStamp + 1);
    }

    private void likeComment(MutableFacebookComment comment) {
        // likeComment and unlikeComment differ only in the fourth argument, 0 here and 1 for
        // unlike. The comment rides along as the task tag so handleLikeResponse can find it.
        LikeTask task = new LikeTask(mActivity, this, comment.getId(), 1, 0, mFacebookLib);
        task.setTag(comment);
        task.execute();
    }

    private void unlikeComment(MutableFacebookComment comment) {
        LikeTask task = new LikeTask(mActivity, this, comment.getId(), 1, 1, mFacebookLib);
        task.setTag(comment);
        task.execute();
    }

    @Override
    public void handleLoadCommentsPreExecution() {
    }

    @Override
    public void handleLoadCommentsResponse(LoadCommentsResponse response) {
        INQFacebookContract.NewsfeedNetworkOperation networkCode = response.networkResponseCode;
        ArrayList<MutableFacebookComment> commentsList = response.comments;

        switch (networkCode) {
            case NEWSFEED_NETWORK_OPERATION_SUCCESS:
                // Adds one for a pending comment because setCommentList appends it to the loaded
                // list; for example, a server total of 7 with a comment in flight gives 8.
                mTotalComments = response.totalCount + (mSubmittingComment != null ? 1 : 0);
                setCommentList(commentsList);
                break;
            default:
                // On failure mComments and the count stay as they were, but the activity is still
                // notified below.
                mActivity.showToast(R.string.nf_template_error_case_no_internet);
        }

        mActivity.onCommentsUpdated(CommentsUpdateType.DEFAULT);
    }

    void setTotalComments(int totalComments) {
        mTotalComments = totalComments;
    }

    @Override
    public void handleLoadCommentsCancelation(LoadCommentsResponse response) {
    }

    @Override
    public void handleCommentSubmittedResponse(SubmitCommentResponse response) {
        INQFacebookContract.NewsfeedNetworkOperation networkCode = response.networkResponseCode;
        String commentId = response.commentId;

        boolean success = true;

        // Three failures are checked in order: no network, failed authentication, then a missing
        // comment id. Any other code with a non-empty id counts as success.
        if (networkCode == INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NO_NETWORK) {
            mActivity.showToast(R.string.nf_post_comment_error_no_internet);
            Log.w(ExpandedPostActivity.TAG, "Tried to submit a post when no network connection");
            success = false;
        } else if (networkCode == INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_AUTH_FAILED) {
            mActivity.handleAuthenticationFailure();
            success = false;
        } else if (TextUtils.isEmpty(commentId)) {
            // This case shouldn't happen under normal conditions.
            mActivity.showToast(R.string.nf_template_error_case_generic);
            Log.e(ExpandedPostActivity.TAG, "FacebookLib returned null when trying to post a comment");
            success = false;
        }

        if (success) {
            // The view was registered under the temporary id. It is removed before setId and put
            // back under the server id, so updateCommentView and onCommentLikedResponse, which
            // look views up by id, still find it.
            Map<String, View> viewsMap = mAdapter.getViewsMap();
            View commentView = viewsMap.remove(mSubmittingComment.getId());
            mSubmittingComment.setId(commentId);
            viewsMap.put(commentId, commentView);
        } else {
            // Undoes submitComment: the comment leaves the list, its view leaves the id map and
            // the count drops by one.
            mComments.remove(mSubmittingComment);
            mAdapter.removeCommentView(mSubmittingComment);
            mTotalComments--;
        }

        // Cleared before notifying, so a following submitComment is allowed and later loads no
        // longer append this comment.
        mSubmittingComment = null;
        mActivity.onCommentSubmissionFinished(networkCode);
        mActivity.onCommentsUpdated(CommentsUpdateType.DEFAULT);
    }

    @Override
    public void handleAttamptingToLike(int action, int objectType) {
        // Only object type 1, the value both like calls here pass, is tracked; other types are
        // ignored.
        switch (objectType) {
        case 1:
            mActivity.trackUserLikesComment(action);
            break;
        default:
            // do nothing
            break;
        }
    }

    @Override
    public void handleLikeResponse(LikeResponse response) {
        INQFacebookContract.NewsfeedNetworkOperation responseCode = response.networkCode;
        MutableFacebookComment comment = (MutableFacebookComment) response.mLikeTask.getTag();
        // Action 0, the value likeComment passes, is read as the user now liking the comment.
        boolean userLikes = response.action == 0 ? true : false;
        // Every outcome reaches the adapter: success commits the toggle and every failure rolls it
        // back. Auth, network and other failures also alert the user.
        switch (responseCode) {
        case NEWSFEED_NETWORK_OPERATION_SUCCESS:
            mAdapter.onCommentLikedResponse(comment, userLikes, true);
            break;
        case NEWSFEED_AUTH_FAILED:
            mActivity.handleAuthenticationFailure();
            mAdapter.onCommentLikedResponse(comment, userLikes, false);
            break;
        case NEWSFEED_NO_NETWORK:
            mActivity.showToast(R.string.nf_template_error_case_no_internet);
            mAdapter.onCommentLikedResponse(comment, userLikes, false);
            break;
        default:
            mActivity.showToast(R.string.nf_template_error_case_generic);
            mAdapter.onCommentLikedResponse(comment, userLikes, false);
        }
    }

    private void cancelLoadCommentsTask() {
        // Only unfinished tasks are cancelled; a null or finished task is left as it is.
        if (isTaskUnfinished(mLoadCommentsTask)) {
            mLoadCommentsTask.cancel(true);
        }
    }

    private void cancelSubmitCommentsTask() {
        if (isTaskUnfinished(mSubmitCommentsTask)) {
            mSubmitCommentsTask.cancel(true);
        }
    }

    private void resumeLoadCommentTask() {
        // A cancelled load is not resumed but replaced by a fresh refreshComments with the current
        // fetch choice.
        if (isTaskCancelled(mLoadCommentsTask)) {
            refreshComments();
        }
    }

    private void resumeSubmitCommentTask() {
        // Resends only if a pending comment still exists, using its message; the comment keeps its
        // temporary id and view.
        if (isTaskCancelled(mSubmitCommentsTask) && mSubmittingComment != null) {
            mSubmitCommentsTask = new SubmitCommentTask(mActivity, this, mPostId, mFacebookLib);
            mSubmitCommentsTask.execute(mSubmittingComment.getMessage());
        }
    }

    private boolean isTaskUnfinished(AsyncTask<?, ?, ?> task) {
        // False for null, so the cancel helpers do nothing before the first task is created.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    private boolean isTaskCancelled(AsyncTask<?, ?, ?> task) {
        // Null counts as not cancelled, so onResume starts nothing before any task has run.
        return task != null && task.isCancelled();
    }

    enum CommentsUpdateType {
        TMP_COMMENT_ADDED, DEFAULT,
    }

    /**
     * Builds and refreshes comment views for the animation requests and keeps them in
     * mCommentViews by comment id. Every lookup here assumes createCommentView has already run for
     * that id.
     */
    class CommentsLinearLayoutAdapter {

        private Map<String, View> mCommentViews = new HashMap<String, View>();

        private CommentsLinearLayoutAdapter() {
        }

        private Map<String, View> getViewsMap() {
            return mCommentViews;
        }

        void updateCommentView(MutableFacebookComment comment) {
            // Refreshes only the fields that can change after creation; user name and picture are
            // set once in createCommentView.
            View commentView = mCommentViews.get(comment.getId());

            setCommentViewMockOverlay(comment, commentView);
            setCommentViewTimestamp(comment, commentView);
            setCommentViewLikeCounter(comment, commentView);
            setCommentViewLikeButtonListener(comment, commentView);
            setCommentViewText(comment, commentView);
        }

        private void removeCommentView(MutableFacebookComment comment) {
            mCommentViews.remove(comment.getId());
        }

        View createCommentView(MutableFacebookComment comment) {
            // Inflated without a parent, so attaching it is left to the caller.
            View commentView = mInflater.inflate(R.layout.nf_expanded_comment, null, false);
            fillCommentView(comment, commentView);
            setCommentViewMockOverlay(comment, commentView);
            // The tag holds the comment, while the registration by id is what updateCommentView
            // and the submit handler use later.
            commentView.setTag(comment);
            mCommentViews.put(comment.getId(), commentView);
            return commentView;
        }

        private void setCommentViewMockOverlay(MutableFacebookComment comment, View commentView) {
            FrameLayout imageViewOverlay = (FrameLayout) commentView.findViewById(R.id.comment_mock_overlay);
            // The overlay marks a comment that has only a temporary id, that is, one still being
            // sent.
            if (comment.hasTemporalId()) {
                imageViewOverlay.setVisibility(View.VISIBLE);
            } else {
                imageViewOverlay.setVisibility(View.GONE);
            }
        }

        private void fillCommentView(MutableFacebookComment comment, View commentView) {
            setCommentViewUserName(comment, commentView);
            setUserPicture(comment, commentView);
            setCommentViewText(comment, commentView);
            setCommentViewTimestamp(comment, commentView);
            setCommentViewLikeCounter(comment, commentView);
            setCommentViewLikeButtonListener(comment, commentView);
        }

        private void setUserPicture(MutableFacebookComment comment, View commentView) {
            final NewsFeedUser user = comment.getUser();
            if (user != null) {
            final ImageView imageView = (ImageView) commentView.findViewById(R.id.comment_user_picture);
            final  String userPictureUrl = user.getAvatarUrl();
            mAsyncImageDowloaderManager.setImageDrawable(userPictureUrl, imageView, 0);
            }
        }

        private void setCommentViewUserName(MutableFacebookComment comment, View commentView) {
            NewsFeedUser newsfeedUser = comment.getUser();
            if (newsfeedUser != null) {
            TextView userNameTextView = (TextView) commentView.findViewById(R.id.comment_user_name);
            String name = newsfeedUser.getFullName();
            if (name == null) {
                // Falls back to a stub name when the user has no full name; with no user at all
                // the name view is left untouched.
                name = commentView.getContext().getResources().getString(R.string.unknown_post_author_stub);
            }
            userNameTextView.setText(name);
            }
        }

        private void setCommentViewText(MutableFacebookComment comment, View commentView) {
            TextView commentTextView = (TextView) commentView.findViewById(R.id.comment_text);
            commentTextView.setText(comment.getMessage());
        }

        void setCommentViewTimestamp(MutableFacebookComment comment, View commentView) {
            // Pending comments get no timestamp text; it is set once the comment has a server id
            // and its view is refreshed.
            if (!comment.hasTemporalId()) {

                TextView timeStampView = (TextView) commentView.findViewById(R.id.comment_timestamp);
                timeStampView.setText(ViewUtils.getStringTimestap(comment.getCreatedTime(), mActivity.getResources()));
            }
        }

        private void setCommentViewLikeCounter(MutableFacebookComment comment, View commentView) {
            TextView commentCounterCounterView = (TextView) commentView.findViewById(R.id.comment_likes_count);
            final int likesCount = comment.getLikes();
            // A count of zero hides the counter instead of showing 0.
            if (likesCount > 0) {
                commentCounterCounterView.setVisibility(View.VISIBLE);
                commentCounterCounterView.setText(String.valueOf(likesCount));
            } else {
                commentCounterCounterView.setVisibility(View.GONE);
            }
        }

        private void setCommentViewLikeButtonListener(MutableFacebookComment comment, View commentView) {
            AnimatedToggleButton commentLikeButton = (AnimatedToggleButton) commentView.findViewById(R.id.comment_like);
            // Liking needs the comment's id, so the button is hidden while the id is temporary.
            // The tag lets the shared click listener find the comment.
            if (!comment.hasTemporalId()) {
                commentLikeButton.setTag(comment);
                commentLikeButton.setChecked(comment.getUserLikes(), false);
                commentLikeButton.setOnClickListener(mCommentLikeButtonListener);
                commentLikeButton.setVisibility(View.VISIBLE);
            } else {
                commentLikeButton.setVisibility(View.GONE);
            }
        }

        private void onCommentLikedResponse(MutableFacebookComment comment, boolean userLikes, boolean success) {
            // Assumes the view is still registered under the comment's id.
            View commentView = mCommentViews.get(comment.getId());
            AnimatedToggleButton commentLikeButton = (AnimatedToggleButton) commentView.findViewById(R.id.comment_like);
            if (success) {
                // On success the toggle keeps the state the tap already showed and the comment
                // stores the new like state; on failure the toggle is reverted and the comment is
                // left unchanged.
                commentLikeButton.commitCheckedChange();
                comment.setUserLikes(userLikes);
                setCommentViewLikeCounter(comment, commentView);
            } else {
                commentLikeButton.cancelCheckedChange();
            }
        }

        private View.OnClickListener mCommentLikeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MutableFacebookComment comment = (MutableFacebookComment) v.getTag();
                // The comment's current like state decides the request: liked comments are
                // unliked, and all others are liked.
                if (comment.getUserLikes()) {
                    unlikeComment(comment);
                } else {
                    likeComment(comment);
                }
            }
        };
    }
}
