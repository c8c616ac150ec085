package com.tellerix.android.commons.downloader;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a downloader service keeps what it fetched: a key per request Uri, the content Uri
 * the cache provider serves it under, and a write that only becomes visible on commit.
 */
public interface CacheStrategy extends DownloaderPlugin {

	/**
	 * Drops what is outdated; called on the service's deinitialization thread.
	 */
	void cleanup();

	boolean exists(Object key);

	Object getKeyByUri(Uri uri);

	Uri getCacheUri(Object key, String authority);

	long getLastSyncTime(Object key);

	void setLastSyncTime(Object key, long timestamp);

	OutputStream openOutputStream(Object key) throws IOException;

	void commitOutputStream(Object key);
}
