package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;

import org.json.JSONException;

public class FacebookNewsFeedSwfPage extends FacebookNewsFeedRichPage {

	private String mTitle;
	private String mBody;
	private String mHref;
	
	public FacebookNewsFeedSwfPage(Cursor c) {
		super(c);

		// Each field is read on its own, so a missing one leaves only that field null.
		try {
			mTitle = mAttachment.getString("name");
		} catch (JSONException e) {}
		try {
			mBody = mAttachment.getString("caption");
		} catch (JSONException e) {}
		try {
			mHref = mAttachment.getString("href");
		} catch (JSONException e) {}
	}

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.SWF;
	}

	@Override
	public String getHref() {
		return mHref;
	}


	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}
}
