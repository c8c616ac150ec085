/*
 * Tracks the likers loaded so far for a post or comment, the total like count and whether the
 * current user likes it. addCurrentUser and removeCurrentUser change the list, the count and the
 * flag together, while the plain setters change each value on its own.
 */
package com.tellerix.facebook.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Likes (or information about likes) on object (post or comment)
 */
public class LikesModel implements Serializable {

	private static final long serialVersionUID = -1355385875252362705L;
	private int mTotalLikesCount;
	private boolean mCurrentUserLikesPost;
	private final List<FacebookUser> mLikers;

	public LikesModel() {
		mLikers = new ArrayList<FacebookUser>();
	}

	/**
	 * A null source gives an empty model. The list is a new one, but it holds the same user
	 * objects.
	 */
	public LikesModel(LikesModel other) {
		if (other != null) {
			mLikers = new ArrayList<FacebookUser>(other.mLikers);
			mTotalLikesCount = other.mTotalLikesCount;
			mCurrentUserLikesPost = other.mCurrentUserLikesPost;
		} else {
			mLikers = new ArrayList<FacebookUser>();
		}
	}

	public void setTotalLikesCount(int totalLikesCount) {
		mTotalLikesCount = totalLikesCount;
	}

	public int getTotalLikesCount() {
		return mTotalLikesCount;
	}

	public List<FacebookUser> getLikers() {
		return mLikers;
	}

	public void addLiker(FacebookUser user) {
		mLikers.add(user);
	}

	public void addCurrentUser(FacebookUser user) {
		// The current user goes to the head of the list; there is no duplicate check, so a second
		// call adds the user again and counts again.
		mLikers.add(0, user);
		mTotalLikesCount++;
		mCurrentUserLikesPost = true;
	}

	public void removeCurrentUser(FacebookUser user) {
		// Removes the first element equal by id (see FacebookUser.equals); the count drops even
		// when the user was not in the list.
		mLikers.remove(user);
		mTotalLikesCount--;
		mCurrentUserLikesPost = false;
	}

	public boolean isEmpty() {
		return mLikers.isEmpty();
	}

	public void setCurrentUserLikesPost(boolean currentUserLikesPost) {
		mCurrentUserLikesPost = currentUserLikesPost;
	}

	public boolean isCurrentUserLikesPost() {
		return mCurrentUserLikesPost;
	}

	@Override
	public String toString() {
		// Ends with Object's identity hash so separate instances can be told apart in logs.
		return "LikesModel [likersCount=" + mLikers.size() + ", userLikes="
				+ mCurrentUserLikesPost + ", totalLikesCount="
				+ mTotalLikesCount + "]" + super.hashCode();
	}

}
