/*
 * Stand-in for the factory of the INQ analytics library (see INQAnalytics): hands out the one
 * logging tracker. Only the members the app calls.
 */
package com.tellerix.android.analytics;

public class INQAnalyticsFactory {

	private static final INQAnalytics sDefault = new INQAnalytics();

	public static INQAnalytics getDefault() {
		return sDefault;
	}
}
