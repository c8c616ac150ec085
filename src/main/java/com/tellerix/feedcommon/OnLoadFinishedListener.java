/*
 * Callback fired when a feed load completes; FeedFragment uses it to notify its list header
 * controller.
 */
package com.tellerix.feedcommon;

public interface OnLoadFinishedListener {
	void onLoadFinished();
}
