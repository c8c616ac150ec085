/*
 * Base for entries that carry an image. The constructor takes the first media item's src,
 * URL-decodes it, and asks getRemoteUrl for a larger-image address, keeping the decoded src when
 * none is found. That stored URL decides hasBitmap and is what getBitmap hands to FacebookLib for
 * asynchronous download.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.lib.FacebookLib;

import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Feed item contains a thumbnail image.
 * Adds parsing of that to base class.
 */
public abstract class FacebookNewsFeedRichPage extends FacebookNewsFeedPage {
	

	public static final boolean DEBUG = false;

	private static final String TAG = FacebookNewsFeedRichPage.class.getSimpleName();
	
	/**
	 * Three recognized shapes, tried in order: a proxied image whose real address follows "url=",
	 * and two small-thumbnail forms ending in "_s.jpg".
	 */
	private final static Pattern
        		sLinkImagePattern = Pattern.compile(".*safe_image.*?url=(.*)"), 
        		sPhotoImagePattern = Pattern.compile(".*\\.fbcdn.net\\/*\\/(.*)_s.jpg"),
        		sSmallImagePattern = Pattern.compile(".*/fbcdn-photos.*/.*_s.jpg");
	
	protected String mImageUrl;
	
	public FacebookNewsFeedRichPage(Cursor cursor) {
		super(cursor);
        try {
            if (mAttachment.has(FacebookNewsFeedPage.MEDIA)) {
            	JSONArray media = mAttachment.getJSONArray(FacebookNewsFeedPage.MEDIA);
            	// isNull is true for a missing src or a literal null, so such items leave
            	// mImageUrl null and hasBitmap false.
            	if (media.length() > 0 && !media.getJSONObject(0).isNull(FacebookNewsFeedPage.SRC)) {
            		String src = Uri.decode(media.getJSONObject(0).getString(FacebookNewsFeedPage.SRC));
            		String remoteUrl = getRemoteUrl(src);
            		if (!TextUtils.isEmpty(remoteUrl)) {
            			mImageUrl = remoteUrl;
            		}
            		else {
            			mImageUrl = src;
            		}
            	}
            }
        } catch (JSONException e) {
            Log.d(TAG, "Unexpected Json Error");
        }
	}

	@Override
	public boolean isRich() {
		return true;
	}
	
	@Override
	public boolean hasBitmap() {
		return !TextUtils.isEmpty(mImageUrl);
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public void setImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}
	
	/**
	 * Attempts to parse out and create a remote URL to a larger image.
	 * @param localUrl
	 * @return Possible remote URL to an image. null if none found.
	 */
	protected String getRemoteUrl(String localUrl) {
		String remoteUrl = null;
		if (localUrl != null) {
            final Matcher match = sLinkImagePattern.matcher(localUrl);
            // The proxied form returns the decoded text after "url=".
            if (match.matches()) {
            	final String url = match.group(1);
            	remoteUrl = Uri.decode(url);
            } else if (sPhotoImagePattern.matcher(localUrl).matches()) {
                // The final six characters "_s.jpg" are swapped for "_n.jpg"; for example,
                // ".../abc_s.jpg" becomes ".../abc_n.jpg".
                String url = localUrl.substring(0, localUrl.length() - 6) + "_n.jpg";
                remoteUrl = url;
            }
            else if (sSmallImagePattern.matcher(localUrl).matches()) {
            	String url = localUrl.substring(0, localUrl.length() - 6) + "_n.jpg";
            	//Point to the fbcdn-sphotos host
            	url = url.replace("fbcdn-photos", "fbcdn-sphotos");
                remoteUrl = url;
            }
		}
		return remoteUrl;
	}
	
	@Override
	public Future<Bitmap> getBitmap(FacebookLib lib, FacebookLib.BitmapDownloadCallback handler, long maxFilesize) {
		// The cache key is "newsfeed/pic/" plus the post id, so pages for the same post share one
		// key.
		return lib.getBitmapAsync("newsfeed/pic/"+mPostId, mImageUrl, handler, maxFilesize);
	}
}
