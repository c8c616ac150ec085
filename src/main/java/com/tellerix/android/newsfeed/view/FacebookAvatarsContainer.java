/*
 * Shows a row of liker avatars as ImageViews that are created and placed inside onLayout rather
 * than added by callers. setUsers swaps the list, clears bound images and requests layout.
 * onLayout then fits as many avatars as the width allows, binds the new ones through the image
 * pool and hides surplus children. mShownAvatarsCount is shared between setUsers and onLayout to
 * mark how many leading children already show the current users. setImagePool must be called
 * before a layout pass with users, since binding reads the pool.
 */
package com.tellerix.android.newsfeed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.res.DimensionPixelOffsetRes;
import com.googlecode.androidannotations.annotations.res.DimensionPixelSizeRes;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.newsfeed.util.AvatarClickListener;
import com.tellerix.facebook.model.FacebookUser;

import java.util.List;

@EViewGroup
public class FacebookAvatarsContainer extends ViewGroup {

	@SuppressWarnings("unused")
	private static final String TAG = FacebookAvatarsContainer.class.getSimpleName();
	
	@DimensionPixelOffsetRes
	int facebookLikersAvatarGap;
	
	@DimensionPixelSizeRes
	int facebookLikersAvatarSize;
	
	private List<FacebookUser> mUsers;
	private LayoutParams mLayoutParams;
	private ImagesPoolFragment mImagePool;
	/**
	 * Number of leading children already bound to the current list; setUsers resets it to zero so
	 * the next layout rebinds every slot.
	 */
	private int mShownAvatarsCount;
	
	public FacebookAvatarsContainer(Context context) {
		super(context);
	}

	public FacebookAvatarsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacebookAvatarsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@AfterViews
	void setupLayoutParams() {
		mLayoutParams = new LayoutParams(facebookLikersAvatarSize, facebookLikersAvatarSize);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize yields the avatar size when the width is unspecified and the parent's
		// size otherwise; height takes an exact spec as given and otherwise wraps one avatar plus
		// vertical padding.
		int width = getDefaultSize(facebookLikersAvatarSize, widthMeasureSpec);
		int height;
		
		final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (specHeightMode == MeasureSpec.EXACTLY) {
			height = specHeightSize;
		} else {
			height = facebookLikersAvatarSize + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mUsers == null) return;
		final int width = r - l - getPaddingLeft() - getPaddingRight();
		// avatars fit in a single row, separated by gaps
		final int maxAvatarsCount = (facebookLikersAvatarGap + width) / (facebookLikersAvatarSize + facebookLikersAvatarGap);
		int i = 0;
		for (; i < maxAvatarsCount; i++) {
			FacebookUser user = null;
			if (i < mShownAvatarsCount) {
				//existing view, already bound
			} else if (i < mUsers.size()) {
				//creating new view
				user = mUsers.get(i);
			} else {
				break;
			}
			// Children are reused by index; a slot past the current child count returns null and
			// gets a new ImageView added with addViewInLayout, whose true flag avoids requesting
			// another layout from inside layout.
			ImageView avatar = (ImageView) getChildAt(i);
			if (avatar == null) {
				avatar = new ImageView(getContext());
				avatar.setOnClickListener(AvatarClickListener.getInstance());
				addViewInLayout(avatar, -1, mLayoutParams, true);
			}
			final int left = getPaddingLeft() + (facebookLikersAvatarSize + facebookLikersAvatarGap) * i;
			final int top = getPaddingTop();
			avatar.layout(left, top, left + facebookLikersAvatarSize, top + facebookLikersAvatarSize);
			if (i < mShownAvatarsCount) {
				//existing view, already bound
			} else {
				bindImage(avatar, user);
				avatar.setVisibility(View.VISIBLE);
				mShownAvatarsCount++;
			}
		}
		final int n = getChildCount();
		// After the loop i is the smaller of the fitting count and the list size; later children
		// stay attached but are made invisible so a wider layout can reuse them.
		mShownAvatarsCount = i;
		for (; i < n; i++) {
			getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Tags the view with the avatar URL so updateImages can find it once the pool has that image,
	 * shows whatever the pool returns now, and links the view to the user's id for clicks.
	 */
	private void bindImage(ImageView avatar, FacebookUser user) {
		avatar.setTag(user.getAvatarUrl());
		avatar.setImageDrawable(mImagePool.getImage(user.getAvatarUrl(), avatar));
		AvatarClickListener.bindUser(avatar, user.getUid());
	}
	
	public void updateImages(String url) {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			ImageView iv = (ImageView) getChildAt(i);
			// Calling equals on url means untagged views, whose tag is null, never match.
			if (url.equals(iv.getTag())) {
				iv.setImageDrawable(mImagePool.getImage(url, iv));
			}
		}
	}
	
	public void recycleImages() {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			ImageView iv = (ImageView) getChildAt(i);
			// Clearing the tag also keeps later updateImages calls from refilling this view.
			iv.setTag(null);
			iv.setImageDrawable(null);
		}
	}
	
	@Override
	public void addView(View child, int index, LayoutParams params) {
		// Blocks outside callers from adding children; onLayout adds its avatars through
		// addViewInLayout, which does not go through this method.
		throw new UnsupportedOperationException();
	}
	
	public void setUsers(List<FacebookUser> users) {
		// Identity check: passing the same list instance again does nothing, even if its contents
		// changed.
		if (users != mUsers) {
			mShownAvatarsCount = 0;
			recycleImages();
			mUsers = users;
			requestLayout();
		}
	}
	
	public void setImagePool(ImagesPoolFragment imagePool) {
		mImagePool = imagePool;
	}
}
