/*
 * Reports shout user actions to the default analytics tracker. Each track method sends the
 * category "shout", an action name and a label whose suffix names the target network. Only
 * SHOUT_FACEBOOK gets the facebook label; any other value, null included, gets the twitter label.
 * start and stop pass the activity to the tracker and are meant to bracket tracking for that
 * activity.
 */
package com.tellerix.android.shs.shout;

import android.app.Activity;

import com.tellerix.android.analytics.INQAnalytics;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.android.shs.shout.data.Shout;

public class ShoutAnalytics {
	
	private static final String CATEGORY = "shout";

	/**
	 * Obtained once from INQAnalyticsFactory.getDefault in the constructor and used by every
	 * method here.
	 */
	private INQAnalytics mTracker;
	
	public ShoutAnalytics() {
		mTracker = INQAnalyticsFactory.getDefault();
	}
	
	public void start(Activity ctx) {
		// Forwards the activity and the fixed value 120 to the tracker's start call.
		mTracker.start(ctx, 120);
	}
	
	public void stop(Activity ctx) {
		mTracker.stop(ctx);
	}
	
	public void trackUserPost(Shout.ShoutNetworksEnum network, Shout shout) {
		
		// The comparison is by identity with SHOUT_FACEBOOK; every other enum value, and null,
		// falls through to the twitter label.
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK) {
			mTracker.track(CATEGORY, "st_post", "st_post_to_facebook");
		}
		else{
			mTracker.track(CATEGORY, "st_post", "st_post_to_twitter");
		}
	}
	
	public void trackAttachPhotoFromCamera(Shout.ShoutNetworksEnum network) {
		// This and the following attach methods repeat the same pattern: one action name, with the
		// label picked by network.
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK){
			mTracker.track(CATEGORY, "st_attach_photo_from_camera", "st_attach_photo_from_camera_for_facebook");
		}
		else{
			mTracker.track(CATEGORY, "st_attach_photo_from_camera", "st_attach_photo_from_camera_for_twitter");
		}
	}
	
	public void trackAttachPhotoFromGallery(Shout.ShoutNetworksEnum network) {
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK){
			mTracker.track(CATEGORY, "st_attach_photo_from_gallery", "st_attach_photo_from_gallery_for_facebook");
		}
		else {
			mTracker.track(CATEGORY, "st_attach_photo_from_gallery", "st_attach_photo_from_gallery_for_twitter");
		}
	}

	public void trackAttachVideoFromGallery(Shout.ShoutNetworksEnum network) {
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK){
			mTracker.track(CATEGORY, "st_attach_video_from_gallery", "st_attach_video_from_gallery_for_facebook");
		}
		else{
			mTracker.track(CATEGORY, "st_attach_video_from_gallery", "st_attach_video_from_gallery_for_twitter");
		}
	}
	
	public void trackAttachVideoFromCamera(Shout.ShoutNetworksEnum network) {
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK){
			mTracker.track(CATEGORY, "st_attach_video_from_camera", "st_attach_video_from_camera_for_facebook");
		}
		else{
			mTracker.track(CATEGORY, "st_attach_video_from_camera", "st_attach_video_from_camera_for_twitter");
		}
	}
	
	public void trackAttachPlace(Shout.ShoutNetworksEnum network) {
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK){
			mTracker.track(CATEGORY, "st_attach_place", "st_attach_place_for_facebook");
		}
		else{
			mTracker.track(CATEGORY, "st_attach_place", "st_attach_place_for_twitter");
		}
	}
	
	public void trackAttachFriends(Shout.ShoutNetworksEnum network) {
		if (network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK){
			mTracker.track(CATEGORY, "st_attach_friends", "st_attach_friends_for_facebook");
		}
		else{
			mTracker.track(CATEGORY, "st_attach_friends", "st_attach_friends_for_twitter");
		}
	}

}
