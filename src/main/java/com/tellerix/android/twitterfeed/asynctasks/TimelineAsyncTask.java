/*
 * Loads a page of the user timeline on a background thread and merges it into a TimelineAdapter
 * ordered by descending tweet id. The reference id is fixed in the constructor from the adapter's
 * first or last item. It decides whether newer tweets, older tweets or the full timeline are
 * requested. Each status is published as a TweetFull right away, then ARTICLE entries are fetched
 * on a shared static pool. The fetchers publish the enriched tweet again, and onProgressUpdate
 * replaces the earlier copy in place. The listener gets the exit code and whether any tweet was
 * seen, with CANCELLED substituted on cancellation.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.android.twitterfeed.asynctasks.ITaskResultListener.ExitCodes;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import twitter4j.ResponseList;
import twitter4j.TwitterException;

public class TimelineAsyncTask extends AsyncTask<Void, TweetFull, ExitCodes> {
	private static final String TAG = TimelineAsyncTask.class.getSimpleName();

	private final Context mContext;
	private ITaskResultListener mTaskResultListener;
	private TimelineAdapter mAdapter;
	private Long mReferenceID;
	private boolean mNewTweets;
	private boolean mRefreshTop;
	private static final int DEFAULT_POOL_SIZE = 4; 
	/**
	 * Static, so every instance of this task shares these four threads and one queue.
	 */
	private static ThreadPoolExecutor executor =  
		(ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);

	private Point mScreenSize = new Point();

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param refreshTop
	 * @param taskResultListener
	 * @param adapter
	 */
	public TimelineAsyncTask(Context context, boolean refreshTop, ITaskResultListener taskResultListener, TimelineAdapter adapter) {
		mContext = context;
		mAdapter = adapter;
		mTaskResultListener = taskResultListener;
		mRefreshTop = refreshTop;

		// Refreshing at the top uses the newest item at index 0; an empty adapter gives null,
		// which makes doInBackground fetch the full timeline.
		if(mRefreshTop){
			if(adapter.getCount() > 0){
				mReferenceID = adapter.getItem(0).mTweetID;
			}
			else{
				mReferenceID = null;
			}
		}else{
			// Loading older tweets uses the last, oldest item and expects the adapter to hold at
			// least one item.
			mReferenceID = adapter.getItem(adapter.getCount() - 1).mTweetID;
		}
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mScreenSize.x = display.getWidth();
		mScreenSize.y = display.getHeight();
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
	 */
	@Override
	protected void onCancelled(ExitCodes result) {
		if (mTaskResultListener != null) {
			mTaskResultListener.onComplete(ExitCodes.CANCELLED, mNewTweets);
		}
		super.onCancelled(result);
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// Reset on the UI thread before the background work, so a reused flag from an earlier run
		// cannot leak in.
		mNewTweets = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(TweetFull... values) {
		boolean needRefresh = true;
		// A null array is published only on rate-limit error 88 and shows the "try later" toast
		// instead of changing the list.
		if (values == null) {
			Toast.makeText(mContext, mContext.getString(R.string.toast_try_later), Toast.LENGTH_LONG).show();
		}
		else {
			for (TweetFull item : values) {
				// A tweet already in the adapter is replaced at its position, which is how the
				// enriched copy from a fetcher overwrites the first one.
				int pos = mAdapter.indexOf(item);
				if (pos == -1) {
					boolean placed = false;
					if(mAdapter.getCount() > 0)
					{
						// Walks the newest-first list and inserts before the first item with a
						// smaller id; with ids [50, 30, 10], a new 40 goes in at index 1.
						for(int index=0; index < mAdapter.getCount(); index++){
							TweetFull inlist = mAdapter.getItem(index);
							if(inlist.mTweetID == item.mTweetID)
							{
								placed = true;
								// An item with the same id is treated as already shown, and the
								// refresh is skipped for the whole call.
								needRefresh = false;
								break;
							}
							
							if(inlist.mTweetID < item.mTweetID)
							{
								mAdapter.addItem(index, item);
								placed = true;
								break;
							}
						}
					}
					
					// Older than every item, or the adapter is empty, so it goes at the end.
					if(!placed){
						mAdapter.addItem(item);
					}
				}
				else {
					mAdapter.setItem(pos, item);
				}
			}

			if(needRefresh){
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ExitCodes exitCode) {
		if (!mNewTweets) {
			Log.d(TAG, "No tweets found");
		}
		if (mTaskResultListener != null) {
			mTaskResultListener.onComplete(exitCode, mNewTweets);
		}
	}

	@Override
	protected ExitCodes doInBackground(Void... params) {
		Log.d(TAG, "doInBackground - update twitter feed");

		// check network
		if (!HTTPHelper.isNetworkAvailable(mContext)) {
			Log.d(TAG, "No Network");
			return ExitCodes.FAILED_NO_CONNECTIVITY;
		}
		
		
		try {
			ResponseList<twitter4j.Status> hometimeline = null;
			
			if(mRefreshTop){
				if(mReferenceID != null){			
					hometimeline = TwitterContext.getWebApi().getUserTimelineNewerThen(mReferenceID, 1, 40);
				}else{
					hometimeline = TwitterContext.getWebApi().getUserTimeline();					
				}	
			}else{
				hometimeline = TwitterContext.getWebApi().getUserTimelineOlderThen(mReferenceID, 1, 41);	
			}
			
			// Checked after the request so a cancelled task publishes nothing from the response.
			if (isCancelled()) {
				Log.d(TAG, "Cancelled");
				return ExitCodes.CANCELLED;
			}

			if (hometimeline != null) {
				for (twitter4j.Status status : hometimeline) {
					if(status == null){
						continue;
					}
					
					if (isCancelled()) {
						break;
					}
					
					// Set for any non-null status received, whether or not it was already in the
					// adapter.
					mNewTweets = true;
					TweetFull tweet_elem = new TweetFull(status);
					// Published before enrichment so the tweet appears at once; each finished
					// fetch publishes the same object again from a pool thread.
					this.publishProgress(tweet_elem);

					if (tweet_elem.hasExtendedInfo()) {
						tweet_elem.resolveTinyUrls();

						for(int i=0; i < tweet_elem.mExtendedInfo.size(); i++){
							TweetExtendedInfo tei = tweet_elem.mExtendedInfo.get(i);

							if(tei.mType == TweetExtendedInfo.infoType.ARTICLE){
								String url = tei.mUrl;
								TweetAsyncFetcher task = new TweetAsyncFetcher(tweet_elem, url, tei, mScreenSize.x, mScreenSize.y);
								task.setCompleteListener(new TweetAsyncFetcher.ThreadCompleteListener()
								{
									public void notifyOfThreadComplete(final TweetAsyncFetcher thread) {
										TweetFull tweet = thread.mTweet;
										tweet.updateExtendedInfo(thread.result_json, thread.mInfo);
										publishProgress(tweet);
									}
								});
								// Execute the task
								executor.execute(task);
							}
						}
					}
				}
			}
		} catch (TwitterException e) {
			Log.d(TAG, "Error while updating twitter feed", e);
			// rate limit exceeded: a null progress array shows the "try later" toast
			if(e.getErrorCode() == 88)
			{
				publishProgress((TweetFull[]) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Polls once a second until the shared queue has no waiting tasks; fetches already running
		// on a thread are not counted, and cancellation ends the wait early.
		while(executor.getQueue().size() > 0){
			if(isCancelled()){
				break;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Returned whenever the network check passed, including after a caught exception or a
		// cancelled loop.
		return ExitCodes.SUCCESS;
	}
}
