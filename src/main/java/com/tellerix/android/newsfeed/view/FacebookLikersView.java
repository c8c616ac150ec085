/*
 * Pairs a caption with a FacebookAvatarsContainer to show who liked a post. setLiking hides the
 * whole view and clears the avatars for a null or empty model. Otherwise it passes the likers to
 * the container and builds the caption from three things: whether the current user liked the post,
 * one other liker's name, and the count of remaining likes. The image methods only forward to the
 * container, which stays null until the child views are bound.
 */
package com.tellerix.android.newsfeed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.newsfeed.expanded.LikeTextBuilder;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.model.LikesModel;

import java.util.List;

@EViewGroup(resName = "fb_likers_view")
public class FacebookLikersView extends LinearLayout {

	@ViewById
	TextView text;
	
	@ViewById
	FacebookAvatarsContainer avatarsContainer;
	
	public FacebookLikersView(Context context) {
		super(context);
	}

	public FacebookLikersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacebookLikersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setImagePool(ImagesPoolFragment imagePool) {
		avatarsContainer.setImagePool(imagePool);
	}
	
	public void setLiking(LikesModel likers, long currentUserId) {
		if (likers == null || likers.isEmpty()) {
			avatarsContainer.setUsers(null);
			setVisibility(View.GONE);
		} else {
			avatarsContainer.setUsers(likers.getLikers());
			setVisibility(View.VISIBLE);
			boolean userLikesPost = likers.isCurrentUserLikesPost();
			// The current user is taken out of the count when they like the post: a total of 5
			// with userLikesPost true passes 4.
			text.setText(LikeTextBuilder.buildSpannableString(getContext(), userLikesPost, getOtherUserName(likers.getLikers(), currentUserId), likers.getTotalLikesCount() - (userLikesPost ? 1 : 0)));
		}
	}
	
	/**
	 * Returns the full name of the first liker whose uid differs from the given id, or null when
	 * the list is empty or holds only that user.
	 */
	private String getOtherUserName(List<FacebookUser> likers, long thisUserId) {
		for (FacebookUser user : likers) {
			if (user.getUid() != thisUserId) return user.getFullName();
		}
		return null;
	}
	
	public void updateImages(String url) {
		avatarsContainer.updateImages(url);
	}
	
	public void recycleImages() {
		avatarsContainer.recycleImages();
	}
}
