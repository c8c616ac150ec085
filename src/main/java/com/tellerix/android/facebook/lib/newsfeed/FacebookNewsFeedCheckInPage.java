/*
 * Turns a link item into a check-in item: it appends the attachment caption to the message, drops
 * the body, takes the place image, and links to the checked-in page when the attachment names one.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNewsFeedCheckInPage extends FacebookNewsFeedLinkPage {
	private static final String CHECKIN_PAGE_ID = "page_id";
	private static final String TAG = FacebookNewsFeedCheckInPage.class.getSimpleName();
	
	private String mCheckinPageId;

	public FacebookNewsFeedCheckInPage(Cursor c) {
		super(c);
		
		//The message will include the 'caption' if it exists
		if (mAttachment.has("caption")) {
			try {
				// An existing message gets the caption after a dash, e.g. "At home" and "Paris"
				// give "At home-Paris".
				if (TextUtils.isEmpty(mMessage))
					mMessage = mAttachment.getString("caption");
				else
					mMessage += "-" + mAttachment.getString("caption");
			}
			catch (JSONException e) {
				Log.d(TAG, "Error getting the caption for the check-in", e);
			}
		}
		mBody = null;
		
		if (mPlace != null && !TextUtils.isEmpty(mPlace.getImageUrl())) {
			mImageUrl = mPlace.getImageUrl();
		}
	}
	
	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.CHECKIN;
	}
	
	/**
	 * This runs from the parent constructor, before this constructor's body. Because
	 * mCheckinPageId has no initializer, the value set here survives. A page_id wins; otherwise
	 * the parent's href rules decide.
	 */
	@Override
	protected void defineFbLinkType() {
		mFbLinkType = FbLinkType.NONE;
		JSONObject checkinJson = mAttachment.optJSONObject("fb_checkin");
		if (checkinJson != null) {
			mCheckinPageId = checkinJson.optString(CHECKIN_PAGE_ID);
		}
		
        if (!TextUtils.isEmpty(mCheckinPageId)) {
            mFbLinkType = FbLinkType.PAGE;
        }
        if (mFbLinkType == FbLinkType.NONE) {
            super.defineFbLinkType();
        }
	}
	
	@Override
	public Uri getKatanaUri() {
		if (mFbLinkType == FbLinkType.PAGE && !TextUtils.isEmpty(mCheckinPageId)) {
			return Uri.parse(String.format(mFbLinkType.getUriTemplate(), mCheckinPageId));
		} else {
			return super.getKatanaUri();
		}
	}
}
