/*
 * Decides whether a stream post should be filtered based on its attachment. The attachment is read
 * either from a cursor's attachment column as JSON text or from a post JSONObject, and both paths
 * share the same attachment test.
 */
package com.tellerix.android.facebook.data;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Provides filtering logic for Facebook stream based on the media attachments
 *
 */
public class FacebookStreamContentFilter {

	public static boolean shouldFilter(Cursor cursor) {
		boolean ret = false;
		// No attachment column, a null or blank value, or unparseable JSON all mean the post is
		// kept.
		if (cursor.getColumnIndex("attachment") == -1 || cursor.isNull(cursor.getColumnIndex("attachment")))
			return ret;
		String attachmentString = cursor.getString(cursor.getColumnIndex("attachment"));
		if (attachmentString.trim().equalsIgnoreCase("")) {
			return ret;
		}
		try {
			JSONObject attachment = new JSONObject(attachmentString);
			ret = shouldFilterFromJsonAttachment(attachment);
		} catch (JSONException je) {
			Log.e("FacebookStreamContentFilter", "Stream filter failed processing the attachment:", je);
		}
		return ret;
	}
	
	public static boolean shouldFilter(JSONObject postObj) {
		boolean ret = false;
		// Posts with non-null action_links are filtered before the attachment is looked at; a
		// missing attachment throws and keeps the post.
		if (postObj.has("action_links") && !postObj.isNull("action_links")) {
			return true;
		}
		try {
			JSONObject attachment = postObj.getJSONObject("attachment");
			ret = shouldFilterFromJsonAttachment(attachment);
		} catch (JSONException je) {
			Log.e("FacebookStreamContentFilter", "Stream filter failed processing the attachment:", je);
			return ret;
		}
		return ret;
	}
	
	private static boolean shouldFilterFromJsonAttachment(JSONObject attachment) {
		boolean ret = false;
		// Only an attachment with a media key can be filtered. Media that is an object with at
		// least one key, media that is not an object, or an href all keep the post, so only an
		// empty media object without href returns true.
		if (attachment.has("media")) {
			try {
				JSONObject media = attachment.getJSONObject("media");
				if (media != null && media.names() != null) {					
					return false;
				}
			} catch (JSONException e) {
				return false;
			}
			
			if (attachment.has("href")) {
				return false;
			}
						
			return true;
		}
		return ret;
	}
}
