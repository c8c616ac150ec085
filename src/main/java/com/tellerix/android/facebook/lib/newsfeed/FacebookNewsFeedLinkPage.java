/*
 * Builds a link news-feed item from the link JSON, falling back to the attachment for any title,
 * body or href the link lacks. The constructor reads those fields, picks an image URL, cleans
 * placeholder values and adjusts generic titles. Last, it classifies the href as an event, a page
 * or neither, and that classification decides whether getKatanaUri builds a deep link from the
 * link's link_id.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;

public class FacebookNewsFeedLinkPage extends FacebookNewsFeedRichPage implements KatanaUriProvider {
	
	private static final boolean DEBUG = false;
	
	private final static String TAG = FacebookNewsFeedLinkPage.class.getSimpleName();
	
	private String mHref;
	private String mDomain;
	private String mTitle;
	protected String mBody;
	
	public static final long MAX_IMAGE_SIZE = 100000;
	
	/**
	 * Set by defineFbLinkType at the end of construction; NONE means no deep link.
	 */
	protected FbLinkType mFbLinkType = FbLinkType.NONE;
	
	public FacebookNewsFeedLinkPage(Cursor c) {
		super(c);
		
		if (mLink.has("url")) {
			try {
				mHref = getAbsoluteLinkUrl();
				Uri uri = Uri.parse(mHref);
				mDomain = uri.getHost();
			}
			catch (JSONException e) {
				Log.w(TAG, "Error getting the url for the link", e);
			}
		}
		
		if (mLink.has("title")){
			try {
				mTitle = mLink.getString("title");
			} catch (Exception e) {
				Log.w(TAG, "Error getting the title for the link", e);
			}
		}
			
		if (mLink.has("summary")){
			try {
				mBody = mLink.getString("summary");
			} catch (Exception e) {
				Log.w(TAG, "Error getting the body for the link", e);
			}
		}
		
		String picUrlTmp = null;
		// isNull is true both when picture is absent and when it is JSON null, so either case
		// leaves no image from the link.
		if (!mLink.isNull("picture")){
			try {
				picUrlTmp = mLink.getString("picture");
			} catch (Exception e) {
				Log.w(TAG, "Error getting the picture for the link", e);
			}
		}
		
		if (picUrlTmp != null && !picUrlTmp.trim().equals("")) {
			String remoteUrl = getRemoteUrl(picUrlTmp);
			if (!TextUtils.isEmpty(remoteUrl)) {
				mImageUrl = remoteUrl;
			}
			else {
				mImageUrl = picUrlTmp;
			}
		}
		
		//Clean some attributes
		if (mTitle != null && mTitle.trim().equals("null")) {
			// The JSON may carry the literal text null. It becomes an empty string so the
			// attachment fallback below treats the title as missing, and the body gets the same
			// treatment next.
			mTitle = "";
		}
		
		if (mBody != null && mBody.trim().equals("null")) {
			mBody = "";
		}
		
		// fall back to the attachment when the link lacks title, body or href
		if (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mBody) || TextUtils.isEmpty(mHref)) {
			// This must run before defineFbLinkType, which reads mHref and so needs to see any
			// href taken from the attachment.
			getLinkInfoFromAttachment();
		}
		
		//Check the content of the title
		checkForConcretePostContent();
		//Determine if we can rebuild a katana uri for this information
        defineFbLinkType();
	}
	
	//We set some values to emphasize what type of post it was, so we don't just get a generic 'timeline photos'
	private void checkForConcretePostContent() {
		if (mTitle == null) {
			return;
		}
		// The check is case-insensitive. A title renamed here is tested again below, where
		// "Timeline Photos" is blanked.
		if (mTitle.toLowerCase().equals("status update")) {
			if (!TextUtils.isEmpty(mAttachment.optString("name"))) {
				mTitle = mAttachment.optString("name");
			}
		}
		if (mTitle.toLowerCase().equals("timeline photos")) {
			mTitle = "";
		}
	}

	protected void defineFbLinkType() {
		mFbLinkType = FbLinkType.NONE;
		if (!TextUtils.isEmpty(mHref)) {
		    // Events are tested first, so an href containing both paths counts as an event.
		    if (mHref.contains("facebook.com/events/")) {
	            mFbLinkType = FbLinkType.EVENT;
	        } else if (mHref.contains("facebook.com/pages/")) {
	            mFbLinkType = FbLinkType.PAGE;
	        }
		}
	}
	
	private String getAbsoluteLinkUrl() throws JSONException {
		String href  = mLink.getString("url");
		if (href.startsWith("/")) {
			href = "http://www.facebook.com" + href;
		}
		return href;
	}

	private void getLinkInfoFromAttachment() {
		
		if (mAttachment == null) {
			return;
		}
		
		if (TextUtils.isEmpty(mTitle) && mAttachment.has("name")) {
			try {
				mTitle = mAttachment.getString("name");
			} catch (JSONException e) {
				Log.w(TAG, "Error getting the title for the link from Attachment", e);
			}
		}
		else if (mTitle == null && mAttachment.has("caption")) {
			// The caption is used only when the title is null and the attachment has no name; a
			// title that is an empty string stays empty.
			try {
				mTitle = mAttachment.getString("caption");
			} catch (JSONException e) {
				Log.w(TAG, "Error getting the title for the link from Attachment", e);
			}				
		}
		
		if (TextUtils.isEmpty(mBody) && mAttachment.has("description")) {
			try {				
				mBody = mAttachment.getString("description");
			} catch (JSONException e) {
				Log.w(TAG, "Error getting the body for the link from Attachment", e);
			}
		}
		if (TextUtils.isEmpty(mHref) && mAttachment.has("href")) {
			try {
				mHref = mAttachment.getString("href");
				Uri uri = Uri.parse(mHref);
				mDomain = uri.getHost();
			} catch (JSONException e) {
				Log.w(TAG, "Error getting the href for the link from Attachment", e);
			}
		}
	}

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.LINK;
	}
	
	public String getDomain() {
		return mDomain;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}
	
	@Override
	public String getHref() {
		return mHref;
	}
	
	/**
	 * isRich depends on this, so items without an image URL are not rich.
	 */
	public boolean hasImage() {
		return mImageUrl != null;
	}

	@Override
	public boolean isRich() {
		return hasImage();
	}
	
    @Override
    public Uri getKatanaUri() {
        Uri uri = null; 
        if (mFbLinkType != FbLinkType.NONE) {
            // Both link types use the same link_id with the type's own URI template, and a missing
            // link_id gives null.
            String linkId = mLink.optString("link_id");
            if (!TextUtils.isEmpty(linkId)) {
                if (mFbLinkType == FbLinkType.PAGE) {
                    uri = Uri.parse(String.format(mFbLinkType.getUriTemplate(), linkId));
                }
                else if (mFbLinkType == FbLinkType.EVENT) {
                    uri = Uri.parse(String.format(mFbLinkType.getUriTemplate(), linkId));
                }
            }
        }
        return uri;
    }

}
