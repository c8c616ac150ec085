/*
 * Counts the tweets the web API returns on a background thread and hands that count to a refresh
 * listener on the UI thread. doInBackground chooses one of four queries. The choice depends on
 * whether a positive last tweet id was given and whether a hashtag was set. It returns the size of
 * the resulting list, and onPostExecute passes that number to the listener unchanged.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.interfaces.OnPeriodicRefreshListener;

import java.util.List;

import twitter4j.ResponseList;

public class CheckNewTweetsAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = CheckNewTweetsAsyncTask.class.getSimpleName();

	private final Activity mActivity;
	private OnPeriodicRefreshListener mPeriodicRefreshListener;
	private String mHashtag;
	/**
	 * Zero or negative means there is no reference tweet, so the whole timeline or hashtag is
	 * counted instead of only the newer tweets.
	 */
	private long mLastTweetId = 0;

	public CheckNewTweetsAsyncTask(Activity activity, OnPeriodicRefreshListener periodicRefreshListener, long mTweetID, String optional) {
		this.mPeriodicRefreshListener = periodicRefreshListener;
		this.mLastTweetId = mTweetID;
		this.mActivity = activity;
		this.mHashtag = optional;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Integer result) {
		mPeriodicRefreshListener.onPeriodicRefreshCompleted(result);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Stays 0 on cancellation, with no network, or without a web API, so the listener receives
		// 0 for these cases just as for "nothing new".
		Integer result = 0;
		try {

			if (isCancelled()) {
				Log.d(TAG, "Task cancelled");
				return result;
			}

			// do we have network access?
			if (!HTTPHelper.isNetworkAvailable(mActivity)) {
				Log.d(TAG, "no network");
				return result;
			}

			if (TwitterContext.getWebApi() == null) {
				Log.d(TAG, "Invalid Library");
				return result;
			}

			Log.d(TAG, "Checking response");
			// Newer-than queries run only for a positive id; the hashtag branch uses the same
			// fixed arguments as the timeline branch.
			if (mLastTweetId > 0) {

				if (mHashtag != null) {
					Log.d(TAG, "get hashtag: " + mHashtag + " newer then " + mLastTweetId);
					List<twitter4j.Status> hometimeline = TwitterContext.getWebApi().getHashtagNewerThen(mHashtag, mLastTweetId, 1,
							40);
					// A null list is counted as 0, the same as an empty one.
					result = (hometimeline != null) ? hometimeline.size() : 0;
				}
				else {
					Log.d(TAG, "get timeline newer then " + mLastTweetId);
					ResponseList<twitter4j.Status> hometimeline = TwitterContext.getWebApi().getUserTimelineNewerThen(mLastTweetId, 1,
							40);
					result = (hometimeline != null) ? hometimeline.size() : 0;
				}
			}
			else {

				if (mHashtag != null) {
					Log.d(TAG, "get full hashtag: " + mHashtag);
					List<twitter4j.Status> hometimeline = TwitterContext.getWebApi().getHashtag(mHashtag);
					result = (hometimeline != null) ? hometimeline.size() : 0;
				}
				else {
					Log.d(TAG, "get all timeline");
					ResponseList<twitter4j.Status> hometimeline = TwitterContext.getWebApi().getUserTimeline();
					result = (hometimeline != null) ? hometimeline.size() : 0;
				}
			}
		} catch (Exception e) {
			// Any failure in the queries also reports 0 rather than a partial count.
			result = 0;
			Log.e(TAG, "Exception:" + (e != null ? e.toString() : ""));
		}
		return result;
	}
}
