/*
 * Shared string constants: a context prefix, a broadcast action with the name of its extra, and a
 * preferences file name with the keys stored under it.
 */
package com.tellerix.android.commons;

public class PreferenceDefs {
	
	public static final String PREFS_CONTEXT_NAME = "com.tellerix.android.provider";
	/**
	 * Built by appending a suffix to PREFS_CONTEXT_NAME, so changing that prefix also changes this
	 * action string.
	 */
	public static final String BROADCAST_NEEWSFEED_SYNCPERIOD_CHANGED = PREFS_CONTEXT_NAME + ".preferences.NF_SYNC_PERIOD_CHANGED";
	public static final String BROADCAST_NEEWSFEED_SYNCPERIOD_CHANGED_BUNDLE = "minutesPeriod";

	public static final String PREFS_NEEWSFEED_PREF_FILENAME = "INQNewsfeed";
	public static final String PREFS_NEEWSFEED_SYNCPERIOD_MINUTES = "NFRefreshMinute";
	public static final String PREFS_NEEWSFEED_OLD_BATCH_SIZE = "NFFetchOldBatchSize";
	public static final String PREFS_NEEWSFEED_UPDATE_BATCH_SIZE = "NFUpdateBatchSize";
	public static final String PREFS_NEEWSFEED_INITIAL_FETCH_BATCH_SIZE = "NFInitialFetchBatchSize";
	public static final String PREFS_NEEWSFEED_INITIAL_TOTAL_FETCH_SIZE = "NFInitialTotalFetchSize";

}
