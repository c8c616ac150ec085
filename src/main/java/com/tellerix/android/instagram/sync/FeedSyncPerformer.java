/*
 * Syncs the current user's feed around a per-run update counter. onBeforeSync runs the base user
 * fetch, then increments the counter and persists it on the account. onMultithreadedSync enqueues
 * the first page task, and the handler for every page is built with that counter. Each page
 * enqueues the next with no depth limit. onAfterSync passes the counter to MediaDAO.cleanupFeed
 * and counts the rows it returns as deletes. cropImageBorders downloads scaled images for media
 * rows lacking sizes and writes back their width and height.
 */
package com.tellerix.android.instagram.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ImageCropDecorator;
import com.tellerix.android.instagram.R;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.rest.InstagramFeedResponseHandler;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncPerformerTaskQueue;
import com.tellerix.feedcommon.sync.SyncRecordStats;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sync worker, responsible for syncing the news feed of the current user.
 */
public class FeedSyncPerformer extends AbstractInstagramSyncPerformer {
	private static final String TAG = FeedSyncPerformer.class.getSimpleName();

	private static final String FETCH_FEED_URL = com.tellerix.android.instagram.InstagramSettings.API_URL + "/users/self/feed";
	
	/**
	 * Volatile because createResponseHandler reads it inside page tasks' execute, which can run on
	 * threads other than the one that set it in onBeforeSync.
	 */
	private volatile long mUpdateCounter;

	public FeedSyncPerformer(Context context, Account account) {
		super(context, account);
	}

	@Override
	protected void onMultithreadedSync(SyncPerformerTaskQueue queue) throws SyncPerformerException {
		FetchFeedPageTask.PageTaskCustomizer taskCustomizer = new FetchFeedPageTask.PageTaskCustomizer() {
			@Override
			public InstagramFeedResponseHandler createResponseHandler(
					InstagramFeedResponseHandler.FeedPaginationHandler pageHandler) {
				return new InstagramFeedResponseHandler(pageHandler, mUpdateCounter);
			}

			@Override
			public int getMaxPageDepth() {
				// With Integer.MAX_VALUE, handleNextPage's depth check passes at any reachable
				// depth, so paging continues while responses offer a next page.
				return Integer.MAX_VALUE;
			}
		};

		String url = addAccessToken(FETCH_FEED_URL);

		FetchFeedPageTask task = new FetchFeedPageTask(getContext(), queue, url, taskCustomizer);
		queue.enqueueTask(task);
	}
	
	@Override
	protected void onBeforeSync(SyncRecordStats stats) throws SyncPerformerException,
			IOException, DBStoreException, ParseException, TokenExpiredException {
		super.onBeforeSync(stats);

		Long lastUpdate = mAccount.getLastUpdateCounter(getContext());
		// Example: a stored 41 gives 42; no stored value gives 0. It is persisted before any page
		// is fetched, so the next run moves on to 43 even if this run fails.
		mUpdateCounter = lastUpdate != null ? lastUpdate + 1 : 0;
		mAccount.setLastUpdateCounter(getContext(), mUpdateCounter);
	}
	
	@Override
	protected void onAfterSync(SyncRecordStats stats) throws SyncPerformerException {
		// Runs after the queued page tasks and uses the same counter they were given.
		int affectedCount = MediaDAO.cleanupFeed(getContext(), mUpdateCounter);
		stats.addDeletes(affectedCount);
	}

	private void cropImageBorders(Context ctx) {
		// worker for image bounds calculation
		Downloader downloader = new Downloader(ctx.getString(R.string.image_downloader_authority));

		// query media items without picture sizes, but cropped url
		Cursor c = MediaDAO.selectImagesWithoutSizes(ctx.getContentResolver());
		if (c == null) {
			return;
		}

		long[] ids;
		String[] urls;

		// must close the cursor
		try {
			// An empty cursor returns early; the finally block still closes it.
			if (!c.moveToFirst()) {
				return;
			}

			// Both arrays are sized by row count so index i pairs an id with its URL and later
			// with results[i].
			ids = new long[c.getCount()];
			urls = new String[c.getCount()];

			InstagramMedia m = new InstagramMedia();
			int i = 0;

			do {
				MediaDAO.readCursor(c, m);
				// decorate urls to request scaled down image
				urls[i] = ImageCropDecorator.decorateUrl(m.imageStandard);
				ids[i++] = m.id;
			} while (c.moveToNext());
		} finally {
			c.close();
		}

		// The first numeric argument grows with the batch at 15000 per URL, e.g. 4 URLs give
		// 60000.
		Bundle[] results = downloader.startBlockingDownloadForExtras(ctx, urls.length * 15000,
				urls, 1000L, 2500L);

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		for (int i = 0; i < results.length; i++) {
			Bundle result = results[i];
			// A null result leaves that item without sizes, so a later query selects it again.
			if (result == null) {
				continue;
			}

			// parse actual size of the received image
			ContentProviderOperation op = MediaDAO.mkUpdateImageBounds(ids[i],
					ImageCropDecorator.getImageWidthFromResponse(result),
					ImageCropDecorator.getImageHeightFromResponse(result));

			operations.add(op);
		}

		try {
			// A failed batch is only logged and does not fail the caller.
			ctx.getContentResolver().applyBatch("com.tellerix.android.instagram.provider", operations);
		} catch (Exception e) {
			// gracefully ignore any potential failure
			Log.w(TAG, "failed to update image bounds with cropped borders", e);
		}
	}
}
