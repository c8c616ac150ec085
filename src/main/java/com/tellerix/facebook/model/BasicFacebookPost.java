/*
 * Holds one feed post's content and its like and comment counts, created from a Builder or copied
 * from another post, and later updated in place by copyFrom and parseFacebookData. Identity rests
 * on the post id: equals also compares timestamps, hashCode uses the id alone, and compareTo puts
 * newer posts first. The like state is a Boolean that stays null until server data or setUserLikes
 * fixes it, and the like count moves by one whenever that state flips. The in-progress flag is
 * transient, so it reads back false after deserialization.
 */
package com.tellerix.facebook.model;

import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.android.newsfeed.util.Likeable;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class BasicFacebookPost implements Serializable, Likeable,
		Comparable<BasicFacebookPost> {

	private static final long serialVersionUID = -1282577029449743569L;
	private static final String FEEDBACK_KATANA_URI_TEMPLATE = "fb://post/%s?owner=%d";

	private final String mPostId;
	private String mMessage;
	private int mLikesCount;
	private int mCommentCount;
	private long mTimestamp;
	/**
	 * Null means the like state is not known yet; parseFacebookData then adopts the server's value
	 * instead of adjusting the count.
	 */
	private Boolean mUserLikes;
	private boolean mCanBeLiked;
	private transient boolean mLikingInProgress;

	private FacebookUser mUser;
	private FacebookUser mTargetUser;
	private FacebookPlace mPlace;
	private Tag[] mTags;
	private Set<String> mHashTags = new HashSet<String>();
	private String mCaption;
	/**
	 * -1 means no insertion time has been set; neither constructor copies it.
	 */
	private long mInsertedAt = -1L;

	public static class Builder {
		public String postId;
		public String message;
		public int likesCount;
		public int commentCount;
		public long timestamp;
		public FacebookPlace place;
		public FacebookUser user;
		public Tag[] tags;
		public String caption;
		public String imageUrl;
		public String postLink;
		public String name;
		public String description;
		public String story;
		public String appName;
		public String statusType;
	}

	/**
	 * Reads only the content fields; the other Builder fields are ignored by this constructor.
	 * Like state, target user and hash tags start empty.
	 */
	public BasicFacebookPost(Builder builder) {
		if (builder.postId == null) {
			throw new IllegalArgumentException("Post id can't be null");
		}
		mPostId = builder.postId;
		mMessage = builder.message;
		mLikesCount = builder.likesCount;
		mCommentCount = builder.commentCount;
		mTimestamp = builder.timestamp;
		mUser = builder.user;
		mPlace = builder.place;
		mTags = builder.tags;
		mCaption = builder.caption;
	}

	/**
	 * Copies the same content fields as the Builder constructor; like state, target user, hash
	 * tags and insertion time are not carried over.
	 */
	public BasicFacebookPost(BasicFacebookPost post) {
		if (post.mPostId == null) {
			throw new IllegalArgumentException("Post id can't be null");
		}
		mPostId = post.mPostId;
		mMessage = post.mMessage;
		mLikesCount = post.mLikesCount;
		mCommentCount = post.mCommentCount;
		mTimestamp = post.mTimestamp;
		mUser = post.mUser;
		mPlace = post.mPlace;
		mTags = post.mTags;
		mCaption = post.mCaption;
	}

	/**
	 * Precondition: both posts have the same id. Content is replaced, but hash tags are merged as
	 * a union; when this set is null the other post's set object is shared rather than copied.
	 */
	public void copyFrom(BasicFacebookPost post) {
		if (!mPostId.equals(post.mPostId)) {
			throw new IllegalArgumentException(
					"Can't copy contents from post with different id");
		}
		mMessage = post.mMessage;
		mLikesCount = post.mLikesCount;
		mCommentCount = post.mCommentCount;
		mTimestamp = post.mTimestamp;
		mUser = post.mUser;
		mPlace = post.mPlace;
		mTags = post.mTags;
		mCaption = post.mCaption;
		if (mHashTags == null) {
			mHashTags = post.mHashTags;
		} else {
			mHashTags.addAll(post.mHashTags);
		}
	}

	public NewsFeedType getFeedType() {
		return NewsFeedType.UNKNOWN;
	}

	public String getPostId() {
		return mPostId;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getLikesCount() {
		return mLikesCount;
	}

	public int getCommentsCount() {
		return mCommentCount;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public FacebookPlace getPlace() {
		return mPlace;
	}

	// User stuff

	public FacebookUser getUser() {
		return mUser;
	}

	public FacebookUser getTargetUser() {
		return mTargetUser;
	}

	public Tag[] getTags() {
		return mTags;
	}

	/**
	 * The server count is taken, then shifted so a locally known like state still shows: local
	 * true, server false, server count 5 gives 6, and the local state is kept. When the post can't
	 * be liked, counts and target user stay untouched. Returns this for chaining.
	 */
	public BasicFacebookPost parseFacebookData(FacebookFQLPostData data) {
		mCanBeLiked = data.canBeLiked();
		if (mCanBeLiked) {
			boolean userLikes = data.getUserLikes();
			mLikesCount = data.getLikesCount();
			if (mUserLikes != null) {
				// keep the locally known like state reflected in the count
				if (mUserLikes != userLikes) {
					mLikesCount += mUserLikes ? 1 : -1;
				}
			} else {
				mUserLikes = userLikes;
			}
			mTargetUser = data.getTargetUser();
		}
		return this;
	}

	/**
	 * Skips a null or empty addition and any addition already found as a substring: ("Hi there",
	 * "Hi") stays "Hi there", while ("Hi", "Bye") becomes "Hi\nBye".
	 */
	protected static String joinMessage(String set, String addition) {
		if (!TextUtils.isEmpty(addition)) {
			if (set == null || !set.contains(addition)) {
				return TextUtils.isEmpty(set) ? addition : set + "\n"
						+ addition;
			}
		}
		return set;
	}

	/**
	 * Folds the parts left to right through joinMessage; returns null when every part is null or
	 * empty.
	 */
	protected static String joinMessages(String... additions) {
		String set = null;
		for (String addition : additions) {
			set = joinMessage(set, addition);
		}
		return set;
	}

	@Override
	public boolean getUserLikes() {
		// An unknown (null) state reads as not liked.
		return Boolean.TRUE.equals(mUserLikes);
	}

	@Override
	public void setUserLikes(boolean userLikes) {
		// The count changes only when the new value differs from the stored state: false to true
		// with 3 likes gives 4.
		if (!Boolean.valueOf(userLikes).equals(mUserLikes)) {
			mLikesCount += ((mUserLikes = userLikes) ? 1 : -1);
		}
	}

	@Override
	public void setLikingInProgress(boolean isLiking) {
		mLikingInProgress = isLiking;
	}

	@Override
	public boolean isLikingInProgress() {
		return mLikingInProgress;
	}

	@Override
	public boolean canBeLiked() {
		return mCanBeLiked;
	}

	/**
	 * The increment may be negative to account for a removed comment.
	 */
	public void modifyCommentsCount(int increment) {
		mCommentCount += increment;
	}

	public Uri buildFeedbackUri() {
		// Returns null when there is no author or the id is empty.
		if (mUser != null && !TextUtils.isEmpty(mPostId)) {
			String uri = String.format(FEEDBACK_KATANA_URI_TEMPLATE, mPostId,
					mUser.getUid());
			return Uri.parse(uri);
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Any subclass instances match here too, provided id and timestamp are equal.
		if (o instanceof BasicFacebookPost) {
			BasicFacebookPost other = (BasicFacebookPost) o;
			return mPostId.equals(other.mPostId)
					&& mTimestamp == other.mTimestamp;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the id is hashed, which stays consistent with equals because equal posts always
		// share an id.
		return mPostId.hashCode();
	}

	@Override
	public int compareTo(BasicFacebookPost another) {
		// Order is descending by time: timestamps 200 and 100 give -1 for the 200 post, so it
		// sorts first.
		if (equals(another)) {
			return 0;
		}
		// sorting by timestamp takes precedence
		if (mTimestamp < another.mTimestamp) {
			return 1;
		}
		if (another.mTimestamp < mTimestamp) {
			return -1;
		}
		// timestamps are equal here: tie-break by post id
		return mPostId.compareTo(another.mPostId);
	}

	/**
	 * Each tag is padded with a space on both sides, so {"a"} gives " a "; an empty or null set
	 * gives "". Order follows the HashSet and is not fixed.
	 */
	public String getHashTags() {
		if (mHashTags == null) {
			return "";
		} else {
			StringBuilder result = new StringBuilder();
			for (String hashTag : mHashTags) {
				result.append(' ').append(hashTag).append(' ');
			}
			return result.toString();
		}
	}

	public void addHashTag(String hashTag) {
		if (mHashTags == null) {
			mHashTags = new HashSet<String>();
		}
		mHashTags.add(hashTag);
	}

	public boolean hasHashTag(String hashTag) {
		return mHashTags.contains(hashTag);
	}

	public void setInsertedAt(long time) {
		mInsertedAt = time;
	}

	public long getInsertedAt() {
		return mInsertedAt;
	}
}
