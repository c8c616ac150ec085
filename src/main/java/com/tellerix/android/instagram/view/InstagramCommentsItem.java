/*
 * One comment row. bind fills the avatar, author name and link-formatted text from an
 * InstagramComment, shows a cover while the comment is temporary, and shows a resend button when
 * it has failed. Avatar images come from an ImagesPoolFragment that may deliver them later;
 * updateImage handles that late delivery by matching it against the URL stored in the avatar's
 * tag. A press on the resend button goes to the registered ResendCommentListener, whose return
 * value decides whether the button hides.
 */
package com.tellerix.android.instagram.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.instagram.provider.InstagramComment;
import com.tellerix.feedcommon.utils.LinkifyUtil;

@EViewGroup(resName = "instagram_comment_item")
public class InstagramCommentsItem extends RelativeLayout {

	/**
	 * Return true when the resend was accepted; only then does the row hide its resend button.
	 */
	public interface ResendCommentListener {
		boolean onResendCommentClicked(InstagramCommentsItem item);
	}

	@ViewById
	ImageView avatar;
	
	// Named: the field name would pick the app's other id "userName".
	
	@ViewById(resName = "user_name")
	TextView userName;

	@ViewById
	TextView commentText;
	
	@ViewById
	View pendingCommentCover;
	
	@ViewById
	View resendCommentBtn;
	
	/**
	 * Kept only so callers can read back which comment and text this row last showed, through the
	 * getters below.
	 */
	private long mCommentId;

	private String mText;

	private LinkifyUtil.LinkifyManager mLinkifyManager;
	
	private ResendCommentListener mResendCommentListener;
	
	public InstagramCommentsItem(Context context) {
		super(context);
	}

	public void bind(InstagramComment comment, ImagesPoolFragment imagesPool) {
		mCommentId = comment.id;
		mText = comment.text;
		String avatarUrl = comment.creatorAvatarUrl;
		avatar.setTag(avatarUrl); // Storing url in order to be able to
									// find image when it loads asynchronously
		avatar.setImageDrawable(imagesPool.getImage(avatarUrl, avatar));
		userName.setText(comment.creatorName);
		
		// The linkify manager is read only here, so setLinkifyManager must be called before bind
		// for it to affect the formatting.
		SpannableString formattedText = LinkifyUtil.format(mText, mLinkifyManager);
		commentText.setMovementMethod(LinkMovementMethod.getInstance());
		commentText.setText(formattedText);
		
		pendingCommentCover.setVisibility(comment.isTemporary() ? VISIBLE : GONE);
		resendCommentBtn.setVisibility(comment.isFailed() ? VISIBLE : GONE);
	}

	public void updateImage(String url, ImagesPoolFragment imagesPool) {
		// The tag check keeps a late image from landing on a row that has since been bound to
		// another comment with a different avatar URL. url must not be null, since equals is
		// called on it.
		if (url.equals(avatar.getTag())) {
			avatar.setImageDrawable(imagesPool.getImage(url, avatar));
		}
	}
	
	public void setResendCommentListener(ResendCommentListener listener) {
		mResendCommentListener = listener;
	}
	
	public void setLinkifyManager(LinkifyUtil.LinkifyManager linkifyManager){
		mLinkifyManager = linkifyManager;
	}
	
	@Click(resName = "resend_comment_btn")
	void onResendClicked() {
	    // With no listener set, the click does nothing and the button stays visible.
	    if (mResendCommentListener != null) {
	        if (mResendCommentListener.onResendCommentClicked(this)) {
	            resendCommentBtn.setVisibility(GONE);
	        }
	    }
	}
	
	public long getCommentId() {
		return mCommentId;
	}
	
	public String getText() {
		return mText;
	}
}
