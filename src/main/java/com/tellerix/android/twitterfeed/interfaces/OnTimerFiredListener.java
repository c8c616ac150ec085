/*
 * Called by FriendsRefreshBroadcastReceiver whenever its sync broadcast arrives.
 */
package com.tellerix.android.twitterfeed.interfaces;

public interface OnTimerFiredListener {
	void OnTimerFired();
}
