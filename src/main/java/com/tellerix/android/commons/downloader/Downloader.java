package com.tellerix.android.commons.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Simplifies downloading data via {@link DownloaderService}. It's based on two
 * asynchronous actions. One for starting downloading, and other for informing
 * about finished downloading. You have to register some kind of receiver (e.g.
 * {@link android.content.BroadcastReceiver}) with an
 * {@link android.content.IntentFilter} which uses actions you provided in
 * constructor or action names automatically generated in constructor. You may
 * use {@link #createIntentFilter()} method to generate simple intent filter
 * for your downloads. There are {@link #startBlockingDownload} methods for
 * blocking download implementation which are simpler to use.
 */
public class Downloader {
	private final static String TAG = "Downloader";
	private String mAuthority;
	private String mActionDownload;
	private String mActionDownloadComplete;
	private String mActionDownloadFailed;
	// It's impossible to guarantee pictures aren't outdated always.
	// For example, there is a request of picture, and just after it user
	// uploaded new picture to server.
	// Than client still has old picture.
	// You can turn
	// this option to false to prevent sending double requests,
	// first of which has HEAD type.
	private boolean mUpdateOutdated = true;

	/**
	 * Action names are generated from authority by appending
	 * ".ACTION_DOWNLOAD", ".ACTION_DOWNLOAD_COMPLETE" and
	 * ".ACTION_DOWNLOAD_FAILED".
	 */
	public Downloader(String authority) {
		// For example, authority "a.b" yields the actions "a.b.ACTION_DOWNLOAD",
		// "a.b.ACTION_DOWNLOAD_COMPLETE" and "a.b.ACTION_DOWNLOAD_FAILED".
		this(authority, authority + ".ACTION_DOWNLOAD", authority + ".ACTION_DOWNLOAD_COMPLETE", authority
				+ ".ACTION_DOWNLOAD_FAILED");
	}

	/**
	 * @param authority
	 *            is authority used by {@link CacheStrategy} to build the
	 *            resulting cache Uri.
	 * @param actionDownload
	 *            is action to which {@link DownloaderService} will listen for
	 *            requests
	 * @param actionDownloadComplete
	 *            is action to which {@link DownloaderService} will send info
	 *            about successfully finished downloads
	 * @param actionDownloadFailed
	 *            is action to which {@link DownloaderService} will send info
	 *            about failed downloads
	 */
	public Downloader(String authority, String actionDownload, String actionDownloadComplete, String actionDownloadFailed) {
		super();
		mAuthority = authority;
		mActionDownload = actionDownload;
		mActionDownloadFailed = actionDownloadFailed;
		mActionDownloadComplete = actionDownloadComplete;
	}

	/**
	 * @param url
	 *            is url to be downloaded.
	 * @param cacheOnly
	 *            is passed to {@link DownloaderService} as the retrieve cache
	 *            only option.
	 */
	public void startAsyncFetch(Context context, String url, boolean cacheOnly, long... retriesPattern) {
		Bundle extra = new Bundle();
		// Only the cache-only flag goes in here. The authority, response actions and update flag
		// are added by startAsyncDownloadWithExtra.
		extra.putBoolean(DownloaderService.EXTRA_OPTION_RETRIEVE_CACHEONLY, cacheOnly);
		startAsyncDownloadWithExtra(context, url, extra, retriesPattern);
	}

	/**
	 * @param url
	 *            is url to be downloaded.
	 */
	public void startAsyncDownload(Context context, String url, long... retriesPattern) {
		startAsyncFetch(context, url, false, retriesPattern);
	}

	/**
	 * @param url
	 *            is url to be downloaded.
	 */
	public void startAsyncDownloadWithExtra(Context context, String url, Bundle bundle, long... retriesPattern) {
		if (url == null) {
			throw new NullPointerException("url shouldn't be null");
		}
		Intent i = new Intent(mActionDownload);
		Uri dataUri = Uri.parse(url);
		i.setData(dataUri);
		// Caller extras are put first, so the authority, response actions and update flag written
		// after them replace any same-named keys in the bundle.
		if (bundle != null) {
			i.putExtras(bundle);
		}
		i.putExtra(DownloaderService.EXTRA_ACTION_AUTHORITY, mAuthority);
		i.putExtra(DownloaderService.EXTRA_ACTION_DOWNLOAD_COMPLETE, mActionDownloadComplete);
		i.putExtra(DownloaderService.EXTRA_ACTION_DOWNLOAD_FAILED, mActionDownloadFailed);
		i.putExtra(DownloaderService.EXTRA_OPTION_UPDATE_OUTDATED, mUpdateOutdated);
		// A varargs call with no retry values passes an empty array, not null, so this extra is
		// still put in that case.
		if (retriesPattern != null) {
			i.putExtra("MultithreadingService.retriesPattern", retriesPattern);
		}
		// startService returns null when no service matches the action. A failure broadcast with
		// the URL as data is then sent, so listeners get an answer instead of waiting out their
		// timeout.
		if (context.startService(i) == null) {
			context.sendBroadcast(new Intent(mActionDownloadFailed, dataUri));
			Log.w(TAG, "Failed to start downloader service with " + i);
		}
	}

	/**
	 * @return intent filter with all protocols which supported by synchronous
	 *         download
	 */
	public IntentFilter createIntentFilter() {
		// Both actions must be listed and the data must use one of these schemes. Success carries
		// the cache URI as data and failure carries the requested URL, so other schemes never
		// reach a receiver using this filter.
		IntentFilter filter = new IntentFilter();
		filter.addAction(mActionDownloadComplete);
		filter.addAction(mActionDownloadFailed);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		filter.addDataScheme("content");
		return filter;
	}

	/**
	 * @param url
	 *            is url to be downloaded.
	 * @param timeoutMs
	 *            is maximum time to wait for message
	 * @return usually content provider Uri to cache.
	 */
	public Uri startBlockingDownload(Context context, String url, long timeoutMs) {
		// The receiver is registered before the download starts, so a quick response such as a
		// cache hit cannot arrive unheard.
		final DownloadListener receiver = new DownloadListener(this, url);
		context.registerReceiver(receiver, createIntentFilter());
		try {
			startAsyncDownload(context, url);
			receiver.waitForAction(timeoutMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered. It is only logged, so a result is still returned.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException iae) {
				Log.w(TAG, "Cannot unregister receiver", iae);
			}
		}
		return receiver.getCacheUri();
	}

	/**
	 * @param urls
	 *            is array of urls to be waited for
	 * @param timeoutMs
	 *            is maximum time to wait for message
	 * @return array of content provider Uri to caches.
	 */
	public Uri[] startBlockingDownload(Context context, long timeoutMs, String[] urls, long... retriesPattern) {
		// A null array returns null. An empty array returns an empty array without registering
		// anything.
		if (urls != null) {
			IntentFilter filter = createIntentFilter();
			Uri[] results = new Uri[urls.length];
			DownloadListener[] receivers = new DownloadListener[urls.length];
			for (int i = 0; i < results.length; i++) {
				String url = urls[i];
				DownloadListener receiver = new DownloadListener(this, url);
				receivers[i] = receiver;
				// All receivers are registered and all downloads started before any waiting, so
				// the downloads run at the same time.
				context.registerReceiver(receiver, filter);
				try {
					startAsyncDownload(context, url, retriesPattern);
				} catch (RuntimeException e) {
					// a start that throws: every receiver registered so far goes before rethrowing
					for (int j = 0; j <= i; j++) {
						context.unregisterReceiver(receivers[j]);
					}
					throw e;
				}
			}
			// timeoutMs is one budget for all URLs, not a per-URL limit. For example, with 10000
			// ms, if the first wait takes 7000 ms the second may wait at most 3000 ms. Once the
			// budget reaches zero the remaining listeners are not waited on.
			for (int i = 0; i < results.length; i++) {
				if (timeoutMs <= 0) {
					break;
				}
				long startTime = System.currentTimeMillis();
				try {
					receivers[i].waitForAction(timeoutMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				timeoutMs -= System.currentTimeMillis() - startTime;
			}
			// Every receiver is unregistered and read, even after a timeout or interrupt.
			for (int i = 0; i < results.length; i++) {
				try {
					context.unregisterReceiver(receivers[i]);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Cannot unregister receiver", e);
				}
				results[i] = receivers[i].getCacheUri();
			}
			return results;
		}
		return null;
	}

	/**
	 * @param urls
	 *            is array of urls to be waited for
	 * @param timeoutMs
	 *            is maximum time to wait for message
	 * @return array of extras from intents after performing operations
	 */
	public Bundle[] startBlockingDownloadForExtras(Context context, long timeoutMs, String[] urls,
			long... retriesPattern) {
		if (urls == null) {
			return null;
		}
		IntentFilter filter = createIntentFilter();
		// One receiver is registered for all URLs, so only one unregister is needed.
		MultipleDownloadListener receiver = new MultipleDownloadListener(this, urls);
		context.registerReceiver(receiver, filter);
		try {
			for (int i = 0; i < urls.length; i++) {
				String url = urls[i];
				startAsyncDownload(context, url, retriesPattern);
			}
			receiver.waitForAction(timeoutMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Cannot unregister receiver", e);
			}
		}
		return receiver.getExtras();
	}

	/**
	 * @return requested url of an intent sent by {@link DownloaderService}
	 */
	public String getRequestUrl(Intent i) {
		if (mActionDownloadComplete.equals(i.getAction())) {
			// Success intents hold the cache URI as data, so the requested URL travels in this
			// extra.
			return i.getStringExtra("request_url");
		} else if (mActionDownloadFailed.equals(i.getAction())) {
			// failure intents carry the requested url as data uri
			return i.getDataString();
		}
		// Any other action throws. Pass only intents matched by createIntentFilter.
		throw new IllegalArgumentException("Wrong intent: " + i + " should be from Downloader");
	}

	/**
	 * @return data uri from intent received on the download complete action.
	 *         Returns <code>null</code> for any other action.
	 */
	public Uri getCacheUri(Intent i) {
		if (mActionDownloadComplete.equals(i.getAction())) {
			return i.getData();
		}
		return null;
	}

	/**
	 * It's impossible to guarantee pictures aren't outdated always. You can
	 * turn this flag to <code>false</code> to prevent sending double requests,
	 * first of which has HEAD type. Default value is <code>true</code>
	 */
	public void setUpdateOutdatedFlag(boolean updateOutdated) {
		mUpdateOutdated = updateOutdated;
	}

	/**
	 * Allows to check if there is retry scheduled for the download.
	 * 
	 * @param intent
	 *            failure intent which is being broadcast
	 * @return true if there is retry for this download is scheduled. false
	 *         otherwise.
	 */
	public boolean isRetryScheduled(Intent intent) {
		// Defaults to false when the extra is absent, as on the failure broadcast sent when the
		// service could not be started.
		return intent.getBooleanExtra(DownloaderService.RESPONSE_RETRY_SCHEDULED, false);
	}
}
