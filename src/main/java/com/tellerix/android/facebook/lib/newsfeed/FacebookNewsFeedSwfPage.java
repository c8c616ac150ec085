package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;

import org.json.JSONException;

public class FacebookNewsFeedSwfPage extends FacebookNewsFeedRichPage {

	private String mTitle;
	private String mBody;
	private String mHref;
	
	public FacebookNewsFeedSwfPage(Cursor c) {
		super(c);

		// One try covers all three fields, so if "name" is missing, caption and href stay null as
		// well.
		try {
			mTitle = mAttachment.getString("name");
			mBody = mAttachment.getString("caption");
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
