/*
 * An immutable image URL with a flag saying whether it is a default picture; the URL is not
 * checked and may be null.
 */
package com.tellerix.facebook.model;

import java.io.Serializable;

public class Picture implements Serializable {

	private static final long serialVersionUID = 5243339468334327473L;

	private final String mImageUrl;

	private final boolean mIsDefault;

	public Picture(String url, boolean isDefault) {
		mImageUrl = url;
		mIsDefault = isDefault;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	@Override
	public String toString() {
		return "Picture [url=" + mImageUrl + ", isDefault=" + mIsDefault + "]";
	}
}
