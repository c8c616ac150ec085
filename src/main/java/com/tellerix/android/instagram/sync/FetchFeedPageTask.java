/*
 * One queued task per feed page. execute opens the page URL and passes a buffered stream to a
 * response handler from the customizer, then adds its insert count to the stats. While parsing,
 * the handler calls handleNextPage with the next page's URL. That call enqueues a new task one
 * level deeper while the depth is below the customizer's limit. All tasks of a chain share the
 * context, queue and customizer.
 */
package com.tellerix.android.instagram.sync;

import android.content.Context;

import com.tellerix.android.instagram.rest.InstagramFeedResponseHandler;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncPerformerTask;
import com.tellerix.feedcommon.sync.SyncPerformerTaskQueue;
import com.tellerix.feedcommon.sync.SyncRecordStats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FetchFeedPageTask implements SyncPerformerTask,
		InstagramFeedResponseHandler.FeedPaginationHandler {
	/**
	 * Supplies a fresh response handler for each page and the maximum number of pages to fetch.
	 */
	public interface PageTaskCustomizer {
		InstagramFeedResponseHandler createResponseHandler(
				InstagramFeedResponseHandler.FeedPaginationHandler pageHandler);

		int getMaxPageDepth();
	}

	private final Context mContext;

	private final PageTaskCustomizer mPageTaskCustomizer;

	private final String mUrl;

	private final SyncPerformerTaskQueue mTaskQueue;

	private final int mDepth;

	public FetchFeedPageTask(Context context, SyncPerformerTaskQueue taskQueue, String url,
			PageTaskCustomizer pageTaskCustomizer) {
		// Tasks created from outside start at depth 1.
		this(context, taskQueue, url, pageTaskCustomizer, 1);
	}

	protected FetchFeedPageTask(Context context, SyncPerformerTaskQueue taskQueue, String url,
			PageTaskCustomizer pageTaskCustomizer, int depth) {
		mContext = context;
		mTaskQueue = taskQueue;
		mUrl = url;
		mPageTaskCustomizer = pageTaskCustomizer;
		mDepth = depth;
	}

	@Override
	public void execute(SyncRecordStats stats) throws SyncPerformerException, IOException,
			DBStoreException, ParseException, TokenExpiredException {
		InstagramFeedResponseHandler respHandler = mPageTaskCustomizer
				.createResponseHandler(this);

		// Only the raw stream is closed in finally; closing it releases the buffered wrapper's
		// source too.
		InputStream inputStream = AbstractInstagramSyncPerformer.openStream(mUrl);
		try {
			// The handler may call handleNextPage on this task during parsing, so the next page
			// can be queued before this page's inserts are counted.
			respHandler.handleResponse(mContext, new BufferedInputStream(inputStream));
		} catch (DBStoreException dbe) {
			throw dbe;
		} catch (IOException ioe) {
			throw ioe;
		} catch (TokenExpiredException te) {
			throw te;
		} catch (ParseException pe) {
			throw pe;
		} catch (Exception e) {
			throw new SyncPerformerException(e);
		} finally {
			inputStream.close();
		}

		stats.addInserts(respHandler.getInsertionsCount());
	}

	@Override
	public Object getTaskGroup() {
		// Each page forms its own group, keyed by its URL.
		return mUrl;
	}

	@Override
	public void handleNextPage(String url) {
		// Example with a limit of 3: depths 1 and 2 enqueue a follower, depth 3 does not, so at
		// most 3 pages are fetched.
		if (mDepth < mPageTaskCustomizer.getMaxPageDepth()) {
			mTaskQueue.enqueueTask(new FetchFeedPageTask(mContext, mTaskQueue, url,
					mPageTaskCustomizer, mDepth + 1));
		}
	}

	@Override
	public String toString() {
		return "FetchFeedPageTask [mUrl=" + mUrl + ", mDepth=" + mDepth + "]";
	}
}
