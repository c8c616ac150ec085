package com.tellerix.android.facebook.lib;

/**
 * The place a news-feed post was written at, as the post's "place" JSON gives it.
 */
public class FacebookTaggedPlace {

	private final String mPageId;
	private final String mName;
	private final String mImageUrl;

	public FacebookTaggedPlace(String pageId, String name, String picLarge) {
		mPageId = pageId;
		mName = name;
		mImageUrl = picLarge;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
}
