package com.tellerix.android.newsfeed.util;

import com.tellerix.android.facebook.provider.INQFacebookContract;

/**
 * Response returned by the AsyncTask that sets user likes on a Facebook News Feed object.
 * 
 * 
 */
public class LikeResponse {
	
	public LikeResponse(LikeTask t) {
		mLikeTask = t;
	}
	
	public INQFacebookContract.NewsfeedNetworkOperation networkCode;
	public LikeTask mLikeTask;
	/**
	 * objectId and objectType are package-private; networkCode is null until the task sets it.
	 */
	String objectId;

	int objectType;
	public int action;
}
