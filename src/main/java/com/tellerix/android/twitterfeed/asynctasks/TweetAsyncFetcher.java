/*
 * Fetches JSON for one URL, sized to the given screen width and height, and then notifies a
 * listener with itself. The listener reads mTweet, mInfo and result_json from the finished
 * fetcher. It can be run directly on the caller's thread or handed to an executor.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.util.Log;

import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitterfeed.extras.FetchTools;

import org.json.JSONObject;

public class TweetAsyncFetcher extends Thread implements Runnable {
	private static final String TAG = TweetAsyncFetcher.class.getSimpleName();

	public JSONObject result_json = null;
	ThreadCompleteListener mListener = null;
	public TweetFull mTweet;
	public TweetExtendedInfo mInfo;
	private String mUrl;
	private int mScreenWidth;
	private int mScreenHeight;

	TweetAsyncFetcher(TweetFull tweet, String url, TweetExtendedInfo info, int ScreenWidth, int ScreenHeight)
	{
		mTweet = tweet;
		mScreenWidth = ScreenWidth;
		mScreenHeight = ScreenHeight;
		mUrl = url;
		mInfo = info;
	}

	public interface ThreadCompleteListener
	{
		void notifyOfThreadComplete(final TweetAsyncFetcher thread);
	}

	public void setCompleteListener(ThreadCompleteListener listener)
	{
		mListener = listener;
	}

	public void run()
	{
		try
		{
			// On any exception result_json keeps its null value.
			result_json = FetchTools.fetchImageByUrl(mUrl, mScreenWidth, mScreenHeight);
		}
		catch(Exception e)
		{
			Log.d(TAG, e.toString());
		}
		finally
		{
			// In finally, the listener is notified after failures too and then sees a null
			// result_json; the callback runs on whichever thread ran this method.
			if (mListener != null) mListener.notifyOfThreadComplete(this);
		}
	}
}
