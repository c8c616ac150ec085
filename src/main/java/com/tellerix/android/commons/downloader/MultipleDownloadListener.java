/*
 * Collects the broadcast result extras for a fixed set of URLs and lets a caller block until each
 * has answered or a timeout passes. The constructor seeds an ordered map with a null slot per URL
 * and a latch sized to it, onReceive fills slots and counts down, and getExtras returns them in
 * request order.
 */
package com.tellerix.android.commons.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Allow to listen to multiple downloads and get their statuses
 * 
 */
class MultipleDownloadListener extends BroadcastReceiver {

	private final Map<String, Bundle> mRequestsAndResults = new LinkedHashMap<String, Bundle>();
	private final Downloader mDownloader;
	private final CountDownLatch mCounter;

	public MultipleDownloadListener(Downloader downloader, String[] requestedUrls) {
		if (requestedUrls == null) {
			throw new NullPointerException("RequestedUrls can't be null");
		}
		for (String url : requestedUrls) {
			mRequestsAndResults.put(url, null);
		}
		this.mDownloader = downloader;
		// Counts distinct URLs, since the map folds duplicates: {"a","b","a"} needs two results.
		mCounter = new CountDownLatch(mRequestsAndResults.size());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String requestUrl = mDownloader.getRequestUrl(intent);
		// A failure that will be retried is not the URL's answer yet.
		if (mRequestsAndResults.containsKey(requestUrl) && !mDownloader.isRetryScheduled(intent)) {
			mRequestsAndResults.put(requestUrl, intent.getExtras());
			mCounter.countDown();
		}
	}

	public void waitForAction(long maxWaitTimeMs) throws InterruptedException {
		// Returns at the timeout even if some URLs never answered; their slots in getExtras stay
		// null.
		mCounter.await(maxWaitTimeMs, TimeUnit.MILLISECONDS);
	}

	public Bundle[] getExtras() {
		return mRequestsAndResults.values().toArray(new Bundle[mRequestsAndResults.size()]);
	}
}
