/*
 * Runs one named Twitter command on a background thread and reports an integer result code to a
 * command listener. Only the reply command is handled: it posts the message as a status update
 * with an optional attachment path and optional coordinates, which are set before execution. The
 * listener is told before the work starts, and again afterwards with a flag that is true on
 * cancellation and false on normal completion.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.interfaces.OnTwitter4jCommandListener;

public class PostAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = PostAsyncTask.class.getSimpleName();
	/**
	 * The only command doInBackground acts on, compared without regard to case.
	 */
	public static String REPLY = "reply";
	private final Activity mActivity;
	private OnTwitter4jCommandListener mOnDialogDoneListener;
	private long mInReplyToStatusId;
	private String mMessage;
	private String mCommand;
	private String mAttachmentFilePath;
	private Double mLatitude;
	private Double mLongitude;

	public PostAsyncTask(OnTwitter4jCommandListener OnDialogDoneListener, Activity activity, String message, long inReplyToStatusId,
			String command) {
		mActivity = activity;
		mOnDialogDoneListener = OnDialogDoneListener;
		mInReplyToStatusId = inReplyToStatusId;
		mMessage = message;
		mCommand = command;
		mAttachmentFilePath = null;
		mLatitude = null;
		mLongitude = null;
	}

	/**
	 * 
	 * @param attachmentFilePath
	 */
	public void setAttachment(String attachmentFilePath) {
		// A null path leaves any earlier attachment in place.
		if(attachmentFilePath != null){
			mAttachmentFilePath = attachmentFilePath;
		}
	}

	/**
	 * 
	 * @param location
	 */
	public void setGeoLocation(Location location) {
		// With a null location both coordinates stay null and are passed to updateStatus as null.
		if(location != null){
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
		}
	}

	@Override
	protected void onCancelled(Integer result) {
		// The true flag tells the listener the command was cancelled; onPostExecute passes false.
		mOnDialogDoneListener.onOnTwitter4jCommandDone(result, true, mCommand);
		super.onCancelled(result);
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute: " + mCommand);
		mOnDialogDoneListener.onOnTwitter4jCommandPreExecute(mCommand);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute: " + mCommand + " result: " + result);
		mOnDialogDoneListener.onOnTwitter4jCommandDone(result, false, mCommand);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {

			Log.d(TAG, "doInBackground: " + mCommand);
			// check network
			if (!HTTPHelper.isNetworkAvailable(mActivity)) {
				Log.d(TAG, "no network");
				// Network is checked before cancellation, so a cancelled task without network
				// still returns -121.
				return -121;
			}
			else if (isCancelled()) {
				Log.d(TAG, "cancelled");
				return 0;
			}

			if (mCommand.equalsIgnoreCase(REPLY)) {
				// mInReplyToStatusId is passed through as given by the caller.
				boolean result = TwitterContext.getWebApi().updateStatus(mMessage, mAttachmentFilePath, mInReplyToStatusId, mLatitude, mLongitude);
				if(result){
					Log.d(TAG, "doInBackground, reply: " + mMessage);
					return 0;
				}
			} else {
				Log.d(TAG, "Invalid command: " + mCommand);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		}
		// Reached when updateStatus returns false, when the command is not a reply, or after any
		// exception, so all of these report -1.
		return -1;
	}
}
