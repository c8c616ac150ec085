/*
 * Builds a photo entry on top of the rich page. After the base and rich constructors run, it reads
 * a title, photo id, owner id and album id from the attachment JSON; each lookup is guarded, so a
 * missing or malformed value leaves that field as it was. buildFeedbackUri uses these ids and
 * falls back to the base post URI when any is missing. getTag builds a display string from the
 * tags once and caches it.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.facebook.lib.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo entry, a full resolution image used in Photos or Photo Posts.
 */
public class FacebookNewsFeedPhotoPage extends FacebookNewsFeedRichPage {

	private static final String TAG = FacebookNewsFeedPhotoPage.class.getSimpleName();

	private String mTitle;
	private String mTag;
	private String mOwnerId;
	private String mAlbumId;
	private String mPhotoId;

    public FacebookNewsFeedPhotoPage(Cursor cursor) {
		super(cursor);
		// The attachment's name, when present, replaces the message as the title.
		mTitle = mMessage; //Start default


		if (mAttachment != null) {
			if (mAttachment.has(NAME)) {
				try {
					mTitle = mAttachment.getString(NAME);
				} catch (JSONException e) {
					Log.d(TAG, "Could not get the title for the album", e);
				}
			}
			// fb_object_id takes precedence; the media photo's pid below is used only when no
			// object id was found.
			if (mAttachment.has(FB_OBJECT_ID)) {
				try {
					mPhotoId = mAttachment.getString(FB_OBJECT_ID);
				} catch (JSONException e) {
					Log.d(TAG, "Could no get photoId", e);
				}
			}
			if (mAttachment.has(MEDIA)) {
				try {

					// Only the first media element is read. If media is not an array or is empty,
					// the catch leaves owner and album null, and the photo id null unless
					// fb_object_id set it.
					JSONArray media = mAttachment.getJSONArray(MEDIA);
					//Get data from the metadata
		            JSONObject mainMedia = media.getJSONObject(0);
		            if (mainMedia.has(PHOTO)) {
		                JSONObject photoAttachment = mainMedia.getJSONObject(PHOTO);

		                if (photoAttachment.has(OWNER)) {
		                	mOwnerId = photoAttachment.getString(OWNER);
		                }

		                if (photoAttachment.has(PHOTO_AID)) {
		                	mAlbumId = photoAttachment.getString(PHOTO_AID);
		                }

		                if (mPhotoId == null && photoAttachment.has(PHOTO_PID)) {
		                	mPhotoId = photoAttachment.getString(PHOTO_PID);
		                }
		            }

				} catch (JSONException e) {
                    Log.d(TAG, "Error getting the owner", e);
				}
			}
		}
    }

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.PHOTO;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTag(Context context) {
		// The result is cached in mTag, and mTag is set to "" before the work, so rows without
		// tags return an empty string.
		if (mTag != null) {
			return mTag;
		}
		mTag= "";
		if (mTaggs != null && mTaggs.length() != 0) {
			String tag = null;
			final int TAG_COUNT = mTaggs.length();
			// If any tag's subject is "me", the localized tagged-me text is used; otherwise the
			// first tag's text is used.
			for (int i = TAG_COUNT-1; i >= 0; i--) {
				final JSONObject jsonObject = mTaggs.optJSONObject(i);
				if ("me".equals(jsonObject.optString("subject"))) {
					tag = context.getString(R.string.tagged_me);
				}
			}
			if (tag == null) {
				tag = mTaggs.optJSONObject(0).optString("text");
			}

			// For example, 4 tags append the plural string filled with "3", while 2 tags append
			// the singular string filled with "1".
			if (TAG_COUNT > 2) {
				tag += " " + String.format(context.getString(R.string.tagged_one_and_more_plural), String.valueOf(TAG_COUNT - 1));
			} else if (TAG_COUNT == 2) {
				tag += " " + context.getString(R.string.tagged_one_and_more_singular, "1");
			}
			this.mTag = tag;
		}
		return mTag;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public String getOwnerId() {
		return mOwnerId;
	}

	public String getAlbumId() {
		return mAlbumId;
	}


	public Uri getBrowserUri() {
		Uri uri = null;
		try {
			JSONObject attachment = getAttachment();
			JSONArray medias = attachment.getJSONArray(MEDIA);
			// This reads the href of the first media item; any failure along the path returns
			// null.
			String browserUri = medias.getJSONObject(0).getString(HREF);
			uri = Uri.parse(browserUri);
		} catch (Exception e) {
			//Nothing. null is returned
		}
		return uri;
	}

	@Override
	public Uri buildFeedbackUri() {
		Uri uri = null;
		// All three ids must be non-empty; the photo template takes them in owner, album, photo
		// order.
		if (!TextUtils.isEmpty(mOwnerId) && !TextUtils.isEmpty(mPhotoId) && !TextUtils.isEmpty(mAlbumId)) {
			uri = Uri.parse(String.format(PHOTO_KATANA_URI_TEMPLATE, mOwnerId, mAlbumId, mPhotoId));
		} else {
			//Fallback handles the feedback
			uri = super.buildFeedbackUri();
		}
		return uri;
	}
}
