/*
 * Wraps the FacebookWebAPI posting calls so that a failure comes back as a returned Throwable
 * instead of being thrown, with null meaning success. postRsvpStatus and postStatus catch each
 * failure type, log it under FacebookWebAPI.TAG and return it. updateRsvpInDatabase writes the new
 * RSVP value into the local content provider. PostRSVPStatusTask calls it only after
 * postRsvpStatus returned null, so the local row changes only once the remote call succeeded.
 */
package com.tellerix.android.facebook.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FBEventRSVPStatus;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * <p>
 * Class, holding all 'post' operations, related to Facebook (post status, rsvp
 * status, etc)
 * </p>
 * 
 */
public class PostFacebookData {

	/**
	 * Sets RSVP status to the specified facebook event.
	 */
	public static Throwable postRsvpStatus(Long eventId,
			FBEventRSVPStatus newStatus) {

		// Stays null unless one of the catch blocks runs, and callers read a null result as
		// success.
		Throwable error = null;
		try {
			FacebookWebAPI.setRsvpStatus(eventId, newStatus);
		} catch (MalformedURLException e) {
			error = e;
			Log.e(FacebookWebAPI.TAG, "Invalid url when setting RSVP status", e);
		} catch (IOException e) {
			error = e;
			Log.e(FacebookWebAPI.TAG, "IO errors when setting RSVP status", e);
		} catch (FacebookError e) {
			error = e;
			Log.e(FacebookWebAPI.TAG,
					"Facebook returned error when setting RSVP status", e);
		}

		return error;

	}

	/**
	 * Sets user's status.
	 */
	public static Throwable postStatus(String statusText) {

		Throwable error = null;
		try {
			FacebookWebAPI.setUserStatus(statusText);
		} catch (MalformedURLException e) {
			error = e;
			Log.e(FacebookWebAPI.TAG, "Invalid url when setting user's status",
					e);
		} catch (IOException e) {
			error = e;
			Log.e(FacebookWebAPI.TAG, "IO errors when setting user's status",
					e);
		} catch (AuthenticationFailure e) {
			error = e;
			Log.e(FacebookWebAPI.TAG, "Authentication error", e);
		}
		return error;
	}

	static void updateRsvpInDatabase(Context context, Long eventId,
			FBEventRSVPStatus newStatus) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("event/rsvp");

		ContentValues cv = new ContentValues();

		cv.put("eid", eventId);
		// Stores the status code from getValue(), not the enum constant itself.
		cv.put("rsvp_status", newStatus.getValue());
		context.getContentResolver().update(builder.build(), cv, null, null);

	}

}
