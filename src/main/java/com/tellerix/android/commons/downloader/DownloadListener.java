package com.tellerix.android.commons.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

class DownloadListener extends BroadcastReceiver {
	private final AtomicBoolean resultStatus = new AtomicBoolean(false);
	private volatile Uri cacheUri;
	private final String requestedUrl;
	private final Downloader downloader;
	private Bundle extras;

	public DownloadListener(Downloader downloader, String requestedUrl) {
		if (requestedUrl == null) {
			throw new NullPointerException("RequestedUrl can't be null");
		}
		this.requestedUrl = requestedUrl;
		this.downloader = downloader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String url = downloader.getRequestUrl(intent);
		// Broadcasts for any other URL are ignored, and so is a failure that will be retried.
		// requestedUrl is never null, so equals is safe here.
		if (requestedUrl.equals(url) && !downloader.isRetryScheduled(intent)) {
			// Fields are written before the flag is set, so a waiter that sees the flag also sees
			// them.
			cacheUri = downloader.getCacheUri(intent);
			extras = intent.getExtras();
			synchronized (resultStatus) {
				resultStatus.set(true);
				resultStatus.notifyAll();
			}
		}
	}

	public void waitForAction(long wait) throws InterruptedException {
		// Returns once a matching broadcast has arrived or after wait ms, whichever comes first.
		// On timeout getCacheUri stays null. wait(0) waits with no limit.
		if (!resultStatus.get()) {
			synchronized (resultStatus) {
				if (!resultStatus.get()) {
					resultStatus.wait(wait);
				}
			}
		}
	}

	/**
	 * Returns cache uri of the received download result.
	 */
	public Uri getCacheUri() {
		return cacheUri;
	}

	public Bundle getExtras() {
		return extras;
	}
}
