/*
 * Runs one like or unlike request off the UI thread and reports to a LikeCallback in two steps:
 * onPreExecute announces the attempt, then onPostExecute delivers the LikeResponse built in
 * doInBackground. The background step first checks connectivity. It then chooses the FacebookLib
 * call by object type and maps the result, or an AuthenticationFailure, to a network operation
 * code. Every response carries the object id, type and action, plus this task so the callback can
 * read its tag. As with any AsyncTask, an instance can be executed once.
 */
package com.tellerix.android.newsfeed.util;

import android.content.Context;
import android.os.AsyncTask;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.util.ConnectivityUtils;

/**
 * AsyncTask that calls the Facebook API to set user likes on News Feed objects.
 * 
 * The "tag" is not used by the task itself; it can carry any object to the
 * callback, which reaches it through {@link LikeResponse#mLikeTask}.
 * 
 * @see Likeable
 * @see LikeHandler
 */
public final class LikeTask extends AsyncTask<Void, Void, LikeResponse> {
	private static final String TAG = "LikeTask";
	private static final boolean DEBUG = false;
	
	public static final int TYPE_POST = 0;
	public static final int TYPE_COMMENT = 1;

	public static final int ACTION_LIKE = 0;
	public static final int ACTION_UNLIKE = 1;
	
	private Object tag;
	
	private Context mContext;
	private int mObjectType;
	private int mAction;
	private String mObjectId;
	private LikeCallback mListener;
	private FacebookLib mFacebookLib = null;
	
	/**
	 * Null id or lib is rejected at once; the callback is not checked, yet onPreExecute and
	 * onPostExecute call it unconditionally, so it must be non-null.
	 */
	public LikeTask(Context ctx, LikeCallback callback, String id, int type, int action, FacebookLib lib) {
		super();
		
		if(id == null) throw new IllegalArgumentException("id is null");
		if(lib == null) throw new IllegalArgumentException("Facebooklib is null");
		
		mContext = ctx;
		mListener = callback;
		mObjectId = id;
		mObjectType = type;
		mAction = action;
		mFacebookLib = lib;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mListener.handleAttamptingToLike(mAction, mObjectType);
	}
	
	@Override
	protected LikeResponse doInBackground(Void... params) {
		INQFacebookContract.NewsfeedNetworkOperation code = INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_SUCCESS;
		
		// Check for network connection
		if (!ConnectivityUtils.isConnected(mContext)) {
			// With no connection no FacebookLib call is made, and the response carries
			// NEWSFEED_NO_NETWORK so the callback can revert the pending change.
			LikeResponse noNetworkResponse = new LikeResponse(this);
			noNetworkResponse.networkCode = INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NO_NETWORK;
			noNetworkResponse.objectId = mObjectId;
			noNetworkResponse.objectType = mObjectType;
			noNetworkResponse.action = mAction;
			return noNetworkResponse;
		}

		// Any action other than ACTION_LIKE counts as unlike, so ACTION_UNLIKE (1) gives false.
		boolean shouldLike = mAction == ACTION_LIKE ? true : false; 
		try {
			// A post goes to setNewsfeedPageUserLikes and a comment to setCommentUserLikes, each
			// with the same id and flag; for example, TYPE_COMMENT with ACTION_UNLIKE calls
			// setCommentUserLikes(id, false).
			if(mObjectType == TYPE_POST ) {
				code = mFacebookLib.setNewsfeedPageUserLikes(mObjectId, shouldLike);
			}
			else if(mObjectType == TYPE_COMMENT) {
				code = mFacebookLib.setCommentUserLikes(mObjectId, shouldLike);
			}
			else {
				// An unknown object type makes no call and reports failure.
				code = INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_FAILED;
			}
		}
		
		catch (AuthenticationFailure e) {
			// Only AuthenticationFailure is turned into a code here; LikeHandler then cancels the
			// change and broadcasts a sync request.
			code = INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_AUTH_FAILED;
		}
		
		final INQFacebookContract.NewsfeedNetworkOperation networkCode = code;
		LikeResponse response = new LikeResponse(this);

		response.networkCode = networkCode;
		response.objectId = mObjectId;
		response.objectType = mObjectType;
		response.action = mAction;
		
		return response;
	}

	@Override
	protected void onPostExecute(LikeResponse result) {
		super.onPostExecute(result);
		
		// Runs on the UI thread, so the callback can update views and show toasts directly.
		mListener.handleLikeResponse(result);
	}

	public Object getTag() { return tag; }
	public void setTag(Object tag) { this.tag = tag; }

	/**
	 * Interface that allows a User Interface to handle a like action on a Facebook News Feed object
	 *
	 */
	public static interface LikeCallback {
		public void handleAttamptingToLike(int action, int objectType);
		public void handleLikeResponse(LikeResponse response);
	}
}
