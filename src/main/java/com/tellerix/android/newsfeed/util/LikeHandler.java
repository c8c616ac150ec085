/*
 * Reacts to a LikeTask's callbacks for one Likeable. Before the request it records like or unlike
 * analytics for posts; afterwards it either commits the Likeable's new state or cancels the change
 * and tells the user why. Analytics must be set through setAnalytics before the task starts,
 * otherwise tracking is skipped with a warning. Authentication failures are passed on by
 * broadcasting a news feed sync intent.
 */
package com.tellerix.android.newsfeed.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.newsfeed.NFAnalytics;
import com.tellerix.fbnewsfeed.R;

/**
 * Controller for Facebook News Feed "Like" actions
 */
public class LikeHandler implements LikeTask.LikeCallback {
	private static final String TAG = "LikeHandler";
	private static final boolean DEBUG = false;

	private Context mContext;
	private NFAnalytics mAnalytics;
	
	Likeable mLikeable;
    
	public LikeHandler(Likeable likeable, Context context) {
    	mLikeable = likeable;
    	mContext = context;
    }

	/**
	 * Called from LikeTask.onPreExecute; only posts are tracked, and TYPE_COMMENT attempts record
	 * nothing.
	 */
	@Override
	public void handleAttamptingToLike(int action, int objectType) {
		if(mAnalytics == null) {
			Log.w(TAG, "Analytics is null");
			return;
		}
		
		if (objectType == LikeTask.TYPE_POST) {
			if(action == LikeTask.ACTION_LIKE) {
				mAnalytics.trackUserLikesPostFromFeed();
			}
			else {
				mAnalytics.trackUserUnlikesPostFromFeed();
			}
		}
	}

	@Override
	public void handleLikeResponse(LikeResponse response) {			
		Context ctx = mContext;

		switch(response.networkCode) {
			case NEWSFEED_NETWORK_OPERATION_SUCCESS:
				// Success commits the new state: ACTION_LIKE gives true and any other action gives
				// false.
				mLikeable.setUserLikes(LikeTask.ACTION_LIKE == response.action);
				
				break;
			case NEWSFEED_AUTH_FAILED:
				mLikeable.likeChangeCancelled();
				
				handleAuthenticationFailure();

				break;
			case NEWSFEED_NO_NETWORK:
				mLikeable.likeChangeCancelled();
				
				Toast.makeText(ctx, R.string.nf_template_error_case_no_internet, Toast.LENGTH_SHORT).show();

				break;
			// Any other code, including NEWSFEED_NETWORK_OPERATION_FAILED for an unknown object
			// type, reverts the change and shows a generic error toast.
			default:
				mLikeable.likeChangeCancelled();
				
				Toast.makeText(ctx, R.string.nf_template_error_case_generic, Toast.LENGTH_SHORT).show();

				break;
		}
	}

	private void handleAuthenticationFailure() {
		// Reports the failure as an AUTH_FAIL result of a MANUAL sync, so receivers of this action
		// handle it as a failed manual sync.
		Intent intent = new Intent("com.tellerix.android.facebook.action.FB_NEWSFEED_SYNC");
		intent.putExtra(
				"inq_nf_result_extra", 
				INQFacebookContract.NewsfeedSyncResult.AUTH_FAIL.toString());
		intent.putExtra(
				"inq_nf_trigger_extra", 
				INQFacebookContract.NewsfeedSyncTrigger.MANUAL.toString());
		mContext.sendBroadcast(intent);
	}

	public void setAnalytics(NFAnalytics analytics) {
		mAnalytics = analytics;
	}
}
