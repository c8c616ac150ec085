/*
 * Shows one comment row. fillView copies the author's name and avatar, the linkified message, a
 * relative timestamp, the like count and an optional attached image from a FacebookComment into
 * the child views. It also keeps the comment's id, liked flag and liking-in-progress flag in
 * fields. A tap on the like button starts a LikeCommand with the opposite of the current liked
 * state and shows a spinner in the button's place. CommentsLayout routes the command's result
 * broadcast back to commitLikeAnimation, which settles the final liked state on the UI thread and
 * redraws the row. Images that load later are applied only to views whose tag still holds that
 * URL.
 */
package com.tellerix.android.newsfeed.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.newsfeed.expanded.ZoomImageActivity_;
import com.tellerix.android.newsfeed.util.AvatarClickListener;
import com.tellerix.android.newsfeed.util.RelativeTimeUtil;
import com.tellerix.facebook.FacebookAnalytics;
import com.tellerix.facebook.model.FacebookComment;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.rest.LikeCommand;
import com.tellerix.facebook.util.CommandUtils;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

@EViewGroup(resName = "fb_comment")
public class CommentView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = CommentView.class.getSimpleName();
    private static final boolean REPLIES_ENABLED = false;
    /**
     * Action name for the like command's result broadcast, built from this class's name and
     * LikeCommand's name; CommentsLayout's receiver filter matches on it.
     */
    static final String LIKE_COMMAND_INTENT = CommentView.class.getName()+"."+LikeCommand.class.getCanonicalName();
    
    @ViewById
    ImageView userPicture;
    @ViewById
    TextView userName;
    @ViewById
    ImageView image;
    @ViewById
    TextView message;
    @ViewById
    TextView timestamp;
    @ViewById
    TextView likesCount;
    @ViewById
    TextView repliesCount;
    @ViewById
    ToggleButton btnLike;
    @ViewById
    View btnReply;
    @ViewById
    ProgressBar likingProgress;

    /**
     * Supplies avatar and attachment images; the public fillView sets it before the private
     * overload reads it.
     */
    private ImagesPoolFragment mImagePool;
    /**
     * Last comment shown; the like listener and onLikingFinished write their flags back into it,
     * so a later refill keeps them.
     */
    private FacebookComment mComment;
    /**
     * Null until fillView runs; the like listener ignores taps while it is null.
     */
    private String mCommentId;
    private boolean mIsLikedByUser;
    private boolean mIsLikingInProgress;
    
    private LinkifyUtil.LinkifyManager mLinkifyManager;

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentView(Context context) {
        super(context);
    }

    /**
     * Runs once the child views are bound; the like button has its own listener, so the row's
     * onClick only handles image taps.
     */
    @AfterViews
    void initClickListeners() {
        btnLike.setOnClickListener(mLikeClickListener);
        userPicture.setOnClickListener(AvatarClickListener.getInstance());
    }

    public void fillView(FacebookComment comment, ImagesPoolFragment imagePool) {
        mComment = comment;
        mImagePool = imagePool;
        fillView(mComment);
    }

    private void fillView(FacebookComment comment) {
        Resources r = getResources();
        mCommentId = comment.getId();
        mIsLikedByUser = comment.getUserLikes();
        mIsLikingInProgress = comment.isLikingInProgress();

        // The linkify manager may still be null if setLinkifyManager was not called first;
        // LinkMovementMethod is what makes the resulting link spans respond to taps.
        SpannableString formattedMessage = LinkifyUtil.format(comment.getMessage(), mLinkifyManager);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(formattedMessage);
        
        
        // The created time is multiplied by 1000, so it is read as seconds; for example, 1,000,000
        // becomes 1,000,000,000 ms before it is compared with the current clock.
        timestamp.setText(RelativeTimeUtil.getRelativeTime(
            r,
            comment.getCreatedTime() * 1000L,
            System.currentTimeMillis()));
        
        int likeCount = comment.getLikeCount();
        // INVISIBLE rather than GONE keeps the row's layout stable; a count of 3 shows "3", and a
        // count of 0 hides the view and clears its text.
        likesCount.setVisibility(likeCount > 0 ? View.VISIBLE : View.INVISIBLE);
        likesCount.setText(likeCount > 0 ? String.valueOf(likeCount) : null);
        comment.getCommentCount();
        
        FacebookUser user = comment.getUser();
        userName.setText(user.getFullName());
        
        // The tag records which URL this view expects, so updateImage can drop a drawable that
        // arrives after the row was reused for another comment.
        userPicture.setTag(user.getAvatarUrl());
        userPicture.setImageDrawable(mImagePool.getImage(user.getAvatarUrl(), userPicture));
        
        String commentImageUrl = comment.getImageUrl();
        boolean missingCommentImageUrl = TextUtils.isEmpty(commentImageUrl);
        // The tag is overwritten even when the URL is empty, so a reused row loses the previous
        // URL; the view is GONE in that case and cannot be tapped.
        image.setTag(commentImageUrl);
        image.setOnClickListener(this);
        image.setVisibility(missingCommentImageUrl ? View.GONE : View.VISIBLE);
        if (!missingCommentImageUrl) {
            image.setImageDrawable(mImagePool.getImage(commentImageUrl, image));
        }
        
        AvatarClickListener.bindUser(userPicture, user.getUid());

        updateLike();
    }
    
    /**
     * Shows either the toggle or the spinner, never both, and starts or stops the spinner's
     * drawable when it is Animatable.
     */
    private void updateLike() {
        btnLike.setChecked(mIsLikedByUser);
        btnLike.setVisibility(mIsLikingInProgress ? View.INVISIBLE : View.VISIBLE);
        likingProgress.setVisibility(mIsLikingInProgress ? View.VISIBLE : View.INVISIBLE);
        if (likingProgress.getIndeterminateDrawable() instanceof Animatable) {
            Animatable animatable = (Animatable)likingProgress.getIndeterminateDrawable();
            if (mIsLikingInProgress) {
                animatable.start();
            } else {
                animatable.stop();
            }
        }
    }
    
    /**
     * Called for every row whenever any image loads; one call may update the avatar, the
     * attachment, both or neither.
     */
    public void updateImages(String imageUrl, Drawable drawable) {
        updateImage(image, imageUrl, drawable);
        updateImage(userPicture, imageUrl, drawable);
    }
    
    private void updateImage(ImageView view, String imageUrl, Drawable drawable) {
        // imageUrl must be non-null; a view whose tag differs keeps its current drawable.
        if (imageUrl.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
    
    /**
     * With no network it shows a toast and leaves the state unchanged. Otherwise it marks the view
     * and the model as in progress, so a refill during the request keeps the spinner, and requests
     * the opposite state: liked=true sends an unlike.
     */
    private final OnClickListener mLikeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCommentId != null) {
                if (!CommandUtils.isNetworkConnected(getContext())) {
                    Toast.makeText(getContext(), R.string.facebook_no_network_connection, Toast.LENGTH_LONG).show();
                    return;
                }
                mIsLikingInProgress = true;
                updateLike();
                mComment.setLikingInProgress(true);                
                executeLikeCommand(!mIsLikedByUser);
                // mIsLikedByUser still holds the state from before the tap, so tapping a liked
                // comment is tracked as an unlike.
                if (mIsLikedByUser) {
                    new FacebookAnalytics().trackUnlikeComment();
                } else {
                    new FacebookAnalytics().trackLikeComment();
                }
            }
        }
    };
    
    /**
     * The result arrives as a broadcast named LIKE_COMMAND_INTENT, which CommentsLayout receives.
     */
    void executeLikeCommand(boolean likeStatus) {
        LikeCommand likeCommand = new LikeCommand(mCommentId, likeStatus);
        likeCommand.setResultIntentName(LIKE_COMMAND_INTENT);
        CommandService.executeCommandWithoutTimeout(getContext(), likeCommand);
    }
    
    /**
     * On success the requested state becomes final; on failure the opposite does, which restores
     * the state from before the tap. For example, a like (true) that fails ends with liked=false.
     */
    void commitLikeAnimation(boolean commandStatus, boolean isLikeCommand) {
        if (commandStatus) {
            onLikingFinished(isLikeCommand);
        } else {
            onLikingFinished(!isLikeCommand);
        }
    }

    /**
     * Clears the in-progress flag and stores the liked state in both the fields and the model,
     * then refills the whole row so the button and spinner agree.
     */
    @UiThread
    void onLikingFinished(boolean isLikeCommand) {
        mComment.setLikingInProgress(mIsLikingInProgress = false);
        mComment.setUserLikes(mIsLikedByUser = isLikeCommand);
        fillView(mComment);
    }
    
    /**
     * Handles taps on the attached image, which fillView registers, by opening the zoom screen
     * with the URL held in the view's tag.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof String) {
            String imageUrl = (String) tag;
            ZoomImageActivity_.intent(getContext()).imageUrl(imageUrl).start();
        }
    }

    /**
     * Takes effect at the next fillView, because that is where the message is formatted.
     */
    public void setLinkifyManager(LinkifyUtil.LinkifyManager manager) {
        mLinkifyManager = manager;
    }
}
