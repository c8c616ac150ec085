/*
 * onRefreshPeriodic runs on each AutoRefreshBroadcastReceiver alarm firing.
 */
package com.tellerix.android.twitterfeed.interfaces;

public interface OnPeriodicRefreshListener {
	void onRefreshPeriodic();
	void onPeriodicRefreshCompleted(int resultCode);
}
