package com.tellerix.android.commons.downloader;

import android.os.Bundle;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

/**
 * Builds the requests DownloaderService sends for a URL (e.g. through a resizing proxy or
 * with a URL prefix stripped). Named by the service's connectionManager meta-data.
 */
public interface ConnectionManager extends DownloaderPlugin {

	HttpGet getHttpGetCommand(String url);

	HttpHead getHttpHeadCommand(String url);

	/**
	 * @return true if the service may bypass this manager for a while after a failed request
	 */
	boolean allowToDisableOnError();

	// Hooks only some managers use; the rest need not implement them.
	default void onNewSessionStart(Bundle sharedSessionContext) {
	}

	default void onConnectionManagerEnabled(boolean enabled) {
	}
}
