/*
 * Receives the elapsed seconds from each RichRefreshBroadcastReceiver alarm firing.
 */
package com.tellerix.android.twitterfeed.interfaces;

public interface OnRichRefreshListener {
	public void OnRichRefresh(int elapsed);
}
