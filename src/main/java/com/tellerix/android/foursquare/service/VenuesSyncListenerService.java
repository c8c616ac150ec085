/*
 * Relays broadcasts to VenuesSyncService. A start action starts the service, a stop action stops
 * it, and a location update is forwarded to it with all of its data.
 */
package com.tellerix.android.foursquare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VenuesSyncListenerService extends BroadcastReceiver {

	private static final boolean DEBUG = true;
	private static final String TAG = VenuesSyncListenerService.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive: intent = " + intent + ", action = " + intent.getAction());

		// A broadcast without an action is treated as a start request.
		String action = (intent.getAction() == null) ? "com.tellerix.android.foursquare.service.START_SYNC" : intent.getAction();

		if (action.equals("com.tellerix.android.foursquare.service.START_SYNC")) {
			Log.d(TAG, "onReceive: Initiating Sync Service");
			Intent serviceIntent = new Intent("com.tellerix.android.foursquare.service.START_SYNC", null, context, VenuesSyncService.class);
			context.startService(serviceIntent);
		}
		else if (action.equals("com.tellerix.android.foursquare.service.STOP_SYNC")) {
			Log.d(TAG, "onReceive: Terminating Sync Service");
			Intent serviceIntent = new Intent("com.tellerix.android.foursquare.service.STOP_SYNC", null, context, VenuesSyncService.class);
			// stopService stops the service whatever the intent's action, and the service's
			// onDestroy then cancels its alarm.
			context.stopService(serviceIntent);
		}
		else if (action.equals("com.tellerix.android.location.LOCATION_UPDATE")) {
			Log.d(TAG, "onReceive: Location update received");
			// Copying the received intent keeps its action and extras, including the location fix,
			// and setClass retargets the copy at the service.
			Intent serviceIntent = new Intent(intent);
			serviceIntent.setClass(context, VenuesSyncService.class);
			context.startService(serviceIntent);
		}
	}
}
