/*
 * Likers strip for a post. The avatar row is handled by InstagramAvatarsContainer, which receives
 * the image pool, cursor, click listener and image updates passed straight through. This class
 * writes a sentence naming the first liker and how many others there are. The sentence needs both
 * the likes count and the first liker's name; setCursor and setLikesCount may arrive in either
 * order, because each one retries the text.
 */
package com.tellerix.android.instagram.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.instagram.R;
import com.tellerix.android.instagram.provider.InstagramUser;
import com.tellerix.android.instagram.provider.LikesDAO;

@EViewGroup(resName = "instagram_likers_layout")
public class InstagramLikersView extends LinearLayout {

	@ViewById
	InstagramAvatarsContainer avatarsContainer;

	@ViewById
	TextView text;

	/**
	 * A value of -1 means no count has been set yet; updateLikesText writes nothing until this is
	 * above zero.
	 */
	private int mLikesCount = -1;

	/**
	 * Scratch object reused on every setCursor call; only its userName is kept, in
	 * mFirstLikerName.
	 */
	private final InstagramUser mTmpUser = new InstagramUser();
	private String mFirstLikerName;

	public InstagramLikersView(Context context) {
		super(context);
	}

	public InstagramLikersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InstagramLikersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImagePool(ImagesPoolFragment imagePool) {
		avatarsContainer.setImagePool(imagePool);
	}
	
	public void setCursor(Cursor cursor) {
		avatarsContainer.setCursor(cursor);
		// A null or empty cursor hides the whole view and forgets the name, so a later
		// setLikesCount will not write text.
		if (cursor != null && cursor.moveToFirst()) {
			setVisibility(VISIBLE);
			LikesDAO.readCursor(cursor, mTmpUser);
			mFirstLikerName = mTmpUser.userName;
			updateLikesText();
		} else {
			setVisibility(GONE);
			mFirstLikerName = null;
		}
	}
	
	public void setLikesCount(int likesCount) {
		mLikesCount = likesCount;
		updateLikesText();
	}
	
	private void updateLikesText() {
		// For 1 like the single string is used; for 5 likes the multiple string gets the name and
		// 4 others. If either value is missing, the old text stays as it was.
		if (mLikesCount > 0 && mFirstLikerName != null) {
			int resId = (mLikesCount == 1) ? R.string.instagram_likers_text_single : R.string.instagram_likers_text_mutliple;
			text.setText(getResources().getString(resId, mFirstLikerName, mLikesCount - 1));
		}
	}
	
	public void setAvatarClickListener(View.OnClickListener listener) {
		avatarsContainer.setAvatarClickListener(listener);
	}
	
	public void updateImages(String url) {
		avatarsContainer.updateImages(url);
	}
	
	public void recycleImages() {
		avatarsContainer.recycleImages();
	}

}
