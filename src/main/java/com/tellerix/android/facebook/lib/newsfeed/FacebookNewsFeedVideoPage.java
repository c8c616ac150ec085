/*
 * Parses a video feed item's JSON attachment in the constructor and stores the link, title,
 * thumbnail, source URL and display URL. The getters return these stored values. Fields that are
 * missing or fail to parse are logged and left null, except the title, which falls back to empty.
 * YouTube thumbnails are swapped for a larger file. YouTube links can be turned into vnd.youtube:
 * URIs for playback.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNewsFeedVideoPage extends FacebookNewsFeedRichPage {
	private static final String TAG = FacebookNewsFeedRichPage.class.getSimpleName();
	private static final String youtubeAppPackageName =  "com.google.android.youtube";
	private static final Pattern sYoutubeThumbnailMatch = Pattern.compile(".*/vi/.*/(.*\\.jpg)$");
	
	private String mHref;
	private String mTitle;
	private String mSourceUrl;
	private String mDisplayUrl;

	public FacebookNewsFeedVideoPage(Cursor c) {
		super(c);
		
		// A null attachment leaves every field null, including the title.
		if (mAttachment == null){
			Log.d(TAG, "Could not get information for Video page, attachment not found");
		}else {
			if (mAttachment.has("href")) {
				try {
					mHref = mAttachment.getString("href");
				} catch (JSONException e) {
					Log.d(TAG, "Error getting the HREF for the video", e);
				} 
			}

			/**
			 * The attachment does not always returns thumbnail information in
			 * the image field. In this cases we are going to try to get the
			 * image from the "preview_img" property.
			 */
			if (TextUtils.isEmpty(getImageUrl())) {
				try {
					String imageUrl = mAttachment.getJSONArray("media").getJSONObject(0)
							.getJSONObject("video").getString("preview_img");
					// If getRemoteUrl gives an empty or null value, the raw preview_img value is
					// stored as the image URL instead.
					String remoteUrl = getRemoteUrl(imageUrl);
					if (TextUtils.isEmpty(remoteUrl)) {
						setImageUrl(imageUrl);
					} else {
						setImageUrl(remoteUrl);
					}
				} catch (JSONException e) {
					Log.i(TAG, "No image for the video");
				}
			}
			
			// This runs after the preview fallback, so a YouTube preview image is enlarged too.
			if (!TextUtils.isEmpty(mImageUrl) && isYoutube(mImageUrl)) {
				setImageUrl(replaceYoutubeThumbnail(mImageUrl));
			}
			
			// The title is preset to empty, so it is never null once an attachment exists, even
			// when name is absent or fails to parse.
			mTitle = "";
			if (mAttachment.has("name")) {
				try {
					mTitle = mAttachment.getString("name");
				} catch (JSONException e) {
					Log.d(TAG, "Error getting video title", e);
				}
			}

			// Only the first media entry is read. A JSON failure partway through keeps whichever
			// of the two URLs was already set.
			if (mAttachment.has("media")) {
				try {
					JSONObject media = mAttachment.getJSONArray("media").getJSONObject(0);
					
					if (media.has("video") && media.getJSONObject("video").has("source_url")) {
						mSourceUrl = media.getJSONObject("video").getString("source_url");
					}
					
					if (media.has("video") && media.getJSONObject("video").has("display_url")) {
						mDisplayUrl = media.getJSONObject("video").getString("display_url");
					}
					
				} catch (JSONException e) {
					Log.d(TAG, "Error getting the video source", e);
				}
			}
		}
	}

	@Override
	public String getHref() {
		return mHref; 
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}
	
	public String getDisplayUrl() {
		return mDisplayUrl;
	}
	
	@Override
	public NewsFeedType getFeedType() {
		return NewsFeedType.VIDEO;
	}
	
	/**
	 * This is a substring test anywhere in the URL, not a host check.
	 */
	private boolean isYoutube(String url) {
		return url.contains("youtube") || url.contains("ytimg");
	}
	
	/**
	 * For example, .../vi/abc/default.jpg matches with group default.jpg and becomes
	 * .../vi/abc/0.jpg. A URL that does not match comes back unchanged, and replace swaps every
	 * occurrence of the file name.
	 */
	private String replaceYoutubeThumbnail(String url) {
		Matcher m = sYoutubeThumbnailMatch.matcher(url);
		
		/** Replace the ytimg thumbnail file with the bigger size thumbnail */
		if (m.matches()) {
			url = url.replace(m.group(1), "0.jpg");
		}
		
		return url;
	}
	
	public Uri getYoutubeUri() {
		if (mHref == null || ! isYoutube(mHref)) {
			return null;
		}
		
		Uri uri = Uri.parse(mHref);
		String videoId = uri.getQueryParameter("v");
		uri = Uri.parse("vnd.youtube:" + videoId);

		return uri;
	}
	
	public Uri getYoutubeVideoUri(Context ctx){
		if (mHref == null || ! isYoutube(mHref)) {
			return null;
		}
		
		Uri uri = null;
		// If isAppInstalled finds a matching activity, the app-scheme URI is built. Otherwise the
		// web link is returned as parsed.
		if(FacebookNewsFeedVideoPage.isAppInstalled(ctx, FacebookNewsFeedVideoPage.youtubeAppPackageName)){
			uri = Uri.parse(mHref); 
			String videoId = uri.getQueryParameter("v");
			uri = Uri.parse("vnd.youtube:" + videoId);
		}else{
			uri = Uri.parse(mHref);
		}
		return uri;
	}
	
	/**
	 * Returns the trimmed description, or null when the attachment has no description string.
	 */
	public String getVideoDescription(){
		JSONObject att = getAttachment();
		String description = null;
		try {
			description = att.getString("description");
		} catch (JSONException e) {
			Log.w(TAG, "Error parsing facebook page JSON attachment to get description: " + e.getMessage());
		}
		if (description != null)
			description = description.trim();
		return description;
	}

	/**
	 * Uses the given name as the intent action and resolves activities with MATCH_DEFAULT_ONLY.
	 * Returns true when at least one activity matches.
	 */
	public static boolean isAppInstalled(Context ctx, String appPackageName){
	    PackageManager packageManager = ctx.getPackageManager();
	    Intent intent = new Intent(appPackageName);
	    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return (resolveInfo.size()>0);
	}
}
