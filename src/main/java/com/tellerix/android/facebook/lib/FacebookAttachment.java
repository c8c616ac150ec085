/*
 * Attachment of a post, built from a bare post id or from a provider row. getMedia chooses its
 * source from flags. With DATA_NO_CACHE it fetches media for the post from FacebookWebAPI;
 * otherwise it queries the app's content provider for the post's media rows. Either way it wraps
 * the result in FacebookMedia.
 */
package com.tellerix.android.facebook.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.provider.INQFacebookContract;

import java.io.IOException;

public class FacebookAttachment {
	private String mPostId;
	private String mName;
	private String mDescription;
	private String mHref;
	private String mObjectType;
	private String mObjectId;
	private String mCaption;
	private int mMediaCount;
	private FacebookMedia mMedia;
	
	public FacebookAttachment(String postId) {
		mPostId = postId;
	}
	
	/**
	 * All eight columns are looked up without checking for -1, so the cursor must be positioned on
	 * a row that carries every one of them.
	 */
	public FacebookAttachment(Cursor cr) {
		mPostId 	 = cr.getString(cr.getColumnIndex("post_id"));
		mName 		 = cr.getString(cr.getColumnIndex("attachment_dot_name"));
		mDescription = cr.getString(cr.getColumnIndex("attachment_dot_description"));
		mHref 		 = cr.getString(cr.getColumnIndex("attachment_dot_href"));
		mObjectType  = cr.getString(cr.getColumnIndex("attachment_dot_fb_object_type"));
		mObjectId    = cr.getString(cr.getColumnIndex("attachment_dot_fb_object_id"));
		mCaption     = cr.getString(cr.getColumnIndex("attachment_dot_caption"));
		mMediaCount  = cr.getInt(cr.getColumnIndex("attachment_media_count"));
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getHref() {
		return mHref;
	}

	public void setHref(String href) {
		this.mHref = href;
	}

	public String getObjectType() {
		return mObjectType;
	}

	public void setObjectType(String objectType) {
		this.mObjectType = objectType;
	}

	public String getObjectId() {
		return mObjectId;
	}
	
	/**
	 * Reads only through the provider (DATA_DB_ONLY). An AuthenticationFailure from the
	 * two-argument form is rethrown as IllegalStateException, so callers need only handle
	 * IOException.
	 */
	public FacebookMedia getMedia(Context c) throws IOException {
		try {
			return getMedia(c, INQFacebookContract.DATA_DB_ONLY);
		} catch (AuthenticationFailure e) {
			throw new IllegalStateException("This should never happen");
		}
	}

	public FacebookMedia getMedia(Context c, short flags)
			throws IOException, AuthenticationFailure {
		FacebookMedia media;
		// Bit test: any flags value that has the DATA_NO_CACHE bit set skips the provider.
		if ((flags & INQFacebookContract.DATA_NO_CACHE) > 0) {
			media = new FacebookMedia(FacebookWebAPI.getPostMedia(mPostId));
		} else {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("content");
			builder.authority("com.tellerix.android.facebook.provider");
			builder.path("media/");
			builder.appendQueryParameter("post_id", mPostId);

			// The query result, which may be null, goes straight to FacebookMedia.
			Cursor postMediaResult = c.getContentResolver().query(
					builder.build(), null, null, null, null);
			media = new FacebookMedia(postMediaResult);
		}
		return media;
	}
	
	public String getCaption() {
		return mCaption;
	}
	
	public void setCaption(String caption) {
		this.mCaption = caption;
	}
}
