/*
 * Stand-in for the INQ analytics tracker (com.tellerix.android.analytics), a library that no
 * registry serves. It sends nothing anywhere: each call is written to the log.
 * Only the members the app calls.
 */
package com.tellerix.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class INQAnalytics {

	private static final String TAG = "INQAnalytics";

	/**
	 * A tracking session for the activity; events would be sent every dispatchPeriod seconds.
	 */
	public void start(Activity activity, int dispatchPeriod) {
		Log.i(TAG, "start " + activity.getClass().getName() + " dispatchPeriod=" + dispatchPeriod);
	}

	/**
	 * A tracking session for the application context (the older news feed starts one so).
	 */
	public void start(Context context, int dispatchPeriod) {
		Log.i(TAG, "start " + context.getPackageName() + " dispatchPeriod=" + dispatchPeriod);
	}

	public void stop() {
		Log.i(TAG, "stop");
	}

	public void stop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getName());
	}

	public void track(String category, String action, String label) {
		Log.i(TAG, "track " + category + " / " + action + " / " + label);
	}
}
