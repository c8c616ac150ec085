/*
 * Renders one post, either as a compact feed row or, when isInFeed is false, as a detail header.
 * bind stores the post's ids and fills each child from an InstagramMedia; in detail mode the
 * caption is linkified and tappable while counts, like button and progress bar are hidden. Images
 * come from an ImagesPoolFragment, and each image view is tagged with its requested url so later
 * updateImages calls refresh only matching views. The stored ids feed the item click callback and
 * the like and unlike commands.
 */
package com.tellerix.android.instagram.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.commons.view.TypeFaceCache;
import com.tellerix.android.instagram.InstagramAnalytics;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.rest.LikePostCommand;
import com.tellerix.android.instagram.rest.UnlikePostCommand;
import com.tellerix.android.instagram.util.CommandUtils;
import com.tellerix.android.instagram.util.RelativeTimeUtil;
import com.tellerix.android.instagram.util.TagUtils;
import com.tellerix.feedcommon.utils.LinkifyUtil;

@EViewGroup(resName = "instagram_feed_item")
public class FeedItemView extends RelativeLayout {
	
	/**
	 * Receives the local id of the bound post when the item is tapped.
	 */
	public interface FeedItemClickListener{
		public void onFeedItemClicked(long id);
	}
	
	private FeedItemClickListener mItemClicklistener;
	private InstagramAnalytics mAnalytics;

	@ViewById
	ImageView avatar;
	@ViewById
	ImageView image;
	// Named: the field name would pick the app's other id "userName".
	@ViewById(resName = "user_name")
	TextView userName;
	@ViewById
	TextView text;
	@ViewById
	TextView updateTime;
	@ViewById
	TextView likesCount;
	@ViewById
	TextView commentsCount;
	@ViewById
	TextView location;

	@ViewById
	TextView taggedUsers;

	@ViewById
	ToggleButton like;

	@ViewById
	ProgressBar progressBar;

	@ViewById
	ImageView videoIcon;

	@ViewById
	View bottomRuler;

	/**
	 * Copied from the media in bind; both go into like and unlike commands, and mediaId alone goes
	 * to the click listener.
	 */
	private long mediaId;
	String serverId;
	
	private LinkifyUtil.LinkifyManager mLinkifyManager;

	public FeedItemView(Context context) {
		super(context);
	}

	@AfterViews
	void setupViews() {
		text.setTypeface(TypeFaceCache.getTypeFace(getContext(), "Roboto-Light"));
	}

	public FeedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void bind(InstagramMedia media, ImagesPoolFragment imagesPool, boolean isInFeed) {
		this.mediaId = media.id;
		this.serverId = media.serverId;
		bindImages(media, imagesPool, isInFeed);
		userName.setText(media.creatorName);
		// createdTime is multiplied by 1000, so it is read as seconds and passed on as the
		// milliseconds RelativeTimeUtil expects.
		updateTime.setText(RelativeTimeUtil.getRelativeTime(getResources(), media.createdTime * 1000L, System.currentTimeMillis()));
		videoIcon.setVisibility(media.getMediaType() == InstagramMedia.Type.VIDEO ? VISIBLE : GONE);
		
		if (isInFeed) {
			setTextOrHide(text, media.captionText);
		} else {
			// setTextOrHide reports whether the caption is shown, so the link handler is set only
			// on visible text.
			if (setTextOrHide(text, formatText(media.captionText, media))) {
				text.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		
		setTextOrHide(location, media.location);
		setTextOrHide(taggedUsers, TagUtils.buildUserTagString(media, getContext()));

		// In detail mode the ruler follows the visibility of the location line, which is set just
		// above.
		bottomRuler.setVisibility(isInFeed ? View.VISIBLE : location.getVisibility());

		// Passing -1 hides the field because setCountOrHide shows only counts above zero; a zero
		// count is hidden too.
		setCountOrHide(likesCount, (isInFeed ? media.likeCount : -1));
		setCountOrHide(commentsCount, (isInFeed ? media.commentCount : -1));

		if (isInFeed) {
			// While a like request runs the button is INVISIBLE rather than GONE, so it keeps its
			// space and the spinner shows in its place.
			like.setVisibility(media.likeInProgress ? View.INVISIBLE : View.VISIBLE);
			bindLikeButton(media);
			progressBar.setVisibility(media.likeInProgress ? View.VISIBLE : View.INVISIBLE);
			// The spinner animation is started or stopped explicitly to match its visibility.
			if(progressBar.getIndeterminateDrawable() instanceof Animatable){
				Animatable animatable = (Animatable) progressBar.getIndeterminateDrawable();
				if(progressBar.getVisibility() == View.VISIBLE){
					animatable.start();
				}else{
					animatable.stop();
				}
			}
		} else {
			like.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	private SpannableString formatText(String captionText, InstagramMedia media) {
		return LinkifyUtil.format(captionText, mLinkifyManager);
	}
	
	/**
	 * Must be set before bind in detail mode, where the caption is formatted with it.
	 */
	public void setLinkifyManager(LinkifyUtil.LinkifyManager mLinkifyManager) {
		this.mLinkifyManager = mLinkifyManager;
	}
	
	private void bindImages(InstagramMedia media, ImagesPoolFragment imagesPool, boolean isInFeed) {
		// The width is 0 before the first layout, so the plain URL is requested instead. Both
		// branches tag the view with the requested url, and updateImages refreshes only views whose
		// tag equals the loaded url.
		if (isInFeed && avatar.getWidth() > 0) {
			String url = ImageSizeOption.exactly(avatar.getWidth(), avatar.getWidth()).decorateUrl(media.creatorAvatarUrl);
			avatar.setImageDrawable(imagesPool.getImage(url, avatar));
			avatar.setTag(url);
		} else {
			avatar.setImageDrawable(imagesPool.getImage(media.creatorAvatarUrl, avatar));
			avatar.setTag(media.creatorAvatarUrl);
		}
		if (isInFeed && image.getWidth() > 0) {
			String url = ImageSizeOption.exactly(image.getWidth(), image.getWidth()).decorateUrl(media.imageStandard);
			image.setImageDrawable(imagesPool.getImage(url, image));
			image.setTag(url);
		} else {
			image.setImageDrawable(imagesPool.getImage(media.imageStandard, image));
			image.setTag(media.imageStandard);
		}
	}

	private void bindLikeButton(InstagramMedia media) {
		like.setChecked(media.selfLiked);
	}

	private static void setCountOrHide(final TextView tv, int count) {
		setTextOrHide(tv, (count > 0 ? String.valueOf(count) : null));
	}

	/**
	 * Null or empty text hides the view and clears its text; returns true when the view is shown.
	 */
	private static boolean setTextOrHide(final TextView tv, CharSequence text) {
		final boolean hide = TextUtils.isEmpty(text);
		tv.setVisibility(hide ? GONE : VISIBLE);
		tv.setText(hide ? "" : text);
		return !hide;
	}

	/**
	 * Called when an image finishes loading; a view is refreshed only if its tag still equals the
	 * url, so a view rebound to another post ignores the old load.
	 */
	public void updateImages(String url, ImagesPoolFragment imagesPool) {
		if (url.equals(avatar.getTag())) {
			avatar.setImageDrawable(imagesPool.getImage(url, avatar));
		}
		if (url.equals(image.getTag())) {
			image.setImageDrawable(imagesPool.getImage(url, image));
		}
	}
	
	/**
	 * Does nothing until a listener has been set.
	 */
	@Click(resName="feed_item")
	void onClick(){
		if(mItemClicklistener != null){
			mItemClicklistener.onFeedItemClicked(mediaId);
		}
	}
	
	public void setFeedItemClickListener(FeedItemClickListener clicklistener){
		mItemClicklistener = clicklistener;
	}
	
	/**
	 * Lifts any line limit on the caption.
	 */
	public void showFullText(){
		text.setMaxLines(Integer.MAX_VALUE);
	}
	
	@Click
	void likeClicked(){
		boolean checked = like.isChecked();
		like.setChecked(!checked);
		if(checked){
			if(mAnalytics != null){
				mAnalytics.trackUserLikesPostFromFeed();
			}
			CommandUtils.executeNetworkCommand(getContext(), new LikePostCommand(mediaId, serverId));
		}else{
			if(mAnalytics != null){
				mAnalytics.trackUserUnlikesPostFromFeed();
			}
			CommandUtils.executeNetworkCommand(getContext(), new UnlikePostCommand(mediaId, serverId));
		}
		
		
		
	}
	
	public void setAnalytics(InstagramAnalytics analytics){
		mAnalytics = analytics;
	}
	
	/**
	 * Does nothing until both views have a size; builds the same square urls that bindImages
	 * requests in feed mode.
	 */
	public void prefetchImages(InstagramMedia media, ImagesPoolFragment imagesPool) {
		if (image.getWidth() > 0 && image.getHeight() > 0 && avatar.getWidth() > 0 && avatar.getHeight() > 0) {
			String mediaUrl = ImageSizeOption.exactly(image.getWidth(), image.getWidth()).decorateUrl(media.imageStandard);
			String avatarUrl = ImageSizeOption.exactly(avatar.getWidth(), avatar.getWidth()).decorateUrl(media.creatorAvatarUrl);
			imagesPool.prefetch(mediaUrl);
			imagesPool.prefetch(avatarUrl);
		}
	}

}
