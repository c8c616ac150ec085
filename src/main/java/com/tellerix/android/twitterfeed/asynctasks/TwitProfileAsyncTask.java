/*
 * Loads one user's timeline in the background and merges it, newest first, into a TimelineAdapter,
 * with the same flow as the hashtag task. The constructor reads a reference ID from the adapter,
 * and doInBackground picks one of three web API timeline calls from it. Each tweet is published to
 * onProgressUpdate as soon as it is built. Each ARTICLE link is resolved by a TweetAsyncFetcher on
 * a static three-thread pool, whose callback publishes the enriched tweet again so its row is
 * replaced. onPostExecute or onCancelled then reports the exit code and whether any tweet was
 * received.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.android.twitterfeed.asynctasks.ITaskResultListener.ExitCodes;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import twitter4j.ResponseList;

public class TwitProfileAsyncTask extends AsyncTask<Void, TweetFull, ITaskResultListener.ExitCodes> {
	@SuppressWarnings("unused")
	private static final String TAG = TwitProfileAsyncTask.class.getSimpleName();
	private final Context mContext;
	private ITaskResultListener mTaskResultListener;
	private String mTwitProfileName;
	private boolean mRefreshTop;
	private Long mReferenceID;
	private TimelineAdapter mProfileAdapter;
	/**
	 * Written on the background thread, read on the UI thread in onPostExecute or onCancelled.
	 */
	private boolean mNewTweets;
	private Point mScreenSize = new Point();
	private static final int DEFAULT_POOL_SIZE = 3;


	// TODO: put this in application levels?
	private static ThreadPoolExecutor executor =
			(ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);

	public TwitProfileAsyncTask(Context context, boolean refreshTop, ITaskResultListener taskResultListener, TimelineAdapter profileAdapter, String twitProfileName ) {
		super();
		mContext = context;
		mTwitProfileName = twitProfileName;
		mTaskResultListener = taskResultListener;
		mRefreshTop = refreshTop;
		// Refreshing the top uses the first, newest adapter item. With nothing listed the ID stays
		// null, and doInBackground falls back to fetching the whole user timeline.
		if ( mRefreshTop) {
			if ( profileAdapter != null && profileAdapter.getCount()> 0 ) {
				mReferenceID = profileAdapter.getItem(0).mTweetID;
			}
			else {
				mReferenceID = null;
			}
		}
		else {
			// With no adapter or an empty one, 0 is sent as the reference ID for the older-than query.
			mReferenceID = profileAdapter == null || profileAdapter.getCount() == 0 ? 0 : profileAdapter.getItem(profileAdapter.getCount()-1).mTweetID;
		}
		// The screen size is captured here, while a Context is at hand, and is passed to every
		// article fetcher started by this task.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		//Todo: getWidth is deprecated
		Display display = wm.getDefaultDisplay();
		mScreenSize.x = display.getWidth();
		mScreenSize.y = display.getHeight();

		mProfileAdapter = profileAdapter;
	}



	@Override
	protected void onCancelled( ExitCodes result) {
		// Always reports CANCELLED, whatever result AsyncTask passes in, along with whether any
		// tweets were already published.
		if (mTaskResultListener != null) {
			mTaskResultListener.onComplete(ITaskResultListener.ExitCodes.CANCELLED, mNewTweets);
		}
		super.onCancelled(result);
	}

	@Override
	protected void onPreExecute() {
		mNewTweets = false;
	}

	@Override
	protected void onProgressUpdate(TweetFull... values) {
		// Becomes false only when an incoming tweet's ID is already listed, which skips
		// notifyDataSetChanged for that update.
		boolean need_refresh = true;
		if ( mProfileAdapter != null ) {
			for (TweetFull item : values) {
                // A match means a fetcher callback or repeated query delivered a known tweet, and
                // it is overwritten at the same position.
                int pos = mProfileAdapter.indexOf(item);
                if (pos == -1) {
                    boolean added = false;
                    if (mProfileAdapter.getCount() > 0) {
                        // Keeps descending ID order. For example, with IDs 90, 70 and 50, tweet 60
                        // fails 90 and 70, then stops at i=2 before 50, giving 90, 70, 60, 50.
                        // Tweet 95 is inserted at index 0.
                        for (int i = 0; i < mProfileAdapter.getCount(); i++) {
                            TweetFull inlist = mProfileAdapter.getItem(i);
                            if (inlist.mTweetID == item.mTweetID) {
                                need_refresh = false;
                                added = true;
                                break;
                            } else if (inlist.mTweetID < item.mTweetID) {
                                mProfileAdapter.addItem(i, item);
                                added = true;
                                break;
                            }
                        }
                    }
                    // Tweet 40 in that example matches no smaller ID and lands at the end, as does
                    // any tweet added to an empty list.
                    if (!added) {
                        mProfileAdapter.addItem(item);
                    }
                } else {
                    mProfileAdapter.setItem(pos, item);
                }
            }
			if (need_refresh)
				mProfileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reached only when the task was not cancelled. AsyncTask routes cancelled tasks to
	 * onCancelled.
	 */
	@Override
	protected void onPostExecute(ExitCodes exitCode) {
		if ( !mNewTweets) {
			Log.d(TAG, "No tweets found");
		}
		if (mTaskResultListener != null) {
			mTaskResultListener.onComplete(exitCode, mNewTweets);
		}
	}

	@Override
	protected ExitCodes doInBackground(Void... params) {
		ExitCodes ret_code;

		if ( !HTTPHelper.isNetworkAvailable(mContext)) {
			ret_code = ExitCodes.FAILED_NO_CONNECTIVITY;
			Log.d(TAG,"No Network");
		}
		else {
			try {
				ResponseList<twitter4j.Status> hometimeline;
				// Either the newer-than query with the first item's ID, or the full timeline when
				// the list was empty.
				if ( mRefreshTop ) {
					if ( mReferenceID != null)
						hometimeline = TwitterContext.getWebApi().getUserTimelineNewerThen(mTwitProfileName,mReferenceID,1,40);
					else
						hometimeline = TwitterContext.getWebApi().getUserTimeline(mTwitProfileName);
				}
				else {
					// Paging down always passes a non-null ID, which is 0 when the adapter was
					// empty.
					hometimeline = TwitterContext.getWebApi().getUserTimelineOlderThen(mTwitProfileName,mReferenceID,1,41);
				}

				// Nothing is published when cancel() arrived during the network call.
				if ( isCancelled() ) {
					ret_code = ExitCodes.CANCELLED;
					Log.d(TAG, "Cancelled");
					return ret_code;
				}

				if ( hometimeline != null ) {
					for ( twitter4j.Status tweet : hometimeline)  {
						// Each tweet is published on its own, so rows appear while the rest of the
						// list is still being wrapped.
						if (tweet != null && isCancelled() == false ) {
							mNewTweets = true;
							TweetFull tweet_elem = new TweetFull(tweet);
							TweetFull[] progress = new TweetFull[1];
							progress[0] = tweet_elem;
							publishProgress(progress);
							if ( tweet_elem.hasExtendedInfo() ) {
								// This runs before the ARTICLE entries are scanned, so each
								// fetcher gets the URL as it stands after resolveTinyUrls.
								tweet_elem.resolveTinyUrls();
								for ( int info_index=0; info_index < tweet_elem.mExtendedInfo.size(); info_index++) {
									TweetExtendedInfo tei = tweet_elem.mExtendedInfo.get(info_index);
									if ( tei.mType == TweetExtendedInfo.infoType.ARTICLE ) {
										String url = tei.mUrl;
										final TweetAsyncFetcher task = new TweetAsyncFetcher(tweet_elem,url,tei,mScreenSize.x,mScreenSize.y);
										// Called on a pool thread. publishProgress posts to the UI
										// thread, so the adapter is only touched there.
										TweetAsyncFetcher.ThreadCompleteListener tListener = new TweetAsyncFetcher.ThreadCompleteListener() {
											@Override
											public void notifyOfThreadComplete(final TweetAsyncFetcher thread) {
												TweetFull tweet = thread.mTweet;
												tweet.updateExtendedInfo(thread.result_json,thread.mInfo);
												TweetFull[] progress = new TweetFull[1];
												progress[0] = tweet;
												publishProgress(progress);
											}
										};
										task.setCompleteListener(tListener);
										// Fire-and-forget: the task's exit code does not wait for
										// or reflect these fetches.
										executor.execute(task);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// Every exception maps to the connectivity failure code, even if the network was
				// fine.
				return ExitCodes.FAILED_NO_CONNECTIVITY;
			}
			ret_code = ExitCodes.SUCCESS;
		}
		return ret_code;
	}
}
