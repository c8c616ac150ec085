/*
 * Builds an album news-feed item from the attachment JSON read by the parent class. The
 * constructor fills in the title, album id, photo count, description and owner id. It then keeps
 * at most one photo per media entry: the largest image offered, with its URL swapped for a remote
 * one when getRemoteUrl supplies it. The owner and album ids feed both the photos deep link and
 * the feedback URI, and all state is set in the constructor.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNewsFeedAlbumPage extends FacebookNewsFeedRichPage {
	private static final String KATANA_URI_TEMPLATE = "facebook:/photos?user=%s&album=%s";
	/**
	 * A shared zero-length default, so listAlbumPhotos returns an empty array rather than null
	 * when no photo could be read.
	 */
	private static final Photo[] EMPTY_PHOTO_LIST = new Photo[0];
	
	private static final String TAG = FacebookNewsFeedAlbumPage.class.getSimpleName();

	private Integer mPhotoCount = 0;
	private String mTitle;
	private String mAlbumId;
	private String mAlbumDescription;
	private String mOwnerId;
	private Photo[] mAlbumPhotos = EMPTY_PHOTO_LIST;

	public FacebookNewsFeedAlbumPage(Cursor c) {
		super(c);

		if (mAttachment == null) {
			Log.d(TAG, "Cannot get information for album, no attachment found");
			// Leaving early keeps every field at its default: no title or ids, a count of 0 and
			// the empty photo array.
			return;
		}

		//Populate the title for this album
		if (mAttachment.has("name")) {
			try {
				this.mTitle = mAttachment.getString("name"); 
			} catch (JSONException e) {
				Log.d(TAG, "Could not get the title for the album", e);
			}
		}

		//Populate the id for this album from "fb_object_id"
		if (mAttachment.has("fb_object_id")) {
			try {
				mAlbumId = mAttachment.getString("fb_object_id");
			} catch (JSONException e) {
				Log.d(TAG, "Could not get the album id", e);
			}
		}
		//Otherwise take the album id from the first photo of the media array
		else {
			//Get the media array
			try {
				// Fallback: the album id is the aid of the first media entry's photo. The length
				// check stops getJSONObject(0) from throwing on an empty array.
				if (mAttachment.has("media") && mAttachment.getJSONArray("media").length() > 0 && mAttachment.getJSONArray("media").getJSONObject(0).has("photo"))
					mAlbumId = mAttachment.getJSONArray("media").getJSONObject(0).getJSONObject("photo").getString("aid");
			} catch (JSONException e) {
				Log.d(TAG, "Failed to get album id", e);
			}

		}

		if (mAttachment.has("photo_count"))
			mPhotoCount = mAttachment.optInt("photo_count");

		if (mAttachment.has("description")) {
			this.mAlbumDescription = mAttachment.optString("description");
			// A message that only repeats the description is cleared so the text is not shown
			// twice.
			if (mMessage.equals(mAlbumDescription)) {
				mMessage = "";
			}
		} 
		
		if (mAttachment.has("media")) 
			try {
				// The owner comes from the first media entry only. An empty media array makes
				// getJSONObject(0) throw, which is logged and leaves mOwnerId null.
				JSONObject media = mAttachment.getJSONArray("media").getJSONObject(0);
				if (media.has("photo") && media.getJSONObject("photo").has("owner")) {
					mOwnerId = media.getJSONObject("photo").getString("owner");
				} 

			} catch (JSONException e) {
				Log.d(TAG, "Could not get the owner of the album", e);
			}

		setupAlbumPhotos();
	}

	private void setupAlbumPhotos() {
		List<Photo> items = new LinkedList<Photo>();

		if (mAttachment.has("media")) {
			final JSONArray jsonArray = mAttachment.optJSONArray("media");
			if (jsonArray == null) {
				return;
			}
			int length = jsonArray.length();
			for (int i = 0; i < length; ++i) {
				final JSONObject json = jsonArray.optJSONObject(i);
				if (json != null) {
					final Photo photo = getPhoto(json);
					if (photo != null) {
						items.add(photo);
					}
				}
			}
		}

		// Entries without a usable photo are skipped, and the field is replaced only when at least
		// one photo was found.
		if (!items.isEmpty()) {
			mAlbumPhotos = items.toArray(new Photo[items.size()]);
		}
	}

	private Photo getPhoto(JSONObject json) {
	    Photo photo = null;
		final JSONObject pictureObject = json.optJSONObject("photo");
		if (pictureObject != null) {
		    photo = selectBiggestPhoto(pictureObject.optJSONArray("images"));
		}
        if (photo != null) {
            String url = photo.url.toString();
            // The URL is decoded first. A non-empty result from getRemoteUrl replaces it;
            // otherwise the decoded URL is kept.
            url = Uri.decode(url);
            String remoteUrl = getRemoteUrl(url);
            if (TextUtils.isEmpty(remoteUrl)) {
                photo.url = Uri.parse(url);
            } else {
                photo.url = Uri.parse(remoteUrl);
            }
        }
		return photo;
	}

    private Photo selectBiggestPhoto(JSONArray images) {
		
		Photo result = null;
		
		if (images == null) {
			return result;
		}
		
		int maxSize = 0;
		String fullImageUrl = null;
		int width = -1;
		int height = -1;
		
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.optJSONObject(i);
			if (image == null) {
				continue;
			}
			int imageWidth = image.optInt("width");
			int imageHeight = image.optInt("height");
			int imageSize = imageWidth*imageHeight;
			// The comparison on pixel area is strict, so ties keep the earlier image and entries
			// missing width or height (area 0) never win; e.g. 320x240 (76800) loses to 640x480
			// (307200). With no positive area the method returns null.
			if (imageSize > maxSize) {
				maxSize = imageSize;
				fullImageUrl = image.optString("src");
				width = imageWidth;
				height = imageHeight;
			}
		}
		
		if (fullImageUrl!=null) {
			result = new Photo(fullImageUrl, width, height); 
		}
	
		return result;
	}

	/*****************   Getters   *****************/
	public String getTitle() {
		return mTitle;
	}

	public Integer getPhotoCount() {
		return mPhotoCount;
	}
	
	public String getAlbumId() {
	    return mAlbumId;
	}

	public String getOwnerId() {
		return mOwnerId;
	}

	public String getAlbumDescription() {
		return mAlbumDescription;
	}

	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.ALBUM;
	}

	public Uri getKatanaUri() {
		// Both ids are needed; e.g. owner 12 and album 34 give facebook:/photos?user=12&album=34,
		// and otherwise the result is null.
		return !TextUtils.isEmpty(getOwnerId()) && !TextUtils.isEmpty(getAlbumId()) ? Uri.parse(String.format(KATANA_URI_TEMPLATE, getOwnerId(), getAlbumId())) : null;
	}

	public Uri getBrowserUri() {
		if (mAttachment != null && mAttachment.has("href")) {
			try {
				String url = getAttachment().getString("href");
				// A malformed href falls through the empty catch and yields null, as does an empty
				// one.
				return TextUtils.isEmpty(url) ? null : Uri.parse(url);
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public Photo[] listAlbumPhotos() {
		return mAlbumPhotos;
	}
	
	@Override
	public Uri buildFeedbackUri() {
	    // The album id comes first here, unlike in the photos template. Without both ids the
	    // parent's feedback URI is used.
	    return !TextUtils.isEmpty(mOwnerId) && !TextUtils.isEmpty(mAlbumId) ? Uri.parse(String.format("fb://album/%s?owner=%s", mAlbumId, mOwnerId)) : super.buildFeedbackUri();
	}
}
