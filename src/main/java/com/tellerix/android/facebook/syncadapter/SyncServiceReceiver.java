/*
 * Turns three broadcast actions into SyncService calls: a news-feed period change, a stop, or a
 * start of periodic sync; other actions are ignored.
 */
package com.tellerix.android.facebook.syncadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * handles news feed sync period changes and start/stop requests for the periodic sync
 * 
 * 
 */

public class SyncServiceReceiver extends BroadcastReceiver {
	
	private static final boolean DEBUG = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		if ( "com.tellerix.android.provider.preferences.NF_SYNC_PERIOD_CHANGED".equals(
				intent.getAction())
				&& extras != null) {
			// Minutes become seconds, so 15 becomes 900; a missing key reads as 0 and passes a
			// period of 0.
			int minutesPeriod = extras.getInt("minutesPeriod");
			int secondsPeriod = minutesPeriod *60;
			SyncService.updatePeriodicSyncPeriod(context, SyncType.SYNC_NEWS_FEED, secondsPeriod);

		} else if("com.tellerix.android.facebook.syncadapter.STOP_NEWSFEED_SYNC".equals(
				intent.getAction())) {
			SyncService.stopPeriodicSync(context);
		} else if("com.tellerix.android.facebook.syncadapter.START_NEWSFEED_SYNC".equals(
				intent.getAction())) {
			SyncService.startPeriodicSync(context);
		}
	}

}
