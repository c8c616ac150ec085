/*
 * An immutable place with an id, name and picture, and it can build a link to the place's page in
 * a browser.
 */
package com.tellerix.facebook.model;

import android.net.Uri;

import java.io.Serializable;

public class FacebookPlace implements Serializable {

	private static final long serialVersionUID = 3000222618040900577L;
	private final long mId;
	private final String mName;
	private final Picture mPicture;

	public FacebookPlace(long id, String name, Picture picture) {
		mId = id;
		mName = name;
		mPicture = picture;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public Picture getPicture() {
		return mPicture;
	}
	
	public Uri getBrowserUri() {
		return Uri.parse(String.format(FacebookConsts.FACEBOOK_PAGE_URI_TEMPLATE, mName.replaceAll("[^A-Za-z0-9]", "-"), mId));
	}
}
