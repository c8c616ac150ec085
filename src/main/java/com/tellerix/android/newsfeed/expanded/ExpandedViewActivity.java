/*
 * Shows one Facebook post in full, with its likers, its comments and an input for adding a
 * comment, and lets the user like or unlike the post, comment on it or open it in another app. The
 * post comes either from the post extra or, when that is absent, only as an id taken from the
 * launching intent's data URI. Each start runs a post loader and a likes loader keyed by that id
 * and asks CommandService to fetch the post again; loader results go through onPostLoaded and
 * onLikesLoaded, which refill the views. Like and comment commands report back as broadcasts to
 * mReceiver, which is registered only between onStart and onStop. A draft comment is kept in
 * preferences on pause, tagged with its post id.
 */
package com.tellerix.android.newsfeed.expanded;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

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
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.commons.view.BottomScrollerLayoutListener;
import com.tellerix.android.commons.view.animation.AnimatedMenuItem;
import com.tellerix.android.newsfeed.ignorelist.FacebookPostHolder;
import com.tellerix.android.newsfeed.ignorelist.IgnoreListHelperFragment;
import com.tellerix.android.newsfeed.images.TemplateImagesPool;
import com.tellerix.android.newsfeed.templates.BaseAdapterItem;
import com.tellerix.android.newsfeed.templates.BaseAdapterItem.UserAvatarClickListener;
import com.tellerix.android.newsfeed.templates.BaseViewHolder;
import com.tellerix.android.newsfeed.templates.TemplateType;
import com.tellerix.android.newsfeed.templates.TemplatesConverter;
import com.tellerix.android.newsfeed.util.AvatarClickListener;
import com.tellerix.android.newsfeed.util.KatanaIntentBuilder;
import com.tellerix.android.newsfeed.view.CommentsLayout;
import com.tellerix.android.newsfeed.view.FacebookLikersView;
import com.tellerix.facebook.FacebookAnalytics;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.loader.LikesLoader;
import com.tellerix.facebook.loader.PostLoader;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.facebook.model.FacebookComment;
import com.tellerix.facebook.model.LikesModel;
import com.tellerix.facebook.rest.AddCommentCommand;
import com.tellerix.facebook.rest.FetchPostCommand;
import com.tellerix.facebook.rest.LikeCommand;
import com.tellerix.facebook.rest.PublishCommandFragment;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.feedcommon.hashtag.HashtagsOpenHelper;
import com.tellerix.feedcommon.utils.LinkifyUtil.LinkType;
import com.tellerix.feedcommon.utils.LinkifyUtil.LinkifyManager;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

@EActivity(resName = "fb_expanded_view")
public class ExpandedViewActivity extends Activity implements FacebookPostHolder {
	private static final String TAG = ExpandedViewActivity.class.getSimpleName();
	private static final boolean LOG = false;

    /**
     * These three action names are given to the commands as result and start intent names and are
     * also registered in mIntentFilter, so a broadcast reaches mReceiver only if the names match.
     */
    private static final String LIKE_COMMAND_INTENT = ExpandedViewActivity.class.getName() + "." + LikeCommand.class.getCanonicalName();
	private static final String ADD_COMMENT_COMMAND_INTENT = ExpandedViewActivity.class.getName() + "." + AddCommentCommand.class.getCanonicalName();
	private static final String ADD_COMMENT_COMMAND_START_INTENT = ExpandedViewActivity.class.getName() + "."
			+ AddCommentCommand.class.getCanonicalName() + ".started";

	/**
	 * Loader ids only need to differ within this activity's LoaderManager.
	 */
	private static final int POST_LOADER_ID = 0;
	private static final int LIKES_LOADER_ID = 2;

	/**
	 * Only one draft is stored at a time: the post id and the text together, so saving a draft for
	 * one post replaces the draft of any other.
	 */
	private static final String KEY_POST_ID = "PostId";
	private static final String KEY_COMMENT_TEXT = "CommentText";

	private static final String IMAGES_POOL_TAG = "images_pool";
	private static final String TEMPLATE_IMAGES_POOL_TAG = "template_images_pool";
	private static final String IGNORE_LIST_TAG = "ignore_list";

	/**
	 * Null when the activity was opened by URI alone; it is then set by onPostLoaded once the post
	 * loader delivers.
	 */
	@Extra
	BasicFacebookPost post;

	/**
	 * When false, onCreateOptionsMenu hides both ignore-list menu items.
	 */
	@Extra
	boolean allowUserHiding;

	@ViewById
	View root;

	@ViewById
	ScrollView mainScrollView;

	@ViewById
	ViewGroup postContainer;

	@ViewById
	FacebookLikersView likers;

	@ViewById
	CommentsLayout commentsLayout;

	@ViewById
	View commentButton;

	@ViewById
	EditText commentEditText;

	@ViewById
	View commentPanel;

	@ViewById
	View sendCommentProgress;

	@SystemService
	InputMethodManager inputMethodManager;

	/**
	 * Set in onCreate; if it cannot be read, the activity finishes at once. The likers view uses
	 * it to recognise the current user's own like.
	 */
	private Long mCurrentUserId;

	private AnimatedMenuItem mLikeMenuItem;
	private MenuItem mCommentMenuItem;

	/**
	 * Created on the first fillPost that has a post, and then reused. The comment input is enabled
	 * only from that point, so a comment result always finds this model in place.
	 */
	private CommentsModel mComments;

	private ImagesPoolFragment mImagesPool;
	private TemplatesConverter mTemplatesConverter;
	private TemplateImagesPool mTemplateImagesPool;
	private BaseAdapterItem mAdapterItem;
	/**
	 * Template type of the view that is built now; fillPost rebuilds the post view only when the
	 * detected type differs from it.
	 */
	private TemplateType mLastPostTemplateType;
	private View mPostView;
	private BaseViewHolder mPostViewHolder;

	private FacebookAnalytics mAnalytics = new FacebookAnalytics();
	private String mPostId;

	/**
	 * An anonymous subclass whose instance initializer adds the three command actions that
	 * mReceiver handles.
	 */
	private IntentFilter mIntentFilter = new IntentFilter() {
		{
			addAction(LIKE_COMMAND_INTENT);
			addAction(ADD_COMMENT_COMMAND_INTENT);
			addAction(ADD_COMMENT_COMMAND_START_INTENT);
		}
	};

	private SharedPreferences mPrefs;

	/**
	 * Intents that carry no command are ignored. The start action clears the input, hides the
	 * keyboard and swaps the input for the progress view; the like and comment result actions are
	 * passed on with their success flag.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Command command = FacebookAccountAwareCommand.getCommandFromIntent(intent);
			boolean resultSuccess = FacebookAccountAwareCommand.isCommandSucceed(intent);
			if (command != null) {
				if (LIKE_COMMAND_INTENT.equals(action)) {
					LikeCommand likeCommand = (LikeCommand) command;
					boolean isLike = likeCommand.isLike();
					commitLikeAnimation(resultSuccess, isLike);
				} else if (ADD_COMMENT_COMMAND_INTENT.equals(action)) {
					AddCommentCommand addCommentCommand = (AddCommentCommand) command;
					String message = addCommentCommand.getMessage();
					FacebookComment addedComment = addCommentCommand.getAddedComment();
					commitCommentResult(resultSuccess, addedComment, message);
				} else if (ADD_COMMENT_COMMAND_START_INTENT.equals(action)) {
					commentEditText.getText();
					commentEditText.setText("");
					inputMethodManager.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
					updateCommentControls(true);
				}
			}
		}
	};

	private BottomScrollerLayoutListener mScrollLayoutListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookAccount account = (FacebookAccount) AccountHelper.getAccount(this, FacebookSettings.INSTANCE);
		// The assignment inside the condition stores the user id only when an account exists.
		// Finishing here leaves the pools, converter and preferences unset, which is why the
		// @AfterViews methods check isFinishing.
		if (account == null || (mCurrentUserId = account.getCurrentUserId(this)) == null) {
			Log.e(TAG, "Failed to get current user's id, closing expanded view.");
			finish();
			return;
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		// A transparent colour is used as the logo, so the logo area draws nothing while the
		// home-as-up arrow stays.
		getActionBar().setLogo(android.R.color.transparent);
		addImagePools();
		addIgnoreListHelper();
		mTemplatesConverter = new TemplatesConverter(this, true);
		mPrefs = getPreferences(MODE_PRIVATE);
		// Without the post extra, the intent must carry a data URI: for a URI whose last path
		// segment is 123, mPostId becomes "123".
		mPostId = post != null ? post.getPostId() : getIntent().getData().getLastPathSegment();
		PublishCommandFragment.init(getFragmentManager());
	}

	/**
	 * After the activity is recreated, an existing pool fragment is found by its tag and reused;
	 * otherwise a new one is added. The download listener is attached in both cases, so the
	 * current activity instance gets the callbacks.
	 */
	void addImagePools() {
		mImagesPool = (ImagesPoolFragment) getFragmentManager().findFragmentByTag(IMAGES_POOL_TAG);
		if (mImagesPool == null) {
			mImagesPool = new ImagesPoolFragment();
			getFragmentManager().beginTransaction().add(mImagesPool, IMAGES_POOL_TAG).commitAllowingStateLoss();
		}
		mImagesPool.addImageDownloadListener(mDownloadListener);

		mTemplateImagesPool = (TemplateImagesPool) getFragmentManager().findFragmentByTag(TEMPLATE_IMAGES_POOL_TAG);
		if (mTemplateImagesPool == null) {
			mTemplateImagesPool = new TemplateImagesPool();
			getFragmentManager().beginTransaction().add(mTemplateImagesPool, TEMPLATE_IMAGES_POOL_TAG)
					.commitAllowingStateLoss();
		}
		mTemplateImagesPool.setImageDownloadListener(mDownloadListener);
	}

	/**
	 * The helper fragment is only added once by tag; this activity keeps no reference to it.
	 */
	void addIgnoreListHelper() {
		Fragment fragment = getFragmentManager().findFragmentByTag(IGNORE_LIST_TAG);
		if (fragment == null) {
			IgnoreListHelperFragment listHelperFragment = new IgnoreListHelperFragment();
			getFragmentManager().beginTransaction().add(listHelperFragment, IGNORE_LIST_TAG).commitAllowingStateLoss();
		}
	}

	@AfterViews
	void initControls() {
		// onCreate finished early (no account): nothing was set up to fill.
		if (isFinishing()) return;
		likers.setImagePool(mImagesPool);
		commentsLayout.setImagePool(mImagesPool);
		commentsLayout.setMainScrollView(mainScrollView);
		// The text is empty unless the stored draft belongs to the current post id.
		commentEditText.setText(getSavedComment());
		mScrollLayoutListener = new BottomScrollerLayoutListener(root, mainScrollView,
				BottomScrollerLayoutListener.STANDARD_KEYBOARD_DIFFERENCE);
		root.getViewTreeObserver().addOnGlobalLayoutListener(mScrollLayoutListener);
	}

	@AfterViews
	void fillPost() {
		if (isFinishing()) return;
		if (post == null) {
			commentsLayout.setComments(mPostId, null);
			commentEditText.setEnabled(false);
			updateCommentButtonState();
		} else {
			if (mComments == null) {
				mComments = new CommentsModel();
				mComments.setTotalCommentsCount(post.getCommentsCount());
				commentsLayout.setComments(mPostId, mComments);
				commentsLayout.setLinkifyManager(mLinkifyManager);
				commentEditText.setEnabled(true);
				updateCommentButtonState();
			}
			TemplateType newTemplateType = mTemplatesConverter.detectTemplateType(post);
			// Example: a reloaded post with the same template type keeps the current views and is
			// only refilled, while a change of type clears postContainer and builds a new view and
			// holder.
			if (mAdapterItem == null || (newTemplateType != mLastPostTemplateType)) {
				mLastPostTemplateType = newTemplateType;
				mAdapterItem = mTemplatesConverter.convert(newTemplateType, post);
				mAdapterItem.setLinkifyManager(mLinkifyManager);
				mAdapterItem.hideFooter();
				postContainer.removeAllViews();
				mPostView = mAdapterItem.createView(postContainer);
				mPostViewHolder = (BaseViewHolder) mAdapterItem.createViewHolder(mPostView);
				postContainer.addView(mPostView);
				mAdapterItem.setAvatarsClickListeners(mPostViewHolder, mAvatarClickListener);
				mAdapterItem.createExpandedViewClickListeners(mPostViewHolder);
				mAdapterItem.setAnalytics(mAnalytics);
			}
			mAdapterItem.fillView(mPostView, mPostViewHolder, mTemplateImagesPool);
			updateLikeState();
			updateCommentPanelState();
		}
	}

	/**
	 * Needs both the menu item and the post. It is called from fillPost and from
	 * onCreateOptionsMenu, so whichever of the two runs last applies the state.
	 */
	private void updateLikeState() {
		if (mLikeMenuItem != null && post != null) {
			mLikeMenuItem.setVisible(post.canBeLiked());
			if (post.isLikingInProgress()) {
				mLikeMenuItem.setChecked(post.getUserLikes());
				mLikeMenuItem.startToggleAnimation();
			} else {
				if (mLikeMenuItem.isInProgress()) {
					mLikeMenuItem.commitToggleAnimation(true); // Restoring last
																// checked
																// value.
				}
				mLikeMenuItem.setChecked(post.getUserLikes());
			}
		}
	}

	/**
	 * Both the panel and the comment menu item follow post.canBeLiked(), the same flag that shows
	 * the like item.
	 */
	private void updateCommentPanelState() {
		if (post != null) {
			if (commentPanel != null) {
				commentPanel.setVisibility(post.canBeLiked() ? View.VISIBLE : View.GONE);
			}
			if (mCommentMenuItem != null) {
				mCommentMenuItem.setVisible(post.canBeLiked());
			}
		}
	}

	/**
	 * Used for both the post and the comments; only web links and hashtags are turned into links.
	 */
	private final LinkifyManager mLinkifyManager = new LinkifyManager() {
		private static final int HIGHLIGHT_COLOR = 0xFF252525;

		@Override
		public EnumSet<LinkType> getSupportedLinkTypes() {
			return EnumSet.of(LinkType.WEB, LinkType.HASHTAG);
		}

		@Override
		public void onSelect(Context ctx, LinkType linkType, String text) {
			switch (linkType) {
			case HASHTAG:
				// The hashtag is handed on through HashtagsOpenHelper, and the expanded view is
				// then closed.
				HashtagsOpenHelper.sendHashtagSelected(ExpandedViewActivity.this, text);
				finish(); // finish this activity.
				break;
			default:
				// Other links are opened through a VIEW intent.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
				// Marks the intent with this app's package name for the browser that opens it.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
				try {
					ctx.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app able to open the link, only a warning is logged and the activity
					// stays open.
					Log.w(TAG, "Failed to open: " + text, e);
				}
				break;
			}
		}

		@Override
		public int getColor(LinkType linkType) {
			// Hashtags get the fixed dark colour; web links are white.
			return (linkType == LinkType.HASHTAG) ? HIGHLIGHT_COLOR : Color.WHITE;
		}

	};

	/**
	 * The text is trimmed before saving. An empty input removes the stored draft only when it
	 * belongs to this post: with a draft saved for post A, leaving post B with an empty input
	 * keeps A's draft.
	 */
	private void saveComment() {
		String commentText = commentEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(commentText)) {
			mPrefs.edit().putString(KEY_POST_ID, mPostId).putString(KEY_COMMENT_TEXT, commentText).commit();
		} else {
			if (hasCommentForCurrentPost()) {
				mPrefs.edit().remove(KEY_POST_ID).remove(KEY_COMMENT_TEXT).commit();
			}
		}
	}

	private String getSavedComment() {
		return hasCommentForCurrentPost() ? mPrefs.getString(KEY_COMMENT_TEXT, "") : "";
	}

	private boolean hasCommentForCurrentPost() {
		// Compares the stored post id with the id of the post shown now.
		return mPrefs.getString(KEY_POST_ID, "").equals(mPostId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LoaderManager lm = getLoaderManager();
		// Each start passes new callbacks; for an id that already has a loader, initLoader reuses
		// it and hands over its last data instead of creating a new one.
		lm.initLoader(POST_LOADER_ID, null, new PostLoaderCallbacks(mPostId));
		lm.initLoader(LIKES_LOADER_ID, null, new LikesLoaderCallbacks(mPostId));

		// A fresh fetch of the post is requested on every start, in addition to what the loaders
		// already provide.
		CommandService.executeCommand(this, new FetchPostCommand(mPostId));
		// Broadcasts that arrive while the activity is stopped are not received.
		registerReceiver(mReceiver, mIntentFilter);
		mAnalytics.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
		mAnalytics.stop(this);
	}

	@Override
	protected void onPause() {
		// Saves the draft before the activity leaves the foreground.
		saveComment();
		super.onPause();
	}

	/**
	 * The null checks cover the case where onCreate finished early and never set up the pools.
	 */
	@Override
	protected void onDestroy() {
		if (root != null) {
			root.getViewTreeObserver().removeGlobalOnLayoutListener(mScrollLayoutListener);
		}
		super.onDestroy();
		if (mImagesPool != null) {
			mImagesPool.removeImageDownloadListener(mDownloadListener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.expanded_activity_menu, menu);
		// The like item is wrapped so it can animate between its normal and pressed icons while a
		// like request is pending.
		mLikeMenuItem = new AnimatedMenuItem(menu.findItem(R.id.menu_like), this);
		mLikeMenuItem.setCheckedIcon(R.drawable.ic_like_white_pressed);
		mLikeMenuItem.setRegularIcon(R.drawable.ic_like_white_normal);
		mLikeMenuItem.setCommitAnimation(R.anim.like_button_last_bounce);
		mLikeMenuItem.setTransitionAnimation(R.anim.like_button);
		// A post may already have been filled before the menu existed, so like and comment states
		// are applied here as well.
		updateLikeState();

		if(!allowUserHiding) {
		    menu.findItem(R.id.menu_show_ignore_list).setVisible(false);
		    menu.findItem(R.id.menu_ignore_user).setVisible(false);
		}

		mCommentMenuItem = menu.findItem(R.id.menu_comment);
		updateCommentPanelState();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_like) {
			handleLike();
		} else if (itemId == R.id.menu_comment) {
			handleCommentAction();
		} else if (itemId == R.id.menu_open_facebook) {
			launchInKatana();
		}
		return super.onOptionsItemSelected(item);
	}

	private void handleCommentAction() {
		commentEditText.requestFocus();
		inputMethodManager.showSoftInput(commentEditText, 0);
	}

	/**
	 * Runs on the UI thread 300 ms after the call, which comes after the new comment has been
	 * passed to commentsLayout.
	 */
	@UiThread(delay = 300)
	void scrollToBottom() {
		mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	/**
	 * Requests the opposite of the current state: if post.getUserLikes() is true, it sends like =
	 * false and tracks an unlike. The animation starts before the request and is finished in
	 * commitLikeAnimation.
	 */
	private void handleLike() {
		if (post != null) {
			mLikeMenuItem.startToggleAnimation();
			boolean liked = !post.getUserLikes();
			executeLike(post.getPostId(), liked);
			if (liked) {
				mAnalytics.trackLikePostFromExpanded();
			} else {
				mAnalytics.trackUnlikePostFromExpanded();
			}
		}
	}

	/**
	 * Runs off the UI thread; the outcome comes back as a LIKE_COMMAND_INTENT broadcast to
	 * mReceiver.
	 */
	@Background
	void executeLike(String postId, boolean like) {
		LikeCommand command = new LikeCommand(postId, like);
		command.setResultIntentName(LIKE_COMMAND_INTENT);
		CommandService.executeCommandWithoutTimeout(this, command);
	}

	@UiThread
	void commitLikeAnimation(boolean successfull, boolean like) {
		if (successfull) {
			mLikeMenuItem.commitToggleAnimation(like);
			fillPost(); // updating post data
		} else {
			mLikeMenuItem.resetToggleAnimation();
		}
	}

	private void commitCommentResult(boolean success, FacebookComment addedComment, String message) {
		if (success) {
			onCommentSent(addedComment);
		} else {
			onFailedToSendComment(message);
		}
	}

	/**
	 * A null intent is logged and shown as a generic error; if no activity can take the intent,
	 * the user is told the app is not installed.
	 */
	private void launchInKatana() {
		if (post != null) {
			mAnalytics.trackLaunchPostInKatana();
			try {
				Intent intent = KatanaIntentBuilder.buildFeedbackIntent(post);
				if (intent != null) {
					startActivity(intent);
				} else {
					Log.e(TAG,
							"Error while building Katana intent for post ID="
									+ ((post == null) ? "NULL" : post.getPostId()));
					showToast(R.string.nf_template_error_case_generic);
				}
			} catch (ActivityNotFoundException e) {
				showToast(R.string.katana_not_installed);
			}
		}
	}

	private void showToast(int stringResId) {
		Toast.makeText(this, stringResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A null post is ignored, so a loader reset or an empty result keeps the last post on screen.
	 */
	public void onPostLoaded(BasicFacebookPost post) {
		if (post != null) {
			this.post = post;
			fillPost();
		}
	}

	@Override
	public BasicFacebookPost getFacebookPost() {
		return post;
	}

	/**
	 * On a loader reset, null is passed to the likers view.
	 */
	public void onLikesLoaded(LikesModel data) {
		likers.setLiking(data, mCurrentUserId);
	}

	private final UserAvatarClickListener mAvatarClickListener = new UserAvatarClickListener() {
		@Override
		public void onAvatarClicked(long userId) {
			AvatarClickListener.openUserProfile(ExpandedViewActivity.this, userId);
		}
	};

	/**
	 * Failed downloads are ignored. After each successful one, the whole post view is refilled and
	 * the comments and likers are told which URL finished.
	 */
	private final ImageDownloadListener mDownloadListener = new ImageDownloadListener() {
		@Override
		public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
			if (isSuccessfull) {
				if (mAdapterItem != null) {
					mAdapterItem.fillView(mPostView, mPostViewHolder, mTemplateImagesPool);
				}
				commentsLayout.onImageLoaded(url, drawable.get());

				likers.updateImages(url);
			}
		}
	};

	@AfterTextChange(resName = "comment_edit_text")
	void updateCommentButtonState() {
		// While input is enabled, the button is enabled for any text, including whitespace only.
		commentButton.setEnabled(commentEditText.isEnabled() && !TextUtils.isEmpty(commentEditText.getText()));
	}

	/**
	 * True hides the input and button with INVISIBLE, which keeps their space in the layout, and
	 * shows the progress view; false does the reverse.
	 */
	private void updateCommentControls(boolean isSendingComment) {
		commentEditText.setVisibility(!isSendingComment ? View.VISIBLE : View.INVISIBLE);
		commentButton.setVisibility(!isSendingComment ? View.VISIBLE : View.INVISIBLE);
		sendCommentProgress.setVisibility(!isSendingComment ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * The button is enabled only while the input is enabled, which fillPost allows only with a
	 * post, so post is set here. The text is sent untrimmed; the input is cleared only when the
	 * start broadcast arrives.
	 */
	@Click(resName = "comment_button")
	void onPostCommentClick() {
		Editable text = commentEditText.getText();
		AddCommentCommand command = new AddCommentCommand(post.getPostId(), text.toString());
		command.setResultIntentName(ADD_COMMENT_COMMAND_INTENT);
		command.setStartIntentName(ADD_COMMENT_COMMAND_START_INTENT);
		CommandService.executeCommandWithoutTimeout(this, command);
		mAnalytics.trackComment();
	}

	/**
	 * Adds the new comment to the shared model, hands the model to commentsLayout again and then
	 * scrolls down to it.
	 */
	@UiThread
	void onCommentSent(FacebookComment comment) {
		updateCommentControls(false);
		mComments.insertFreshComment(comment);
		commentsLayout.setComments(mPostId, mComments);
		scrollToBottom();
	}

	/**
	 * Puts the command's message back into the input and saves it as the draft for this post, so
	 * the text is not lost.
	 */
	@UiThread
	void onFailedToSendComment(String message) {
		updateCommentControls(false);
		commentEditText.setText(message);
		saveComment();
	}

	/**
	 * Unwraps the loader's AtomicReference; a null reference becomes a null post, which
	 * onPostLoaded ignores.
	 */
	private class PostLoaderCallbacks implements LoaderManager.LoaderCallbacks<AtomicReference<BasicFacebookPost>> {

		private final String mPostId;

		public PostLoaderCallbacks(String postId) {
			mPostId = postId;
		}

		@Override
		public Loader<AtomicReference<BasicFacebookPost>> onCreateLoader(int id, Bundle args) {
			return new PostLoader(ExpandedViewActivity.this, mPostId);
		}

		@Override
		public void onLoadFinished(Loader<AtomicReference<BasicFacebookPost>> loader,
				AtomicReference<BasicFacebookPost> data) {
			onPostLoaded(data != null ? data.get() : null);
		}

		@Override
		public void onLoaderReset(Loader<AtomicReference<BasicFacebookPost>> loader) {
			onPostLoaded(null);
		}
	}

	/**
	 * Passes the loaded likes, or null on reset, to onLikesLoaded.
	 */
	private class LikesLoaderCallbacks implements LoaderManager.LoaderCallbacks<LikesModel> {
		private final String mPostId;

		public LikesLoaderCallbacks(String postId) {
			mPostId = postId;
		}

		@Override
		public Loader<LikesModel> onCreateLoader(int id, Bundle args) {
			return new LikesLoader(ExpandedViewActivity.this, mPostId);
		}

		@Override
		public void onLoadFinished(Loader<LikesModel> loader, LikesModel data) {
			onLikesLoaded(data);
		}

		@Override
		public void onLoaderReset(Loader<LikesModel> loader) {
			onLikesLoaded(null);
		}
	}

}
