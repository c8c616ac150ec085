/*
 * Shows the first comments of a post from a cursor, under a label carrying the total count. fill
 * rebuilds all rows each time, building one InstagramCommentsItem per cursor row and giving it the
 * stored listeners and linkify manager, so those setters must be called before fill. It also
 * records whether any shown comment is pending and whether every row was shown, for callers to
 * query.
 */
package com.tellerix.android.instagram.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.instagram.R;
import com.tellerix.android.instagram.provider.CommentsDAO;
import com.tellerix.android.instagram.provider.InstagramComment;
import com.tellerix.feedcommon.utils.LinkifyUtil;

import java.util.ArrayList;
import java.util.List;

@EViewGroup(resName="instagram_comments_layout")
public class InstagramCommentsContainer extends LinearLayout {

	/**
	 * Caps the non-temporary comments shown; temporary ones are shown as well but not counted.
	 */
	private static final int COMMENTS_COUNT = 5;
	
	@ViewById
	LinearLayout commentsContainer;

	@ViewById
	TextView commentsLabel;

	private final List<InstagramCommentsItem> mComments = new ArrayList<InstagramCommentsItem>();
	private final InstagramComment mTmpComment = new InstagramComment();
	private View.OnClickListener mAvatarClickListener;
	private LayoutParams mLayoutParams;
	private boolean mShowingAllComments;
	private LinkifyUtil.LinkifyManager mLinkifyManager;
	private boolean mHasPendingComments;
	private InstagramCommentsItem.ResendCommentListener mResendCommentListener;
	/**
	 * -1 means no total has been set, and the label is left unchanged.
	 */
	private int mServerCommentsCount = -1;

	public InstagramCommentsContainer(Context context) {
		super(context);
	}

	@AfterViews
	void initLayoutParams() {
		mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mLayoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.instagram_comments_gap));
	}

	public InstagramCommentsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstagramCommentsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void fill(Cursor cursor, ImagesPoolFragment imagesPool) {
		mComments.clear();
		commentsContainer.removeAllViews();
		mHasPendingComments = false; 
		// An empty cursor hides the whole block and counts as showing every comment.
		if (!cursor.moveToFirst()) {
			setVisibility(GONE);
			mShowingAllComments = true;
		} else {
			setVisibility(VISIBLE);
			int notTemporaryCount = 0;
			// With 7 rows where row 2 is temporary, rows 0 to 5 are shown (five counted, one not),
			// the cursor stops at row 6, and showingAllComments returns false.
			while (notTemporaryCount < COMMENTS_COUNT && !cursor.isAfterLast()) {
				final InstagramCommentsItem commentsView = InstagramCommentsItem_.build(getContext());
				commentsView.setResendCommentListener(mResendCommentListener);
				commentsView.avatar.setOnClickListener(mAvatarClickListener);
				commentsView.setLinkifyManager(mLinkifyManager);
				// mTmpComment is reused for each row, so the flags below are read from the row
				// just bound.
				final InstagramComment comment = CommentsDAO.readCursor(cursor, mTmpComment);
				commentsView.bind(comment, imagesPool);
				if (mTmpComment.isPending()) {
					mHasPendingComments = true;
				}
				if (!mTmpComment.isTemporary()) {
					notTemporaryCount++;
				}
				mComments.add(commentsView);
				commentsContainer.addView(commentsView, mLayoutParams);
				cursor.moveToNext();
			}
			// True only when the loop consumed every row.
			mShowingAllComments = cursor.isAfterLast();
			updateCommentsLabel();
		}
	}

	public void setAvatarClickListener(View.OnClickListener listener) {
		mAvatarClickListener = listener;
	}

	public void setLinkifyManager(LinkifyUtil.LinkifyManager linkifyManager) {
		this.mLinkifyManager = linkifyManager;
	}

	/**
	 * Each row decides whether the loaded url is one of its own images.
	 */
	public void updateImages(String url, ImagesPoolFragment imagesPool) {
		for (final InstagramCommentsItem comment : mComments) {
			comment.updateImage(url, imagesPool);
		}
	}
	
	public void setTotalCommentsCount(int commentsCount) {
		this.mServerCommentsCount = commentsCount;
		updateCommentsLabel();
	}
	
	/**
	 * Called from both fill and setTotalCommentsCount, so the label is right whichever runs first.
	 */
	private void updateCommentsLabel() {
		if (mServerCommentsCount >= 0) {
			commentsLabel.setText(getResources().getString(R.string.instagram_comments_label, mServerCommentsCount));
		}
	}
	
	public boolean hasPendingComments() {
		return mHasPendingComments;
	}

	public boolean showingAllComments() {
		return mShowingAllComments;
	}
	
	public void setResendCommentListener(InstagramCommentsItem.ResendCommentListener resendCommentListener) {
		this.mResendCommentListener = resendCommentListener;
	}
}
