/*
 * Refreshes nearby venue data on a schedule driven by location fixes. START_SYNC arms a repeating
 * alarm that sends ACTION_TIMED_LOCATION_FIX back to this service. That action registers for a
 * location update, and the resulting LOCATION_UPDATE is checked by isRefreshPermitted before
 * doSync runs the refresh on a background thread. mLastLocation is written by that background
 * thread and read on the main thread, so both accesses synchronize on the service instance.
 * STOP_SYNC or destruction cancels the alarm and deregisters from location updates.
 */
package com.tellerix.android.foursquare.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.tellerix.android.facebook.R;
import com.tellerix.android.foursquare.lib.FourSquareLib;
import com.tellerix.android.foursquare.util.UriUtils;
import com.tellerix.android.util.LocationUtils;

/**
 * Event-driven service which implements syncing of location-based venues on a periodic basis.
 */
public class VenuesSyncService extends Service {

	private static final boolean DEBUG = true;
	private static final String TAG = VenuesSyncService.class.getSimpleName();
	/**
	 * Built from the package name, so it resolves to
	 * com.tellerix.android.foursquare.service.actions.TIMED_LOCATION_FIX.
	 */
	private static final String ACTION_TIMED_LOCATION_FIX = VenuesSyncService.class.getPackage().getName() + ".actions.TIMED_LOCATION_FIX";
	/**
	 * Subtracted from the refresh period so that a fix arriving slightly early still counts as
	 * due.
	 */
	private static final int DRIFT_ALLOWANCE_SECONDS = 30;

	private PendingIntent mAlarmPendingIntent = null;
	private android.location.Location mLastLocation = null;
	/**
	 * Alarm interval in milliseconds.
	 */
	private int mLocationFixPeriod = 0;
	/**
	 * Kept in seconds because it is compared against whole seconds between fixes.
	 */
	private int mVenuesRefreshPeriod = 0;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate:");
		// Both periods are loaded here, before any onStartCommand can use them to arm the alarm.
		getLocationFixPeriod(this);
		getVenuesRefreshPeriod(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy:");
		stopSync();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which is treated as START_SYNC so the alarm is
		// re-armed.
		String action = (intent == null) ? "com.tellerix.android.foursquare.service.START_SYNC" : intent.getAction();
		Log.d(TAG, "onStartCommand: intent = " + action);

		if (action.equals("com.tellerix.android.foursquare.service.START_SYNC"))
			startSync();
		else if (action.equals("com.tellerix.android.foursquare.service.STOP_SYNC"))
			stopSync();
		else if (action.equals(ACTION_TIMED_LOCATION_FIX))
			LocationUtils.getInstance(VenuesSyncService.this).onRegisterForLocationUpdate("com.tellerix.android.location.LOCATION_UPDATE", 0, 0);
		else if (action.equals("com.tellerix.android.location.LOCATION_UPDATE")) {
			if (LocationUtils.isLocationFixAvailable(intent)) {
				// Deregistering after the first usable fix limits each alarm to a single refresh
				// decision.
				LocationUtils.getInstance(VenuesSyncService.this).onDeregisterFromLocationUpdate();
				Location currentLocation = (Location) intent.getExtras().get("location");

				if (isRefreshPermitted(currentLocation)) {
					Log.d(TAG, "doSync: Conditions for venues sync / refresh operation satisfied, initiating refresh");
					doSync();
				}
				else
					Log.d(TAG, "doSync: Conditions for venues sync / refresh operation not satisfied, no more processing");
			}
			else
				if (LocationProvider.AVAILABLE != LocationUtils.getLocationProviderStatus(intent))
					Log.d(TAG, "doSync: No provider status obtained (or provider disabled) in location intent, no more processing");
				else
					Log.d(TAG, "doSync: Location provider was " + ((LocationUtils.isLocationProviderEnabled(intent)) ? "enabled" : "disabled") + " in location intent, no more processing");
		}

		// START_STICKY makes the system recreate the service after it is killed, leading to the
		// null-intent case above.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startSync() {
		Log.d(TAG, "startSync:");
		// Clearing the cached location makes the first fix after a start always refresh.
		mLastLocation = null;

		// The pending intent is created once and reused, so repeated starts replace the same alarm
		// instead of adding more.
		if (null == mAlarmPendingIntent) {
			Intent timedLocationFix = new Intent(ACTION_TIMED_LOCATION_FIX, null, this, VenuesSyncService.class);
			mAlarmPendingIntent = PendingIntent.getService(this, 0, timedLocationFix, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first fix is one period from now. For example, a resource value of 300 gives alarms
		// every 300000 ms of elapsed realtime.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+mLocationFixPeriod, mLocationFixPeriod, mAlarmPendingIntent);
	}

	private void stopSync() {
		Log.d(TAG, "stopSync:");
		if (mAlarmPendingIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmPendingIntent);
		}

		// Deregistering also ends a location request that is still waiting for a fix.
		LocationUtils.getInstance(this).onDeregisterFromLocationUpdate();
	}

	private void doSync() {
		//perform background task to do the sync
		new AsyncTask<Context, Void, Void>() {
			@Override
			protected Void doInBackground(Context... param) {
				// The AsyncTask receives the service itself as its single parameter.
				if ((param.length >= 1) && (param[0] != null)) {
					Context ctx = param[0];
					try {
						FourSquareLib fsLib = FourSquareLib.getFourSquareLib(ctx);			
						// Old here-now data is deleted before the refresh so it is not mixed with
						// new results.
						fsLib.deleteNearbyHerenowData();
						fsLib.refreshNearby();
						getContentResolver().notifyChange(UriUtils.buildNearbyUri(), null);	//so observers can be notified that new data is available					
						// The cache takes LocationUtils' last location, not the fix that triggered
						// this sync.
						Location lastLocation = LocationUtils.getInstance(ctx).getLastLocation();
						synchronized (VenuesSyncService.this) {
							VenuesSyncService.this.mLastLocation = lastLocation;					//the last location used to refresh locations 
						}
					}
					catch (Exception e) {
						Log.d(TAG, e.getMessage(), e);
						// Observers are notified on failure too, because the delete above may
						// already have cleared the data.
						getContentResolver().notifyChange(UriUtils.buildNearbyUri(), null);	//so observers can see the nearby data has changed
					}
					
				}
				return null;
			}    
		}.execute(this);
	}

	private void getLocationFixPeriod(Context context) {
		// The resource is in seconds, and AlarmManager needs milliseconds.
		mLocationFixPeriod = context.getResources().getInteger(R.integer.location_sync_period) * 1000;
	}

	private void getVenuesRefreshPeriod(Context context) {
		mVenuesRefreshPeriod = context.getResources().getInteger(R.integer.venues_refresh_period);
	}

	private boolean isRefreshPermitted(Location currentLocation) {
		synchronized (VenuesSyncService.this) {
			if (null == mLastLocation)		//cached location hasn't been set yet, so yes we need to refresh
				return true;
			else {
				if (LocationUtils.getInstance(this).hasLocationChanged(mLastLocation, currentLocation)) {
					//Location has changed since the cached location
					Log.d(TAG, "isRefreshPermitted: Location changed! Old = (" + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude() + ")" + ", new = (" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + ")");
					return true;
				}
				else {
					Log.d(TAG, "isRefreshPermitted: No change in location - still at (" + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude() + ")");
					Log.d(TAG, "isRefreshPermitted: Time between fixes = " + ((currentLocation.getTime()-mLastLocation.getTime())/1000) + " seconds");

					//If it's been a long time since we've last refreshed, we want to keep things fresh (no matter if we've moved or not)
					long elapsedSeconds = ((currentLocation.getTime()-mLastLocation.getTime())/1000);
					// With a refresh period of 600, an unchanged location refreshes once more than
					// 570 seconds separate the two fix timestamps.
					if (elapsedSeconds > (mVenuesRefreshPeriod-DRIFT_ALLOWANCE_SECONDS)) {
						Log.d(TAG, "isRefreshPermitted: Sufficient time elapsed between fixes");
						return true;
					}
					else {
						Log.d(TAG, "isRefreshPermitted: Insufficient time elapsed between fixes");
						return false;
					}
				}
			}
		}
	}
}
