/*
 * Posts a shout to Facebook on a background task and reports its status through a
 * NotificationListener. postShout marks the shout in progress and notifies. PostStatusImageTasks
 * then calls postShoutToFB, which checks connectivity and authentication, picks an API with
 * apiLookup against the mApiLookup table, and sends text, a resized JPEG, video bytes or a
 * check-in. After posting, the task waits in refreshNewsFeed for up to 15 seconds and then
 * notifies again with success or failure. Success means only that the chosen library call returned
 * a non-null response.
 */
package com.tellerix.android.shs.shout.publishers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.provider.NewsFeedSyncUtils;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.data.MySelectedPlace;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;
import com.tellerix.android.shs.shout.data.Shout.ShoutStatusEnum;
import com.tellerix.android.shs.shout.utils.ShoutUtils;
import com.tellerix.android.util.ConnectivityUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class providing publishing updates on the Facebook service
 *
 */
public class FacebookShoutPublisher implements ShoutPublisher {

	/**
	 * Log tag used by the catch blocks in postShoutToFB.
	 */
	private static final String TAG = FacebookShoutPublisher.class.getSimpleName();

	private static final int IMAGE_WIDTH = 720;
	private static final int IMAGE_HEIGHT = 960;

	/**
	 * Duration of the toast built by showSuccessToast.
	 */
	private static final int TOAST_DURATION = Toast.LENGTH_SHORT;

	/**
	 * Context used for connectivity checks, authentication, bitmap resizing, receiver registration
	 * and toasts.
	 */
	private Context   			 mContext;
	/**
	 * Receives the shout twice per post: once as in progress from postShout, and once with the
	 * final status from the background task.
	 */
	private NotificationListener mNotificationListener; 

	/**
	 * Facebook call selected by apiLookup and dispatched by the switch in postShoutToFB.
	 */
	public enum ApiType {
		CHECKIN,
		CHECKIN_PHOTO,
		PHOTO,
		TAGGED_PHOTO,
		FEED,
		VIDEO
	}

	/**
	 * Table matched row by row in apiLookup, with constructor order text, photo, video, location,
	 * friends. Photo rows give TAGGED_PHOTO exactly when friends are set, and every row with video
	 * gives VIDEO. A location without photo or video gives CHECKIN, and text alone gives FEED.
	 * Combinations not in the table, such as photo together with video, reach the FEED fallback.
	 */
	private final Capability[] mApiLookup = {
		// Checkin cases
		new Capability(false, false, false, true, false, ApiType.CHECKIN),
		new Capability(false, false, false, true, true, ApiType.CHECKIN),
		new Capability(true, false, false, true, false, ApiType.CHECKIN),
		new Capability(true, false, false, true, true, ApiType.CHECKIN),
		// Take photo or add person
		new Capability(false, true, false, false, false, ApiType.PHOTO),
		new Capability(false, true, false, false, true, ApiType.TAGGED_PHOTO),
		new Capability(false, true, false, true, false, ApiType.PHOTO),
		new Capability(false, true, false, true, true, ApiType.TAGGED_PHOTO),
		new Capability(true, false, false, false, false, ApiType.FEED),
		new Capability(true, true, false, false, false, ApiType.PHOTO),
		new Capability(true, true, false, false, true, ApiType.TAGGED_PHOTO),
		new Capability(true, true, false, true, false, ApiType.PHOTO),
		new Capability(true, true, false, true, true, ApiType.TAGGED_PHOTO),
		// Video cases
		new Capability(false, false, true, false, false, ApiType.VIDEO),
		new Capability(true, false, true, false, false, ApiType.VIDEO),
		new Capability(false, false, true, false, true, ApiType.VIDEO),
		new Capability(true, false, true, false, true, ApiType.VIDEO),
		new Capability(false, false, true, true, false, ApiType.VIDEO),
		new Capability(false, false, true, true, true, ApiType.VIDEO),
		new Capability(true, false, true, true, false, ApiType.VIDEO),
		new Capability(true, false, true, true, true, ApiType.VIDEO)
	};

	/**
	 * Constructor
	 */
	public FacebookShoutPublisher (Context context, NotificationListener notificationListener) {
		mContext = context;
		mNotificationListener = notificationListener;
	}

	/**
	 * Post a shout to any of the services depending on the hints 
	 * 
	 * @param shout - shout data
	 */
	@Override
	public void postShout(final Shout shout) {

		// Empty shouts are dropped without any notification, so the listener never sees them.
		if (!shout.isEmpty()) {
			// The status is set before notify so the listener shows the progress notification
			// first; the background task overwrites it later.
			shout.setNetworkStatus(ShoutStatusEnum.SHOUT_IN_PROGRESS);
			mNotificationListener.notify(ShoutNetworksEnum.SHOUT_FACEBOOK, shout);

			// Network work runs in an AsyncTask, so postShout returns at once.
			new PostStatusImageTasks().execute(shout);
		}
	}

	/**
	 * Lookup appropriate Facebook API for the shout
	 *
	 * @param shout - shout data
	 * @return ApiType return the type of API
	 */
	public ApiType apiLookup(Shout shout) {
		// Each flag is based on presence alone: any non-empty text counts, and a non-null image
		// URI, place, friend ids or video URI counts.
		boolean hasText = (shout.getText().length() > 0) ? true: false;
		boolean hasPhoto = (shout.getImageURL() != null) ? true: false;
		boolean hasLocation = (shout.getSelectedPlace() != null) ? true: false;
		boolean hasFriends = (shout.getFriendsIds() != null) ? true: false;
		boolean hasVideo = (shout.getVideoURL() != null) ? true: false;

		// Rows are scanned in order and the first exact match on all five flags wins. For example,
		// text plus a place with no photo, video or friends matches (true, false, false, true,
		// false) and gives CHECKIN.
		for(int i=0; i<mApiLookup.length; i++) {
			Capability fbApi = mApiLookup[i];
			if(fbApi.mText == hasText && 
			   fbApi.mPhoto == hasPhoto && 
               fbApi.mLocation == hasLocation && 
			   fbApi.mFriends == hasFriends &&
			   fbApi.mVideo == hasVideo) {
				return fbApi.mApiType;
			}
		}
		//fallback, if no entry for corresponding case available ( should not happen )
		return ApiType.FEED;
	}

	/**
	 * Posts a shout to the social network.
	 * 
	 * @param inputShout - shout data
	 * @return status of the post
	 */
	private ShoutStatusEnum postShoutToFB(Shout inputShout){
		// Stays null unless a library call returns a response; null at the end means failure.
		String response = null;
		FacebookLib facebookLib = null;

		// Fails fast without a network, before any authentication attempt.
		if(!ConnectivityUtils.isConnected(mContext)){
			return Shout.ShoutStatusEnum.SHOUT_FAILURE;
		}
		try{
			// getAuthenticatedLib may throw AuthenticationFailure; that and a NullPointerException
			// both map straight to failure.
			facebookLib = getFacebookLib();

		} catch (AuthenticationFailure e) {
			return Shout.ShoutStatusEnum.SHOUT_FAILURE;
		}
		catch(NullPointerException e) {
			return Shout.ShoutStatusEnum.SHOUT_FAILURE;
		}

		try {
			// A lookup result with no case here leaves response null and so yields failure.
			switch (apiLookup(inputShout)) {
				case FEED: 
				{
					response = facebookLib.postOnWall(facebookLib.getCurrentUserId(), inputShout.getText());         
					break;
				}
				case TAGGED_PHOTO:
				case PHOTO: 
				{
					//Reduce size of bitmap
					Bitmap scaledBitmap = resizeBitmap(inputShout.getImageURL());
					// The bitmap is null when the image URI has no path, and createJPEGByteArray
					// then returns null as well.
					byte[] byteArray = createJPEGByteArray(scaledBitmap);

					// 0 is passed when the shout has no selected place.
					long placeId = 0;
					MySelectedPlace selectedPlace = inputShout.getSelectedPlace();
					if(selectedPlace != null){
						placeId = selectedPlace.getId();
					}

					response = facebookLib.postImageToWall(facebookLib.getCurrentUserId(), byteArray, inputShout.getText(), placeId, inputShout.getFriendsIds());
					break;
				}
				case VIDEO: 
				{
					String path = inputShout.getVideoURL().getPath();
					String fileName = null;
					if (path != null) {
                        // A missing file throws FileNotFoundException, an IOException, which the
                        // catch below logs as a failed post.
                        FileInputStream is = new FileInputStream(path);
                        // The file name is the text after the last slash, so
                        // "/sdcard/DCIM/clip.mp4" gives "clip.mp4"; with no slash, lastIndexOf
                        // returns -1 and the whole path is used.
                        fileName = path.substring(path.lastIndexOf("/") + 1);
						byte[] byteArray;
						try {
							byteArray = createVideoByteArray(is);
						} finally {
							// The finally closes the stream even when reading throws.
							is.close();
						}
						if (byteArray != null && fileName != null) {
							response = facebookLib.postVideoToWall(facebookLib.getCurrentUserId(), byteArray, fileName, inputShout.getText());
						}
					}
					break;
				}
				case CHECKIN:
					// apiLookup returns CHECKIN only when getSelectedPlace() was non-null.
					MySelectedPlace selectedPlace = inputShout.getSelectedPlace();
					JSONObject location = new JSONObject();
					location.put("latitude", selectedPlace.getLat());
					location.put("longitude", selectedPlace.getLng());
					// A place id above 0 is sent as a string; 0 or below sends null, with the
					// latitude and longitude object passed alongside.
					response = facebookLib.postLocation(selectedPlace.getId() > 0 ? String.valueOf(selectedPlace.getId()) : null, location, inputShout.getText(), inputShout.getFriendsIds());
					break;
			}
		}
		catch (SocketException e) {
			// Each caught exception is only logged; response stays null and the method reports
			// failure.
			Log.d(TAG, "Network failure while posting");
		}
		catch (IOException e) {
			Log.d(TAG, "Network failure while posting");
		}
		catch (NullPointerException npe) {
			Log.e(TAG, "NullPointer exception" + npe);
		}
		catch (JSONException e) {
			Log.d(TAG, "JSON exception");
		}
		catch (AuthenticationFailure e) {
			Log.d(TAG, "Authentication failure", e);
		}

		// Only the null check decides the result; the response content is not inspected.
		if(response == null){
			return Shout.ShoutStatusEnum.SHOUT_FAILURE;
		}
		else{
			return Shout.ShoutStatusEnum.SHOUT_SUCCESS;
		}
	}

	/**
	 * Reads the whole content of a given input stream into a byte array
	 * 
	 */
	public byte[] createVideoByteArray(InputStream fis) throws IOException{

		// Collects the whole stream in memory; an empty stream gives an empty array.
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

        if (fis != null) {
            while ( true )
            {
                // Each read fills up to 1024 bytes, and -1 marks the end of the stream.
                int len = fis.read(buffer);
                if (len == -1){
                    break;
                }
                output.write(buffer, 0, len);
            }
        } else {
            // A null stream returns null rather than an empty array.
            return null;
        }

		return output.toByteArray();
	}



	/**
	 * Reduces the size of a given bitmap.
	 * 
	 * @param filePath uri of the image
	 * @return the resized bitmap, or null if no path is given
	 */
	private Bitmap resizeBitmap(Uri filePath) {
		//load the bitmap
		if (null == filePath || null == filePath.getPath()) {
			// With no path, the caller gets null and ShoutUtils is not called.
			return null;
		}
		return ShoutUtils.resizeBitmap(mContext, filePath);
	}

	/**
	 * @return FacebookLib instance
	 * @throws AuthenticationFailure
	 */
	FacebookLib getFacebookLib() throws AuthenticationFailure {
		// postShoutToFB obtains the library only through this method.
		return FacebookLib.getAuthenticatedLib(mContext);
	}

	/**
	 * Fetches a byte array of a given bitmap
	 * 
	 */
	private byte[] createJPEGByteArray(Bitmap bmp){
		byte[] byteArray=null;
        if (bmp != null) {
		    ByteArrayOutputStream bao = new ByteArrayOutputStream();
		    // Quality 100 keeps full JPEG quality, so any size reduction comes from resizeBitmap.
		    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		    byteArray=bao.toByteArray();
        }
		// Null when no bitmap was given.
		return byteArray;
	}

	/**
	 * This method forces a refresh of the news feed once a status has been
	 * posted.
	 */
	protected void refreshNewsFeed() {
		// Shared by the receiver and the waiting thread, and also used as the monitor for wait and
		// notifyAll.
		final AtomicBoolean mNotified = new AtomicBoolean(false);

		BroadcastReceiver syncCompletedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Setting the flag under the same lock lets the waiter see it even when the
				// broadcast arrives before wait is reached.
				synchronized(mNotified) {
					mNotified.set(true);
					mNotified.notifyAll();
				}
			}
		};

		// Registered before the sync starts so that a quick completion broadcast is not missed.
		this.mContext.registerReceiver(syncCompletedBroadcastReceiver, new IntentFilter("com.tellerix.android.facebook.action.FB_NEWSFEED_SYNC"));

		// Starts a manual news feed sync; its completion is awaited through the receiver above.
		NewsFeedSyncUtils.startNewsFeedSyncService(this.mContext, INQFacebookContract.NewsfeedSyncTrigger.MANUAL);

		synchronized(mNotified) {
			// The check skips the wait when the broadcast already arrived. Otherwise the thread
			// waits until notifyAll or for 15000 ms, and an interrupt also ends the wait.
			if (!mNotified.get()) {
				try {
					// block until wait for a max of 15s
					mNotified.wait(15000);
				} catch (InterruptedException e) {
				}
			}
		}

		// Reached whether the broadcast came, the wait timed out or the wait was interrupted.
		this.mContext.unregisterReceiver(syncCompletedBroadcastReceiver);

	}
	/**
	 * Shows a toast in the vertical center of the screen telling that the
	 * post succeeded.
	 */
	private void showSuccessToast() {
		// The toast uses the application context and the fb_status_success text.
		final Toast shoutSuccessToast = Toast.makeText(mContext.getApplicationContext(), mContext.getText(R.string.fb_status_success),
				TOAST_DURATION);
		shoutSuccessToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		shoutSuccessToast.show();
	}

	/**
	 * Posts the shout in the background and notifies about the result
	 *
	 */
	private final class PostStatusImageTasks extends AsyncTask<Shout, Void, ShoutStatusEnum> {

		/**
		 * Runs on the AsyncTask worker thread. It posts, then waits in refreshNewsFeed whatever
		 * the result, so the final notification can be delayed by up to 15 s.
		 */
		@Override
		protected ShoutStatusEnum doInBackground(Shout... params) {
			// Only the first shout is handled; postShout passes exactly one.
			Shout shout = params[0];
			ShoutStatusEnum response = postShoutToFB(shout);

			refreshNewsFeed();

			// The listener is called from the worker thread, not the UI thread.
			shout.setNetworkStatus(response);
			mNotificationListener.notify(ShoutNetworksEnum.SHOUT_FACEBOOK, shout);
			return response;
		}
		
		/**
		 * Adds nothing to the base class behaviour.
		 */
		@Override
		protected void onPostExecute(ShoutStatusEnum response) {
			super.onPostExecute(response);
		}
	}

	/**
	 * Simple data holders of capabilities and corresponding Facebook API
	 *
	 */
	public class Capability {
		/**
		 * Compared one to one with the presence flags in apiLookup; mApiType is returned on a
		 * match.
		 */
		private final boolean mText;
		private final boolean mPhoto;
		private final boolean mVideo;
		private final boolean mLocation;
		private final boolean mFriends;
		private final ApiType mApiType;

		public Capability (boolean text, boolean photo, boolean video, boolean location, boolean friends, ApiType apiType) {
			mText = text;
			mPhoto = photo;
			mVideo = video;
			mLocation = location;
			mFriends = friends;
			mApiType = apiType;
		}
	}

}
