/*
 * Enriches already built tweets on a background thread. For each tweet with extended info, it
 * resolves short links and then fetches every ARTICLE entry with a TweetAsyncFetcher sized to the
 * screen. The screen size is read once in the constructor. Each fetch result updates the tweet and
 * is published as progress, and the same array is returned.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;

public class LoadTweetAsyncTask extends AsyncTask<TweetFull, TweetFull, TweetFull[]> {
	private Rect mScreenSize = new Rect();

	public LoadTweetAsyncTask(final Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mScreenSize.right = display.getWidth();
		mScreenSize.bottom = display.getHeight();
	}

	@Override
	protected TweetFull[] doInBackground(TweetFull... params) {
		for (TweetFull tweet_elem : params) {
			if (tweet_elem.hasExtendedInfo()) {
				tweet_elem.resolveTinyUrls();
				for (int i = 0; i < tweet_elem.mExtendedInfo.size(); i++) {
					TweetExtendedInfo tei = tweet_elem.mExtendedInfo.get(i);

					if (tei.mType == TweetExtendedInfo.infoType.ARTICLE) {
						String url = tei.mUrl;
						TweetAsyncFetcher task = new TweetAsyncFetcher(tweet_elem, url, tei, mScreenSize.width(), mScreenSize.height());

						task.setCompleteListener(new TweetAsyncFetcher.ThreadCompleteListener() {
							public void notifyOfThreadComplete(final TweetAsyncFetcher thread) {
								TweetFull tweet = thread.mTweet;
								tweet.updateExtendedInfo(thread.result_json, thread.mInfo);
								publishProgress(tweet);
							}
						});
						// run() is called directly rather than start(), so the fetch and its
						// callback, including publishProgress, finish on this thread before the
						// loop moves on.
						task.run();
						// If the update removed this entry, the next entry has shifted into index
						// i; for example, removing index 1 of three moves the old index 2 to 1, so
						// i-- keeps it from being skipped.
						if (!tweet_elem.mExtendedInfo.contains(tei)) {
							i--;
						}
					}
				}
			}
		}
		return params;
	}
}
