/*
 * Shows one Instagram post with its likers and comments, loading the post, likes and comments
 * through three loaders keyed by mediaId. The post row sets mCurrentMediaItem, which must be
 * non-null before the like action, the post button or the launch into the Instagram app can do
 * anything. Liking runs a network command in the background while an animated menu item shows the
 * change, then commits or resets it. A draft comment is kept in this activity's preferences
 * together with the id of the post it belongs to, so only that post restores it. Taps on the
 * image, avatar, names, links and the more-comments bar are routed to the Instagram app, a hashtag
 * handler or a browser, and each is recorded in analytics.
 */
package com.tellerix.android.instagram;

import static com.tellerix.android.instagram.InstagramAnalytics.DETAILS_AVATAR;
import static com.tellerix.android.instagram.InstagramAnalytics.DETAILS_IMAGE;
import static com.tellerix.android.instagram.InstagramAnalytics.DETAILS_MORE_COMMENTS;
import static com.tellerix.android.instagram.InstagramAnalytics.DETAILS_USERNAME;

import android.app.Activity;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterTextChange;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.commands.Command;
import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.commons.view.animation.AnimatedMenuItem;
import com.tellerix.android.instagram.provider.CommentsDAO;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.LikesDAO;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.rest.LikePostCommand;
import com.tellerix.android.instagram.rest.PostCommentCommand;
import com.tellerix.android.instagram.rest.ResendCommentCommand;
import com.tellerix.android.instagram.rest.UnlikePostCommand;
import com.tellerix.android.instagram.util.CommandUtils;
import com.tellerix.android.instagram.util.InstagramLaunchUtil;
import com.tellerix.android.instagram.view.FeedItemView;
import com.tellerix.android.instagram.view.InstagramCommentsContainer;
import com.tellerix.android.instagram.view.InstagramCommentsItem;
import com.tellerix.android.instagram.view.InstagramCommentsItem.ResendCommentListener;
import com.tellerix.android.instagram.view.InstagramLikersView;
import com.tellerix.feedcommon.hashtag.HashtagsOpenHelper;
import com.tellerix.feedcommon.utils.LinkifyUtil;
import com.tellerix.feedcommon.utils.LinkifyUtil.LinkType;
import com.tellerix.feedcommon.utils.LinkifyUtil.LinkifyManager;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

@EActivity(resName = "instagram_details_layout")
public class InstagramDetailsActivity extends Activity implements AsyncImageDownloader.ImageDownloadListener {
    private static final String TAG = InstagramDetailsActivity.class.getSimpleName();

    /**
     * Only one draft is kept at a time: saving a draft for another post overwrites both keys.
     */
    private static final String KEY_POST_ID = "PostId";
    private static final String KEY_COMMENT_TEXT = "CommentText";

    /**
     * When the intent carries a data uri, onCreate replaces this extra with the uri's last path
     * segment; for example, a uri ending in /42 gives 42.
     */
    @Extra
    long mediaId;

    @SystemService
    InputMethodManager mInputMethodManager;

    @ViewById
    FeedItemView media;
    @ViewById
    InstagramLikersView likers;
    @ViewById
    InstagramCommentsContainer comments;
    @ViewById
    TextView moreCommentsBar;
    @ViewById
    EditText commentEditText;
    @ViewById
    Button postButton;
    @ViewById
    ProgressBar commentSubmissionProgressBar;

    private ImagesPoolFragment mImagesPool;
    private AnimatedMenuItem mLikeMenuItem;

    private final InstagramAnalytics mAnalytics = new InstagramAnalytics();

    /**
     * Stays null until the media loader delivers a row, and every action that needs the post
     * checks for that.
     */
    private InstagramMedia mCurrentMediaItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            // Long.parseLong throws NumberFormatException if the last segment is not a number.
            mediaId = Long.parseLong(getIntent().getData().getLastPathSegment());
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(true);
        // Setting a transparent color as the logo lets the up arrow show with no visible icon
        // beside it.
        getActionBar().setLogo(android.R.color.transparent);
        // mPrefs must be assigned here, before initControls reads the saved draft.
        mPrefs = getPreferences(Activity.MODE_PRIVATE);
    }

    /**
     * Stays false until the comments loader first delivers. It is cleared again when a comment
     * post starts, and the next comments delivery sets it back.
     */
    private boolean mReadyToComment;

    /**
     * Sends a mention tap to the Instagram app for this post's link, not for the mentioned user. A
     * hashtag tap is passed to the hashtag helper and closes this screen. A web link, or any other
     * type, opens in a browser.
     */
    private final LinkifyManager mLinkifyManager = new LinkifyManager() {
        // Hashtags are drawn in this opaque dark gray, and every other link type is drawn in
        // white.
        private static final int HIGHLIGHT_COLOR = 0xFF252525;

        @Override
        public EnumSet<LinkType> getSupportedLinkTypes() {
            return EnumSet.of(LinkType.WEB, LinkType.MENTION, LinkType.HASHTAG);
        }

        @Override
        public void onSelect(Context ctx, LinkType linkType, String text) {
            switch (linkType) {
            case MENTION:
                mAnalytics.trackGotoInstagramAppFromDetails(DETAILS_USERNAME);
                openPostInApp();
                break;
            case HASHTAG:
                HashtagsOpenHelper.sendHashtagSelected(InstagramDetailsActivity.this, text);
                finish();
                break;
            case WEB:
            default:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));

                // Passing the package name as the application id lets the browser reuse one window
                // for links from this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());

                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Failed to open: " + text, e);
                }
                break;
            }
        }

        @Override
        public int getColor(LinkType linkType) {
            return linkType == LinkifyUtil.LinkType.HASHTAG ? HIGHLIGHT_COLOR : Color.WHITE;
        }

    };

    /**
     * The avatar, the user name, the likers and the comment avatars all share this listener, so
     * all of them are recorded as DETAILS_AVATAR.
     */
    private final OnClickListener mAvatarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mAnalytics.trackGotoInstagramAppFromDetails(DETAILS_AVATAR);
            openPostInApp();
        }
    };

    /**
     * Finding the pool by tag reuses the fragment when the activity is re-created, so a second
     * pool is not added. The listener added here is removed in onDestroy.
     */
    @AfterViews
    void addImagePool() {
        mImagesPool = (ImagesPoolFragment) getFragmentManager().findFragmentByTag("images_pool");
        if (mImagesPool == null) {
            mImagesPool = new ImagesPoolFragment();
            getFragmentManager().beginTransaction().add(mImagesPool, "images_pool").commitAllowingStateLoss();
        }
        mImagesPool.addImageDownloadListener(this);
        likers.setImagePool(mImagesPool);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAnalytics.start(this);
    }

    /**
     * The three loaders need distinct ids; initLoader reuses an existing loader with the same id,
     * for example after a configuration change.
     */
    @AfterViews
    void startLoading() {
        media.showFullText();
        getLoaderManager().initLoader(0, null, mMediaLoader);
        getLoaderManager().initLoader(1, null, mLikesLoader);
        getLoaderManager().initLoader(2, null, mCommentsLoader);
    }

    @AfterViews
    void initControls() {
        // Restores the draft only if it was saved for this mediaId, and otherwise starts empty.
        commentEditText.setText(getSavedComment());
        comments.setResendCommentListener(mResendCommentListener);
        View avatarView = media.findViewById(R.id.avatar);
        avatarView.setOnClickListener(mAvatarClickListener);
        avatarView = media.findViewById(R.id.user_name);
        avatarView.setOnClickListener(mAvatarClickListener);
        likers.setAvatarClickListener(mAvatarClickListener);
        comments.setAvatarClickListener(mAvatarClickListener);
        media.setLinkifyManager(mLinkifyManager);
        comments.setLinkifyManager(mLinkifyManager);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The draft is saved on every pause, so it survives leaving the screen.
        saveComment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAnalytics.stop(this);
    }

    @Override
    protected void onDestroy() {
        // Images are recycled and the download listener removed before the activity goes away, so
        // later downloads no longer reach these views.
        likers.recycleImages();
        mImagesPool.removeImageDownloadListener(this);
        super.onDestroy();
    }

    /**
     * Does nothing until the post has loaded; unlike openPostInApp(int), it records no analytics
     * itself.
     */
    private void openPostInApp() {
        if (mCurrentMediaItem != null) {
            InstagramLaunchUtil.launchInstagramApp(this, mCurrentMediaItem.link);
        }
    }

    private SharedPreferences mPrefs;

    /**
     * The text is trimmed before it is checked. A non-empty draft is stored with this mediaId. An
     * empty one clears the stored keys only if they belong to this post, so a draft for another
     * post is kept. commit writes synchronously.
     */
    private void saveComment() {
        String comment = commentEditText.getText().toString().trim();

        if (!TextUtils.isEmpty(comment)) {
            mPrefs.edit().putLong(KEY_POST_ID, mediaId).putString(KEY_COMMENT_TEXT, comment).commit();
        } else if (hasCommentForCurrentMedia()) {
            mPrefs.edit().remove(KEY_POST_ID).remove(KEY_COMMENT_TEXT).commit();
        }
    }

    private String getSavedComment() {
        return hasCommentForCurrentMedia() ? mPrefs.getString(KEY_COMMENT_TEXT, "") : "";
    }

    private boolean hasCommentForCurrentMedia() {
        // -1 serves as the absent marker: for example, stored id 42 matches only when mediaId is
        // 42.
        return mPrefs.getLong(KEY_POST_ID, -1l) == mediaId;
    }

    /**
     * A successful download is offered to the post view, the likers and the comments, each of
     * which may be waiting for that url; failed downloads are ignored.
     */
    @Override
    public void downloadComplete(String imageURL, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
        if (isSuccessfull) {
            media.updateImages(imageURL, mImagesPool);
            likers.updateImages(imageURL);
            comments.updateImages(imageURL, mImagesPool);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.instagram_details_menu, menu);

        mLikeMenuItem = new AnimatedMenuItem(menu.findItem(R.id.menu_like), this);
        mLikeMenuItem.setCheckedIcon(R.drawable.ic_heart_white_pressed);
        mLikeMenuItem.setRegularIcon(R.drawable.ic_heart_white_normal);
        mLikeMenuItem.setCommitAnimation(R.anim.like_button_last_bounce);
        mLikeMenuItem.setTransitionAnimation(R.anim.like_button);
        // If the post has not loaded yet, the heart starts unchecked; updateActionItems corrects
        // it once the media loader finishes.
        mLikeMenuItem.setChecked(mCurrentMediaItem == null ? false : mCurrentMediaItem.selfLiked);

        // The comment menu item is always hidden here, so the menu_comment branch in
        // onOptionsItemSelected is reached only if it is shown again elsewhere.
        menu.findItem(R.id.menu_comment).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateActionItems();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs both from onPrepareOptionsMenu and from the media loader, because the menu and the post
     * can become ready in either order. Liking is enabled only when the post has a server id.
     */
    private void updateActionItems() {
        boolean mediaInited = mCurrentMediaItem != null;
        boolean enabled = mediaInited && (mCurrentMediaItem.serverId != null);
        if (mLikeMenuItem != null) {
            if (mediaInited) {
                mLikeMenuItem.setChecked(mCurrentMediaItem.selfLiked);
            }
            mLikeMenuItem.setEnabled(enabled);
        }
    }

    @AfterTextChange(resName = "commentEditText")
    void updatePostControls() {
        boolean hasText = !TextUtils.isEmpty(commentEditText.getText());
        boolean hasMediaId = (mCurrentMediaItem != null) && (mCurrentMediaItem.serverId != null);
        final boolean hasPendingComments = comments.hasPendingComments();

        postButton.setEnabled(hasText && hasMediaId && mReadyToComment && !hasPendingComments);
        commentSubmissionProgressBar.setVisibility(hasPendingComments ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_like) {
            doLikeWithAnimation();
        } else if (itemId == R.id.menu_comment) {
            commentEditText.requestFocus();
            mInputMethodManager.showSoftInput(commentEditText, 0);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The command is chosen from the current selfLiked value, and the animation starts at once
     * while executeLike runs. Nothing happens when the post is not loaded or the network check
     * fails.
     */
    private void doLikeWithAnimation() {
        if (mCurrentMediaItem != null && CommandUtils.checkNetworkState(this)) {
            Command cmd;
            if (!mCurrentMediaItem.selfLiked) {
                mAnalytics.trackUserLikesPostFromDetails();
                cmd = new LikePostCommand(mCurrentMediaItem.id, mCurrentMediaItem.serverId);
            } else {
                mAnalytics.trackUserUnlikesPostFromDetails();
                cmd = new UnlikePostCommand(mCurrentMediaItem.id, mCurrentMediaItem.serverId);
            }
            // The second argument is the state the heart should reach if the command succeeds.
            executeLike(cmd, !mCurrentMediaItem.selfLiked);
            mLikeMenuItem.startToggleAnimation();
        }
    }

    /**
     * Runs off the UI thread; any exception from the command counts as a failure and resets the
     * heart.
     */
    @Background
    void executeLike(Command cmd, boolean checkState) {
        try {
            cmd.execute(this, 1);
            commitLike(true, checkState);
        } catch (Exception e) {
            commitLike(false, checkState);
        }
    }

    /**
     * Runs on the UI thread, so it may touch the menu item. Success settles the heart in the
     * requested state, and failure returns it to its earlier look.
     */
    @UiThread
    void commitLike(boolean status, boolean checked) {
        if (status) {
            mLikeMenuItem.commitToggleAnimation(checked);
        } else {
            mLikeMenuItem.resetToggleAnimation();
        }
    }

    private final LoaderCallbacks<Cursor> mMediaLoader = new LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return MediaDAO.createFeedItemLoader(InstagramDetailsActivity.this, mediaId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty result means the post is not stored, so the screen closes.
            if (data.moveToFirst()) {
                mCurrentMediaItem = MediaDAO.readCursor(data, null);
                // Both updates read mCurrentMediaItem, so they must run after it is assigned.
                updateActionItems();
                updatePostControls();
                media.bind(mCurrentMediaItem, mImagesPool, false);
                likers.setLikesCount(mCurrentMediaItem.likeCount);
                comments.setTotalCommentsCount(mCurrentMediaItem.commentCount);
            } else {
                Log.d(TAG, "Failed to open media " + mediaId);
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private final LoaderCallbacks<Cursor> mLikesLoader = new LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return LikesDAO.createLikesLoader(InstagramDetailsActivity.this, mediaId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            likers.setCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor on reset stops the likers view from holding a cursor the loader
            // is about to close.
            likers.setCursor(null);
        }
    };

    private final LoaderCallbacks<Cursor> mCommentsLoader = new LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return CommentsDAO.createCommentsLoader(InstagramDetailsActivity.this, mediaId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            comments.fill(data, mImagesPool);
            // The first comments delivery enables commenting, and each later one re-enables it
            // after a post has started.
            mReadyToComment = true;
            updatePostControls();
            moreCommentsBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Click(resName = "image")
    void openPostByImageTap() {
        openPostInApp(DETAILS_IMAGE);
    }

    @Click(resName = "more_comments_bar")
    void openPostFromMoreComments() {
        openPostInApp(DETAILS_MORE_COMMENTS);
    }

    /**
     * Records which part was tapped before launching the app, and only when the post has loaded.
     */
    void openPostInApp(int part) {
        if (mCurrentMediaItem != null) {
            mAnalytics.trackGotoInstagramAppFromDetails(part);
            InstagramLaunchUtil.launchInstagramApp(this, mCurrentMediaItem.link);
        }
    }

    @Click(resName = "post_button")
    void postComment() {
        mInputMethodManager.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
        String comment = commentEditText.getText().toString();

        // This local id is the loaded post's id and shadows the mediaId field.
        long mediaId = mCurrentMediaItem.id;
        PostCommentCommand cmd = new PostCommentCommand(mediaId, comment);

        boolean cmdStarted = CommandUtils.executeNetworkCommand(this, cmd);

        // The box is cleared and the button disabled only when the command actually started; the
        // draft text is kept otherwise.
        if (cmdStarted) {
            mReadyToComment = false;
            updatePostControls();

            commentEditText.setText("");
        }

        // The comment is recorded whether or not the command started.
        mAnalytics.trackComment();
    }

    private final ResendCommentListener mResendCommentListener = new ResendCommentListener() {
        @Override
        public boolean onResendCommentClicked(InstagramCommentsItem item) {
            boolean resent;

            ResendCommentCommand resendComment = new ResendCommentCommand(item.getCommentId());
            resent = CommandUtils.executeNetworkCommand(InstagramDetailsActivity.this, resendComment);

            return resent;
        }
    };
}
