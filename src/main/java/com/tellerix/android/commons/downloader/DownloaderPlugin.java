package com.tellerix.android.commons.downloader;

import android.content.Context;
import android.os.Bundle;

/**
 * This interface defines mandatory methods which plugin should implements.
 * intial and setup for the plugin will be done through setup method.
 */
public interface DownloaderPlugin {
	/**
	 * @param context
	 *            is context of downloader service
	 */
	void setContext(Context context);

	/**
	 * 
	 * @param paramBundle
	 *            is configuration bundle from metadata
	 */
	void setup(Bundle paramBundle);
}
