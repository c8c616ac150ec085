/*
 * Runs a single Twitter action, such as retweet, favorite, unfavorite, follow or unfollow, on one
 * status or user ID off the UI thread. It brackets the action with listener callbacks: pre-execute
 * with the command, then done with an integer result and a cancelled flag. The result is 0 on
 * success, -121 with no network, and -1 for failure, a rejected ID or command, or an exception.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.interfaces.OnTwitter4jCommandListener;

public class WebApiAsyncTask extends AsyncTask<Void, Void, Integer> {
	public static String QUOTE = "quote";
	public static String RETWEET = "retweet";
	public static String FAVORITE = "favorite";
	public static String DEFAVORITE = "defavorite";
	public static String FOLLOW = "follow";
	public static String UNFOLLOW = "unfollow";

	/**
	 * Dereferenced without a null check in every callback, so it must be non-null.
	 */
	private OnTwitter4jCommandListener mOnDialogDoneListener;
	private final Activity mActivity;
	private long mId;
	private String mCommand;
	private static final String TAG = WebApiAsyncTask.class.getSimpleName();


	public WebApiAsyncTask(OnTwitter4jCommandListener OnDialogDoneListener, Activity activity, long ID, String command) {
		super();
		mOnDialogDoneListener = OnDialogDoneListener;
		mActivity = activity;
		mId = ID;
		mCommand = command;

	}

	@Override
	protected void onCancelled( Integer result) {
		// The true flag tells the listener the command was cancelled. onPostExecute sends false.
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
		// Stays -1 unless the web API call returns true.
		Integer ret_code = -1;
		try {
			Log.d(TAG,"doInBackground");
			if (!HTTPHelper.isNetworkAvailable(mActivity)) {
				Log.d(TAG,"no network");
				// Checked before the ID, so a missing network wins even for an invalid ID.
				return -121;
			}
			// IDs of 0 or below are rejected without any API call.
			if (mId > 0) {
				Log.d(TAG,"doInBackground: " + mCommand);
				// Commands match case-insensitively. Any string not handled below, QUOTE included,
				// is only logged and leaves -1.
				if(mCommand.equalsIgnoreCase(RETWEET)) {
					if(TwitterContext.getWebApi().reweetStatus(mId)) {
						Log.d(TAG, "doInBackground, retweeted: " + mId);
						ret_code = 0;
					}
				}
				else if(mCommand.equalsIgnoreCase(FAVORITE)) {
					if(TwitterContext.getWebApi().setFavorite(mId, true)) {
						Log.d(TAG, "doInBackground, favorited: " + mId);
						ret_code = 0;
					}
				}
				else if(mCommand.equalsIgnoreCase(DEFAVORITE)) {
					if(TwitterContext.getWebApi().setFavorite(mId, false)) {
						Log.d(TAG, "doInBackground, de-favorited: " + mId);
						ret_code = 0;
					}
				}
				else if(mCommand.equalsIgnoreCase(FOLLOW)) {
					if(TwitterContext.getWebApi().followUser(mId)) {
						Log.d(TAG, "doInBackground, following: " + mId);
						ret_code = 0;
					}
				}
				else if(mCommand.equalsIgnoreCase(UNFOLLOW)) {
					if(TwitterContext.getWebApi().unfollowUser(mId)) {
						Log.d(TAG, "doInBackground, unfollowing: " + mId);
						ret_code = 0;
					}
				}
				else {
					Log.d(TAG,"Invalid command: " + mCommand);
				}
			}
			else {
				Log.d(TAG,"Invalid command: " + mCommand + " for id: " + mId);
			}
		}
		catch (Exception e)   {
			// The exception is logged and swallowed, so the listener sees -1.
			Log.e(TAG, "Exception:" + e.getMessage());
		}
		return ret_code;
	}
}
