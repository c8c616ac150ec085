/*
 * Lays out one row of square avatars, one per row of a likes cursor, as many as fit the width.
 * Children are created and bound inside onLayout, and mShownAvatarsCount counts the leading
 * children that already hold their image, so a relayout binds only new positions. setCursor resets
 * that count and requests layout. The image pool must be set before a layout with a cursor, and
 * the click listener before children are created, because it is given only to new children.
 */
package com.tellerix.android.instagram.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.res.DimensionPixelOffsetRes;
import com.googlecode.androidannotations.annotations.res.DimensionPixelSizeRes;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.instagram.provider.InstagramUser;
import com.tellerix.android.instagram.provider.LikesDAO;

@EViewGroup
public class InstagramAvatarsContainer extends ViewGroup {
	
	private static final String TAG = InstagramAvatarsContainer.class.getSimpleName();
	
	/**
	 * Filled from dimension resources by InstagramAvatarsContainer_.
	 */
	@DimensionPixelSizeRes
	int instagramAvatarSize;
	@DimensionPixelOffsetRes
	int instagramAvatarGap;
	
	private ImagesPoolFragment mImagePool;
	private ViewGroup.LayoutParams mLayoutParams;
	
	private Cursor mCursor;
	private int mShownAvatarsCount;
	/**
	 * Reused for each row read, so no user object is kept per avatar.
	 */
	private final InstagramUser mTmpUser = new InstagramUser();
	private View.OnClickListener mAvatarClickListener;

	public InstagramAvatarsContainer(Context context) {
		super(context);
	}

	@AfterViews
	void setupLayoutParams() {
		mLayoutParams = new ViewGroup.LayoutParams(instagramAvatarSize, instagramAvatarSize);
	}

	public InstagramAvatarsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstagramAvatarsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//Measurements
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width comes from the parent's spec with one avatar as the fallback size; height is the
		// exact size when given, else one avatar plus vertical padding.
		final int width = getDefaultSize(instagramAvatarSize, widthMeasureSpec);
		setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ?
				MeasureSpec.getSize(heightMeasureSpec) : instagramAvatarSize + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mCursor != null) {
			final int availableWidth = r - l - getPaddingLeft() - getPaddingRight(); 
			// Adding one gap to the width drops the trailing gap: with 300 px available, size 48
			// and gap 8, (300 + 8) / 56 = 5, and five avatars take 5 * 48 + 4 * 8 = 272 px.
			final int maxAvatarsCount = (availableWidth + instagramAvatarGap) / (instagramAvatarSize + instagramAvatarGap);
			int i = 0;
			for (; i < maxAvatarsCount; i++) {
				if (i >= mShownAvatarsCount) {
					// Stops early when the cursor has fewer rows than fit.
					if (!mCursor.moveToPosition(i)) {
						break;
					}
					LikesDAO.readCursor(mCursor, mTmpUser);
				}
				ImageView iv = (ImageView) getChildAt(i);
				if (iv == null) {
					iv = new ImageView(getContext());
					iv.setOnClickListener(mAvatarClickListener);
					// addViewInLayout adds the child without requesting another layout and does
					// not pass through the blocked addView.
					addViewInLayout(iv, -1, mLayoutParams, true);
				}
				final int ll = getPaddingLeft() + (instagramAvatarSize + instagramAvatarGap) * i;
				final int tt = getPaddingTop();
				final int rr = ll + instagramAvatarSize;
				final int bb = tt + instagramAvatarSize;
				iv.layout(ll, tt, rr, bb);
				if (i >= mShownAvatarsCount) {
					bindImage(iv, mTmpUser.profilePicture);
					iv.setVisibility(View.VISIBLE);
					mShownAvatarsCount++;
				}
			}
			// hide the remaining children; the shown count never drops below the laid out ones
			for (final int cc = getChildCount(); i < cc; i++) {
				getChildAt(i).setVisibility(View.INVISIBLE);
				if (mShownAvatarsCount > i) {
					mShownAvatarsCount = i;
				}
			}
		}
	}
	
	private void bindImage(ImageView iv, String imageUrl) {
		iv.setTag(imageUrl);
		iv.setImageDrawable(mImagePool.getImage(imageUrl, iv));
	}

	public void updateImages(String url) {
		for (int i = 0, cc = getChildCount(); i < cc; i++) {
			final ImageView iv = (ImageView) getChildAt(i);
			if (url.equals(iv.getTag())) {
				iv.setImageDrawable(mImagePool.getImage(url, iv));
			}
		}
	}
	
	/**
	 * Clearing the tags also stops updateImages from matching these children.
	 */
	public void recycleImages() {
		for (int i = 0, cc = getChildCount(); i < cc; i++) {
			final ImageView iv = (ImageView) getChildAt(i);
			iv.setTag(null);
			iv.setImageDrawable(null);
		}
	}
	
	/**
	 * Blocks children from outside; the row holds only the ImageViews built in onLayout.
	 */
	@Override
	public void addView(View child, int index, LayoutParams params) {
		throw new UnsupportedOperationException();
	}

	public void setAvatarClickListener(View.OnClickListener listener) {
		mAvatarClickListener = listener;
	}
	
	/**
	 * A different cursor, including null, drops all bound images; passing the same cursor again
	 * does nothing.
	 */
	public void setCursor(Cursor cursor) {
		if (cursor != mCursor) {
			mShownAvatarsCount = 0;
			recycleImages();
			mCursor = cursor;
			requestLayout();
		}
	}
	
	public void setImagePool(ImagesPoolFragment imagePool) {
		mImagePool = imagePool;
	}
}
