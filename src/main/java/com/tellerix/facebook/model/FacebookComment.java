/*
 * A single comment, built through Builder.build, whose content fields are final while the like
 * count, like flag and in-progress flag can change. setUserLikes keeps the count in step with the
 * flag, and every comment reports itself as likeable.
 */
package com.tellerix.facebook.model;

import com.tellerix.android.newsfeed.util.Likeable;

import java.io.Serializable;

public class FacebookComment implements Serializable, Likeable {

	private static final long serialVersionUID = 8229499246865392063L;

	public static class Builder {
		public String id;
		public FacebookUser user;
		public String message;
		public boolean canComment;
		public long createdTime;
		public String imageUrl;
		public int commentCount;
		public int likeCount;
		public boolean userLikes;

		/**
		 * The only way to create a comment outside this package, since the constructor is
		 * package-private.
		 */
		public FacebookComment build() {
			return new FacebookComment(this);
		}
	}

	private final String mId;
	private final FacebookUser mUser;
	private final String mMessage;
	private final long mCreatedTime;
	private final boolean mCanComment;
	private final String mImageUrl;
	private int mCommentCount;
	private int mLikeCount;
	private boolean mUserLikes;
	/**
	 * Not transient here, so it is serialized with the comment.
	 */
	private boolean mLikingInProgress;

	/**
	 * Copies the Builder fields as given, with no null checks; the id may be null.
	 */
	FacebookComment(Builder builder) {
		mId = builder.id;
		mUser = builder.user;
		mMessage = builder.message;
		mCanComment = builder.canComment;
		mCreatedTime = builder.createdTime;
		mImageUrl = builder.imageUrl;
		mCommentCount = builder.commentCount;
		mLikeCount = builder.likeCount;
		mUserLikes = builder.userLikes;
	}

	public String getId() {
		return mId;
	}

	public FacebookUser getUser() {
		return mUser;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean getCanComment() {
		return mCanComment;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	@Override
	public boolean getUserLikes() {
		return mUserLikes;
	}

	@Override
	public void setUserLikes(boolean userLikes) {
		// The count changes only on a real flip: 2 likes, set to true from false, gives 3.
		if (mUserLikes != userLikes) {
			mLikeCount += ((mUserLikes = userLikes) ? 1 : -1);
		}
	}

	@Override
	public boolean isLikingInProgress() {
		return mLikingInProgress;
	}

	@Override
	public void setLikingInProgress(boolean isLiking) {
		mLikingInProgress = isLiking;
	}

	@Override
	public boolean canBeLiked() {
		return true;
	}

	@Override
	public String toString() {
		return "FacebookComment [mId=" + mId + ", mMessage=" + mMessage + "]";
	}

}
