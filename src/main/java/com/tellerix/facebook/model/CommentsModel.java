/*
 * Keeps the comments loaded so far for one object, together with the server's total comment count
 * and the offset the load started from. Older pages go to the front through addNextPage, which
 * first drops any loaded comment whose id reappears in the new page. isFull compares the loaded
 * count with the total.
 */
package com.tellerix.facebook.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommentsModel implements Serializable {

	private static final long serialVersionUID = 4829929981896556517L;
	private final List<FacebookComment> mComments = new ArrayList<FacebookComment>();
	private int mStartingOffset;
	private int mTotalCommentsCount;

	@Override
	public String toString() {
		return "CommentsBundle [" + mComments.size() + "/"
				+ mTotalCommentsCount + " comments from #" + mStartingOffset
				+ ", mComments=" + mComments + "]";
	}

	public void addComment(FacebookComment comment) {
		mComments.add(comment);
	}

	/**
	 * Unlike addComment, this also counts the comment toward the total, since it is new on the
	 * server too.
	 */
	public void insertFreshComment(FacebookComment comment) {
		mComments.add(comment);
		mTotalCommentsCount++;
	}

	/**
	 * Total is taken from the page. Existing [c3, c4] with page [c1, c2, c3] becomes [c1, c2, c3,
	 * c4]: the old c3 is removed and the page is inserted in front in its own order.
	 */
	public void addNextPage(CommentsModel nextPageBundle) {
		mTotalCommentsCount = nextPageBundle.mTotalCommentsCount;
		final List<FacebookComment> oldComments = mComments;
		final List<FacebookComment> newComments = nextPageBundle.mComments;
		final Map<String, FacebookComment> mapById = toMapById(newComments);
		Iterator<FacebookComment> iterator = oldComments.iterator();
		while (iterator.hasNext()) {
			FacebookComment c = iterator.next();
			if (mapById.containsKey(c.getId())) {
				iterator.remove();
			}
		}
		int i = 0;
		for (FacebookComment c : newComments) {
			mComments.add(i++, c);
		}
	}

	/**
	 * Only the key set is used, for the duplicate check in addNextPage; a repeated id keeps the
	 * last comment.
	 */
	private static Map<String, FacebookComment> toMapById(
			List<FacebookComment> newComments) {
		Map<String, FacebookComment> mapById = new HashMap<String, FacebookComment>(
				newComments.size());
		for (FacebookComment c : newComments) {
			mapById.put(c.getId(), c);
		}
		return mapById;
	}

	public void setTotalCommentsCount(int totalCommentsCount) {
		mTotalCommentsCount = totalCommentsCount;
	}

	public int getTotalCommentsCount() {
		return mTotalCommentsCount;
	}

	public void setStartingOffset(int startFrom) {
		mStartingOffset = startFrom;
	}

	public List<FacebookComment> getComments() {
		return mComments;
	}

	public boolean isEmpty() {
		return mComments.isEmpty();
	}

	public int getCount() {
		return mComments.size();
	}

	/**
	 * Requires an exact match, so a total below the loaded count also reads as not full.
	 */
	public boolean isFull() {
		return mComments.size() == mTotalCommentsCount;
	}

}
