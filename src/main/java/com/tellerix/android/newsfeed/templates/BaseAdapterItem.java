/*
 * Shared base for feed post rows. The constructor copies the post's fields once into this item.
 * fillView binds the header (author line, avatar, timestamp), the footer with counts and a like
 * button, and the optional location and with-friends tags, and registers this item as the root
 * click handler that opens the expanded post screen. Subclasses call through to fillImagePool,
 * fillView and recycleView, then add their own views. Analytics and the linkify manager are
 * injected through setters and may be null until set.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.newsfeed.expanded.ExpandedViewActivity_;
import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.AdapterItem;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.util.TaggedIdentitiesUtils;
import com.tellerix.android.newsfeed.util.ViewUtils;
import com.tellerix.facebook.FacebookAnalytics;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.FacebookPlace;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.rest.LikeCommand;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

public abstract class BaseAdapterItem implements AdapterItem, View.OnClickListener {

    private static final String TAG = BaseAdapterItem.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final String mPostId;
    private TemplateType mAdapterItemType;
    private long mTimestamp;
    private int mCommentsCount;
    private int mLikesCount;
    private boolean mIsLikedByCurrentUser;
    private boolean mIsLikingInProgress;
    private boolean mCanBeLiked;
    protected String mMessage;

    protected FacebookPlace mPlace;
    private boolean mFooterHidden;
    private HeaderViewHelper mHeaderViewHelper;
    private FooterViewHelper mFooterViewHelper;
    protected final String mAuthorName;
    protected final String mTargetAuthorName;
    protected String mSourceName;
    private final String mAuthorPictureUrl;
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    private final long mAuthorId;
    private View.OnClickListener mLikeClickListener;
    private FacebookAnalytics mAnalytics;
    protected String mWithFriendsTagText;
    private BasicFacebookPost mPost;

    public BaseAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType adapterItemType, final BasicFacebookPost post, IDataService dataService) {
        mContext = context;
        mLayoutInflater = layoutInflater;
        mAdapterItemType = adapterItemType;
        mPost = post;
        mPostId = post.getPostId();
        mTimestamp = post.getTimestamp();
        mCommentsCount = post.getCommentsCount();
        mLikesCount = post.getLikesCount();
        mIsLikedByCurrentUser = post.getUserLikes();
        mIsLikingInProgress = post.isLikingInProgress();
        mCanBeLiked = post.canBeLiked();
        mMessage = post.getMessage();
        mPlace = post.getPlace();
        mHeaderViewHelper = new HeaderViewHelper();
        mFooterViewHelper = new FooterViewHelper();
        FacebookUser author = post.getUser();
        // The concatenation always yields a non-null String, even when getFullName returns null.
        mAuthorName = "" + author.getFullName();
        mTargetAuthorName = post.getTargetUser() != null ? post.getTargetUser().getFullName() : null;
        mAuthorPictureUrl = author.getAvatarUrl();
        mAuthorId = author.getUid();
        mLikeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command toggles the state captured in this item: a liked post sends an
                // unlike. Nothing in this class updates mIsLikedByCurrentUser after construction.
                final LikeCommand likeCommand = new LikeCommand(mPostId, !mIsLikedByCurrentUser);
                CommandService.executeCommandWithoutTimeout(view.getContext(), likeCommand);
                if (mAnalytics != null) {
                    if (mIsLikedByCurrentUser) {
                        mAnalytics.trackUnlikePostFromFeed();
                    } else {
                        mAnalytics.trackLikePostFromFeed();
                    }
                }

            }
        };

        mWithFriendsTagText = TaggedIdentitiesUtils.buildPageTaggedIdentitiesString(post, context);
        // The tag list is wrapped in the nf_with format only when it is non-empty; otherwise the
        // field stays empty or null, and fillWithFriendTagView hides the view.
        if (!TextUtils.isEmpty(mWithFriendsTagText)) {
            mWithFriendsTagText = context.getString(R.string.nf_with, mWithFriendsTagText);
        }
    }

    // Protected ---------------------------------------------------------------
    protected static int getImageHeightWithoutPaddings(View image) {
        // This uses measured size, so it is meaningful only after a measure pass. For example, a
        // measured height of 200 with 8 px top and bottom padding gives 184.
        return image.getMeasuredHeight() - image.getPaddingTop() - image.getPaddingBottom();
    }

    protected static int getImageWidthWithoutPaddings(View image) {
        return image.getMeasuredWidth() - image.getPaddingLeft() - image.getPaddingRight();
    }

    protected String getAuthorName() {
        // When a target user's name is present, the line reads as the author posting to that
        // target through fb_posted_to; otherwise it is the plain author name.
        return !TextUtils.isEmpty(mTargetAuthorName) ? mContext.getString(R.string.fb_posted_to, mAuthorName, mTargetAuthorName) : mAuthorName;
    }


    // AdapterItem implementation -----------------------------------------------------------------
    @Override
    public final TemplateType getItemType() {
        return mAdapterItemType;
    }

    @Override
    public final String getId() {
        return mPostId;
    }

    @Override
    public void fillImagePool(ViewHolder viewHolder, IImagesPool imagePool) {
        if (mAuthorPictureUrl != null) {
            // The type check lets this run with any holder, while fillView and recycleView cast
            // without checking.
            if (viewHolder instanceof BaseViewHolder) {
                BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
                imagePool.prefetchResized(mAuthorPictureUrl, baseViewHolder.headerViewHolder.userPictureView);
            }
        }
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
        // Clicking the root opens the expanded screen through onClick.
        baseViewHolder.mRootView.setOnClickListener(this);
        mHeaderViewHelper.fillView(baseViewHolder.headerViewHolder, getAuthorName(), imagePool.getResizedImage(mAuthorPictureUrl, baseViewHolder.headerViewHolder.userPictureView),
                ViewUtils.getStringTimestap(mTimestamp, mContext.getResources()));
        // Once hideFooter has been called, every later bind hides the footer instead of filling
        // it.
        if (mFooterHidden) {
            baseViewHolder.footerViewHolder.setVisibility(View.GONE);
        } else {
            fillFooter(baseViewHolder.footerViewHolder);
        }

        fillLocationTagView(baseViewHolder);
        fillWithFriendTagView(baseViewHolder);
    }

    private void fillFooter(FooterViewHelper.FooterViewHolder footerViewHolder) {
        mFooterViewHelper.fillView(footerViewHolder, mCommentsCount, mLikesCount, true);
        fillLikeButton(footerViewHolder);
    }

    private void fillLikeButton(FooterViewHelper.FooterViewHolder footerViewHolder) {
        final ToggleButton toggleButton = footerViewHolder.likeButton;
        final ProgressBar progressBar = footerViewHolder.likeProgress;

        // While liking is in progress only the spinner shows; when idle only the button shows;
        // when the post cannot be liked both are invisible.
        toggleButton.setVisibility(mIsLikingInProgress || !mCanBeLiked ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(!mIsLikingInProgress || !mCanBeLiked ? View.INVISIBLE : View.VISIBLE);

        // The spinner animation is started or stopped to match, so a recycled row does not keep
        // animating after liking ends.
        if (progressBar.getIndeterminateDrawable() instanceof Animatable) {
            final Animatable animatable = (Animatable) progressBar.getIndeterminateDrawable();
            if (mIsLikingInProgress) {
                animatable.start();
            } else {
                animatable.stop();
            }
        }

        toggleButton.setChecked(mIsLikedByCurrentUser);
        toggleButton.setOnClickListener(mLikeClickListener);
    }

    protected String getLocation() {
        return mPlace != null ? mPlace.getName() : null;
    }

    private void fillLocationTagView(BaseViewHolder baseViewHolder) {
        final View locationView = baseViewHolder.mRootView.findViewById(R.id.location);

        // The lookup is on the row's root because not every layout includes a location view; when
        // the view is missing this step does nothing.
        if (getLocation() != null && locationView != null) {
            locationView.setVisibility(View.VISIBLE);
            ((TextView) locationView.findViewById(R.id.location_name)).setText(getLocation());
        } else if (locationView != null) {
            locationView.setVisibility(View.GONE);
        }
    }

    private void fillWithFriendTagView(BaseViewHolder baseViewHolder) {
        final View withFriendsView = baseViewHolder.mRootView.findViewById(R.id.with_friends_tag);

        if (!TextUtils.isEmpty(mWithFriendsTagText) && withFriendsView != null) {
            withFriendsView.setVisibility(View.VISIBLE);
            ((TextView) withFriendsView.findViewById(R.id.with_friends)).setText(mWithFriendsTagText);
        } else if (withFriendsView != null) {
            withFriendsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void recycleView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
        // Delegates cleanup of the header and footer to their helpers. Subclasses clear their own
        // views after calling this.
        mHeaderViewHelper.recycleView(view, baseViewHolder.headerViewHolder);
        mFooterViewHelper.recycleView(view, baseViewHolder.footerViewHolder);
    }

    // OnClickListener implementation --------------------------------------------------------------
    @Override
    public void onClick(View view) {
        openExpandedActivity();
    }

    private void openExpandedActivity() {
        // The whole post object is handed to the expanded screen, with user hiding allowed.
        ExpandedViewActivity_.intent(mContext).post(mPost).allowUserHiding(true).start();
        if (mAnalytics != null) {
            mAnalytics.trackOpenExpandedView();
        }
    }

    /**
     * An empty hook for subclasses; nothing in this class calls it.
     */
    protected void putExpandedActivityIntentCustomParameters(final Intent expandedActivityIntent) {
        // do nothing
    }

    /**
     * Should implement expanded view item click listeners
     */
    public void createExpandedViewClickListeners(BaseViewHolder baseViewHolder) {
        // do nothing
    }

    /**
     * Binds a user id to a click so that the listener receives the id rather than the view.
     */
    static class ProxyAvatarClickListener implements View.OnClickListener {

        private final UserAvatarClickListener listener;
        private final long userId;

        public ProxyAvatarClickListener(UserAvatarClickListener listener, long userId) {
            this.listener = listener;
            this.userId = userId;
        }

        @Override
        public void onClick(View view) {
            listener.onAvatarClicked(userId);
        }
    }

    public interface UserAvatarClickListener {

        void onAvatarClicked(long userId);

    }

    public void hideFooter() {
        mFooterHidden = true;
    }

    /**
     * Only the author avatar in the header gets the listener.
     */
    public void setAvatarsClickListeners(ViewHolder viewHolder, UserAvatarClickListener listener) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
        final ImageView authorPictureView = baseViewHolder.headerViewHolder.userPictureView;
        authorPictureView.setOnClickListener(new ProxyAvatarClickListener(listener, mAuthorId));
    }

    @Override
    public void setAnalytics(FacebookAnalytics analytics) {
        mAnalytics = analytics;
    }

    /**
     * Passed to AlbumViewHolder.setMessage when the message is linkified; it is null until
     * setLinkifyManager is called.
     */
    protected LinkifyUtil.LinkifyManager mLinkifyManager;

    public void setLinkifyManager(LinkifyUtil.LinkifyManager linkifyManager) {
        mLinkifyManager = linkifyManager;
    }
}
