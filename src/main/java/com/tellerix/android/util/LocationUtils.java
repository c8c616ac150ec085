/*
 * Wraps the platform LocationManager behind a lazily created shared instance. It reads the last
 * passive fix, registers a broadcast PendingIntent for network-provider updates, and reads
 * provider and fix data from the Intents those broadcasts carry. Registering and deregistering
 * share the one PendingIntent field: registering builds it once, and deregistering removes updates
 * for it and clears it, so the next registration builds a new one.
 */
package com.tellerix.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Class - Singleton, wrapper for Android Geolocation API
 * 
 */
public class LocationUtils {
	private static final boolean DEBUG = false;
	/** Log output. */
	private static final String TAG = LocationUtils.class.getSimpleName();

	/**
	 * Created by the first getInstance call with that call's Context; Contexts passed in later
	 * calls are ignored.
	 */
	private static LocationUtils mLocationUtils = null;

	/** Event registration pending intent for emitting location updates. */
	private PendingIntent mLocationPendingIntent;

	private Context mContext = null;

	private LocationManager mManager = null;

	private Location mLastLocation = null;

	/**
	 * Sole ctor.
	 * 
	 * @param ctx
	 *            pointer to a context
	 */
	private LocationUtils(Context ctx) {
		this.mContext = ctx;
		this.mLocationPendingIntent = null;
		this.mManager = (LocationManager) this.mContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationUtils getInstance(Context ctx) {
		if (mLocationUtils == null) {
			mLocationUtils = new LocationUtils(ctx);
		}

		return mLocationUtils;
	}

	public Location getLastLocation() throws LocationException {

		// Uses the passive provider, so it only returns a fix that some other request has already
		// produced; the result is also kept in mLastLocation.
		mLastLocation = mManager
				.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

		if (mLastLocation == null) {
			throw new LocationException();
		}

		return mLastLocation;
	}

	public static boolean isLocationProviderEnabled(Intent locationIntent) {

		Bundle b = locationIntent.getExtras();
		// getBoolean gives false when the key is missing, so both a missing extras Bundle and a
		// missing flag read as disabled.
		return b != null ? b.getBoolean(LocationManager.KEY_PROVIDER_ENABLED)
				: false;
	}

	public static int getLocationProviderStatus(Intent locationIntent) {
		Bundle b = locationIntent.getExtras();
		return b != null ? b.getInt(LocationManager.KEY_STATUS_CHANGED) : 0;
	}

	public static boolean isLocationFixAvailable(Intent locationIntent) {

		Location location = null;
		Bundle b = locationIntent.getExtras();
		if (b != null) {
			location = (Location) b.get(LocationManager.KEY_LOCATION_CHANGED);

			return (location != null);
		}

		return false;
	}

	public void onRegisterForLocationUpdate(String locationIntentName,
			int timeMs, int distanceMeters) {
		// Reused while non-null, so a second call with a different action name still broadcasts
		// the first one until deregistration.
		if (mLocationPendingIntent == null) {
			Intent locationIntent = new Intent(locationIntentName);
			mLocationPendingIntent = PendingIntent.getBroadcast(mContext, 0,
					locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, timeMs, distanceMeters,
				mLocationPendingIntent);
	}

	public void onDeregisterFromLocationUpdate() {
		if (mLocationPendingIntent != null) {
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(mLocationPendingIntent);
			mLocationPendingIntent = null;
		}
	}

	public boolean hasLocationChanged(Location oldLocation, Location newLocation) {

		double wOldLocationLatitude = oldLocation.getLatitude();
		double wOldLocationLongitude = oldLocation.getLongitude();
		double wNewLocationLatitude = newLocation.getLatitude();
		double wNewLocationLongitude = newLocation.getLongitude();

		// Uses exact double comparison, so any difference in either coordinate counts as a change,
		// with no distance tolerance.
		if ((wOldLocationLatitude != wNewLocationLatitude)
				|| (wOldLocationLongitude != wNewLocationLongitude)) {
			return true;
		}

		return false;
	}

}
