/*
 * Posts a shout to Twitter without blocking the caller. postShout marks the shout
 * SHOUT_IN_PROGRESS and reports it to the listener, then starts PostTwitterAsyncTask. The task's
 * background step calls postShoutToTwitter, stores the returned status on the shout and reports it
 * to the listener a second time. When the task ends with SHOUT_SUCCESS, onPostExecute shows a
 * centred toast on the UI thread; failures reach the user only through the listener.
 */
package com.tellerix.android.shs.shout.publishers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;
import com.tellerix.android.shs.shout.data.Shout.ShoutStatusEnum;
import com.tellerix.android.twitter.data.Twitter4jWebApi;
import com.tellerix.android.util.ConnectivityUtils;

import twitter4j.TwitterException;

public class TwitterShoutPublisher implements ShoutPublisher {
	
	private static final String TAG = TwitterShoutPublisher.class.getSimpleName();

	private static final int TOAST_DURATION = Toast.LENGTH_SHORT;
	private Context mContext;
	private NotificationListener mNotificationListener;
	
	public TwitterShoutPublisher(Context context, NotificationListener notificationListener){
		super();
		mContext = context;
		mNotificationListener = notificationListener;
	}

	@Override
	public void postShout(Shout shout) {
		shout.setNetworkStatus(ShoutStatusEnum.SHOUT_IN_PROGRESS);
		mNotificationListener.notify(ShoutNetworksEnum.SHOUT_TWITTER, shout);
		new PostTwitterAsyncTask().execute(shout);
	}
	
	@SuppressWarnings("hiding")
	public class PostTwitterAsyncTask extends AsyncTask<Shout, Void, ShoutStatusEnum> {
		
		@Override
		protected void onCancelled(){
			super.onCancelled();		
		}
		
		@Override
		protected void onPostExecute(ShoutStatusEnum response) {
			super.onPostExecute(response);
			if(response.equals(ShoutStatusEnum.SHOUT_SUCCESS)){
				showSuccessToast();
			}
		}

		@Override
		protected ShoutStatusEnum doInBackground(Shout... shout) {
			Shout.ShoutStatusEnum response = null;
			if(shout.length == 0){
				Log.d(TAG, "no Shout to post...");
				response = Shout.ShoutStatusEnum.SHOUT_FAILURE;
			} else {
				Shout shoutToPost = shout[0];
				if(isCancelled()) {
					Log.d(TAG, "cancelled");
				} else {
					response = postShoutToTwitter(shoutToPost);
					shoutToPost.setNetworkStatus(response);
					// This notify runs on the task's worker thread, not the UI thread.
					mNotificationListener.notify(ShoutNetworksEnum.SHOUT_TWITTER, shoutToPost);
				}
			}	
			return response;
		}
	}
	
	/**
	 * The checks run in order: connectivity, then a null shared Twitter4jWebApi instance (logged
	 * as an authentication failure), then a null shout, and each of these yields SHOUT_FAILURE.
	 * Coordinates are passed only when a place is selected, and the image path only when an image
	 * URL is set; otherwise they are null. A TwitterException returns failure at once; otherwise
	 * the boolean from updateStatus picks success or failure.
	 */
	private Shout.ShoutStatusEnum postShoutToTwitter(Shout shout){
		Shout.ShoutStatusEnum status = null;
		Twitter4jWebApi t4j = Twitter4jWebApi.getInstance();
		if(!ConnectivityUtils.isConnected(mContext)) {
			Log.d(TAG, "no network connection");
			status = Shout.ShoutStatusEnum.SHOUT_FAILURE;
		} else if(t4j==null){
			Log.d(TAG, "authentication failure");
			status = Shout.ShoutStatusEnum.SHOUT_FAILURE;
		} else { 
			if (shout!=null){
				Double latitude = null;

				Double longitude = null;
				if (shout.getSelectedPlace()!=null){
					latitude = shout.getSelectedPlace().getLat();
					longitude = shout.getSelectedPlace().getLng();
				} 
				String path = null;
				if (shout.getImageURL()!=null){
					path = shout.getImageURL().getPath();
				}
				boolean postSuccessful;
				try {
					postSuccessful = t4j.updateStatus(shout.getText(), path, shout.getInReplyToStatusId(), latitude, longitude);
				} catch (TwitterException e) {
					Log.e(TAG, "Tweet not sent...Exception: " + e.getMessage());
					return Shout.ShoutStatusEnum.SHOUT_FAILURE;
				}
				status = postSuccessful?Shout.ShoutStatusEnum.SHOUT_SUCCESS:Shout.ShoutStatusEnum.SHOUT_FAILURE;
			} else {
				status = Shout.ShoutStatusEnum.SHOUT_FAILURE;
			}
		}
		return status;
	}
	
 private void showSuccessToast() {
		Toast shoutSuccessToast = Toast.makeText(mContext.getApplicationContext(), mContext.getText(R.string.twitter_status_success), TOAST_DURATION);
		shoutSuccessToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		shoutSuccessToast.show();
	}

}
