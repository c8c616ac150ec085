/*
 * An immutable user with an id, full name and avatar URL, whose equality and hash depend only on
 * the id. Two objects with the same id but different names compare equal, which LikesModel relies
 * on when it removes a user from a list.
 */
package com.tellerix.facebook.model;

import java.io.Serializable;

public class FacebookUser implements Serializable {

	private static final long serialVersionUID = -8274146319592912149L;

	private final long mId;
	private final String mFullName;
	private final String mAvatarUrl;

	public FacebookUser(long id, String fullName, String avatarUrl) {
		mId = id;
		mFullName = fullName;
		mAvatarUrl = avatarUrl;
	}

	public long getUid() {
		return mId;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public String getFullName() {
		return mFullName;
	}

	@Override
	public String toString() {
		return "FacebookUser [" + mId + ": " + mFullName + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (mId ^ (mId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance is never equal to a FacebookUser.
		if (getClass() != obj.getClass()) {
			return false;
		}
		FacebookUser other = (FacebookUser) obj;
		if (mId != other.mId) {
			return false;
		}
		return true;
	}
}
