package com.tellerix.android.shs.shout.data;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.shs.shout.activities.PlacesActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Class for processing the Location data of the device
 * 
 *
 */
public class MyLocation {
    private static final String TAG = MyLocation.class.getSimpleName(); 

    /**
     * The LocationManager of the system
     */
    private LocationManager mLocationManager;
    
    /**
     * The context of the application
     */
    private Context mContext;
    
    /**
     * A timer object that’s responsible for the timeout of the location computation
     */
    private Timer mTimer;
    
    /**
     * The LocationResult instance to return the location and notify the listener
     */
    private LocationResult mLocationResult; 
    
    /**
     * The Location data computed by the gps location listener
     */
    private Location mGpsLocation = null;
    
    /**
     * The Location data computed by the network location listener
     */
    private Location mNetworkLocation = null;
    
    /**
     * The time out for the location updates using the location listeners, the value will represent 30 seconds
     */
    private static long LOCATION_SERVICE_LISTENER_TIMEOUT = 30000;
    
    /**
     * The maximum lifespan the cached location data, after which, the location data is invalidated, the value will represent 1 minute
     */
    private static long LAST_KNOWN_LOCATION_VALIDITY_TIMEOUT = 60000;
    
    /**
     * The minimum location accuracy, lower values are more accurate
     */
    private static long LOCATION_ACCURACY_VALIDITY_LIMIT = 1500;

    /**
     * The Constructor
     * 
     * @param context
     * 		The context of the application
     */
    public MyLocation(Context context)
    {
    	mContext=context;
    	mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
    
    /** 
     * Gets the location of the device. This method checks for different location providers such as GPS and Network, the availability of the location data, 
     * and deploys the location listeners, search for the last known location, and starts the time-out timer. It returns the correct status upon completion.
     * 
     * @param listener
     * 		The listener for location computation
     * 
     * @return
     * 		The {@link PlacesActivity.LoadNearbyPlacesErrorCodes} status after processing the location
     */
    public PlacesActivity.LoadNearbyPlacesErrorCodes getLocation(LocationResult listener) 
    {
    	//Captures the LocationResult listener instance parameter to be used in the class
    	mLocationResult=listener;
    	
    	//Checks for the last known coordinates of the location
    	Location lastKnownLocation = getLastKnownLocation();
    	
    	//Checks if the last obtained location if not too old and not too inaccurate, and then set the location with no loading status
    	if(isValidLocation(lastKnownLocation))    	
    	{
    		Log.d(TAG, "Locked location via LastKnownLocation...");
    		
    		// A fresh, accurate cached fix is delivered synchronously, before this method returns.
    		// No listener or timer is started on this path.
    		mLocationResult.gotLocation(lastKnownLocation);
    		
    		return PlacesActivity.LoadNearbyPlacesErrorCodes.VALID_LOCATION_FOUND;
    	}

   	 // Provider informations
        boolean isGpsProviderEnabled = false;
        boolean isNetworkProviderEnabled = false;
	
	    // On this return and on the NO_PROVIDERS return below, no listener is registered and
	    // gotLocation is never called. The returned code is the caller's only signal.
	    if (mLocationManager == null)
        	{
	    		Log.d(TAG, "Could not get LocationManager...");
	    		
	    		// We cannot compute the location
	    		return PlacesActivity.LoadNearbyPlacesErrorCodes.NO_PROVIDERS;
        	}
        
        // A missing permission or an unknown provider counts as that provider being disabled.
        try{
            isGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(SecurityException se){
       	 Log.d(TAG, "SecurityException... GPS is not enabled...No suitable permission for GPS provider");
        }catch(IllegalArgumentException ie){
       	 Log.d(TAG, "IllegalArgumentException... no GPS provider");
        }
        
        try{
            isNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(SecurityException se){
       	 Log.d(TAG, "SecurityException... No suitable permission for Network provider");
        }catch(IllegalArgumentException ie){
       	 Log.d(TAG, "IllegalArgumentException... no Network provider");
        }
          
        if (!isGpsProviderEnabled && !isNetworkProviderEnabled)
        {
        	Log.d(TAG, "Both GPS and network location services are disabled... Cannot listen for location updates from GPS and Network providers");
        	
        	return PlacesActivity.LoadNearbyPlacesErrorCodes.NO_PROVIDERS;
        }
        
        // Both providers may run at once. Whichever first delivers a valid fix wins and
        // unregisters the other.
        if (isGpsProviderEnabled) 
        { 	
            startGPSListener(); 
        }
        
        if (isNetworkProviderEnabled) 
        {
            startNetworkListener(); 
        }
        
        // After 30000 ms the timeout task stops both listeners and reports the better of the last
        // fixes they recorded. That result may be null.
        startLocationTimer(LOCATION_SERVICE_LISTENER_TIMEOUT); 
        
        return PlacesActivity.LoadNearbyPlacesErrorCodes.LOADING_LOCATION;
        
    }
    
    /**
     * Computes and returns the last obtained device location.
     * 
     * @return
     * 		The last obtained device location, null if no provider found
     */
    private Location getLastKnownLocation() {
    	// Coarse accuracy with enabledOnly set to true picks among enabled providers, and null
    	// means none is enabled. The fix it returns may still be stale or inaccurate, which
    	// isValidLocation checks.
    	Criteria criteria = new Criteria();
    	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    	String bestProvider = mLocationManager.getBestProvider(criteria, true);
    	if(bestProvider == null){
    		return null;
    	}

    	return mLocationManager.getLastKnownLocation(bestProvider);
	}
    
    /**
     * Checks whether a location is valid.
     * Validity is based on the age of the location and it’s accuracy limit
     * 
     * @param location
     * 		The new Location that we want to evaluate
     * 
     * @return
     * 		True if the new location is valid, False if the new location isn't valid
     */
    private boolean isValidLocation(Location location) {
    	
        if (location == null) {
            return false;
        }    	
        
        // Get current time and find the difference since the location time to determine the validity of the location
        long validTimeDelta = System.currentTimeMillis() - location.getTime();
        // Get the accuracy of the location
        float locationAccuracy = location.getAccuracy();
        
        // Determine location time and quality
        boolean isNotValidOld = (validTimeDelta > LAST_KNOWN_LOCATION_VALIDITY_TIMEOUT);
        boolean isNotAccurate = (locationAccuracy > LOCATION_ACCURACY_VALIDITY_LIMIT);

        // A fix is valid only when it is at most 60000 ms (one minute) old and its accuracy radius
        // is at most 1500 metres. A fix 45 s old at 800 m passes; one 61 s old, or one at 2000 m,
        // fails.
        if(isNotValidOld) 
        {
            return false;
        } 
        else if(isNotAccurate)
        {
            return false;
        } 
        else 
        {
            return true;
        }

    }
    
    
    /**
     * Chooses the better of two location readings. The new location is chosen when the current location
     * is more than two minutes older than the new one, or when the current location is less accurate than
     * the new one by more than the accuracy limit. Otherwise the current location is kept.
     * 
     * @param currentLocation
     *     The current location data
     * @param newLocation
     *     The new location data
     * 
     * @return
     *     One of the two possible locations provided, null if the currentLocation and newLocation are empty
     */
  private Location getBetterLocation(Location currentLocation, Location newLocation) 
  {
    // The timeout passes the GPS fix as current and the network fix as new, which the log texts
    // assume. A lone non-null fix is returned as it is.
    if (currentLocation == null && newLocation == null) 
    {
    	Log.d(TAG, "Both GPS and Network Listener data not valid... Could not lock location");

    	return null;
    }
    else if (currentLocation == null)
    {
    	Log.d(TAG, "Locked location via network listener...");
		return newLocation;
    }
    else if(newLocation == null)
    {
    	Log.d(TAG, "Locked location via Gps listener...");
		return currentLocation;    
    }

    // Checks the options of the current location
    long locationTimeDelta = currentLocation.getTime() - newLocation.getTime();
    float locationAccuracyDelta = currentLocation.getAccuracy() - newLocation.getAccuracy();
    
    // A positive delta means current is newer. 1000*60*2 = 120000 ms, which is two minutes.
    boolean isSignificantlyNewerLocation = locationTimeDelta > 1000*60*2;
    boolean isNewer = locationTimeDelta > 0;
    boolean isSignificantlyOlderLocation  = locationTimeDelta < -1000*60*2;
    boolean isLessAccurate  = locationAccuracyDelta > 0;
    boolean isMoreAccurate  = locationAccuracyDelta < 0;
    boolean isSignificantlyLessAccurate  = locationAccuracyDelta > LOCATION_ACCURACY_VALIDITY_LIMIT;
    
    
    // The new fix replaces the current one only when the current is over two minutes older, or its
    // accuracy radius exceeds the new one's by more than 1500 m. For example, 2000 m against 300 m
    // is a 1700 m gap and picks the new fix.
    if(isSignificantlyOlderLocation || isSignificantlyLessAccurate){
    	Log.d(TAG, "Locked location via network listener...");
    	
    	return newLocation;
    }

    // If the current location is more than two minutes newer, keep it
    if(isSignificantlyNewerLocation) 
    {
    	// Every branch from here returns currentLocation, so past the check above, age and
    	// accuracy no longer change the result.
    	Log.d(TAG, "Locked location via Gps listener...");
    	
    	return currentLocation;   
    }
    else if(isNewer && isLessAccurate) 
    {
    	Log.d(TAG, "Locked location via Gps listener...");
    	
        return currentLocation;
    } 
    else if(isNewer && isMoreAccurate) 
    {
    	Log.d(TAG, "Locked location via Gps listener...");  
    	
    	return currentLocation;    		
    }
    
    return currentLocation;
  }    

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Location Timers
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Activates the {@link MyLocation#locationListenerGps} as a source for location updates that uses the GPS_PROVIDER
     */
    private void startGPSListener(){
    	// minTime and minDistance of 0 ask for every update the provider produces. This overload
    	// delivers callbacks on the calling thread's Looper, so it must be called from a thread
    	// that has one.
    	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
    }
    
    /**
     * Activates the {@link MyLocation#locationListenerNetwork} as a source for location updates that uses the NETWORK_PROVIDER
     */
    private void startNetworkListener(){
    	mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
    }
    
    /**
     * Starts the timer
     * 
     * @param delay
     * 	The delay for starting the timer
     */
    private void startLocationTimer(long delay){
    	// The listeners cancel this Timer when a valid fix arrives, which drops the pending
    	// timeout task.
    	mTimer = new Timer();
    	mTimer.schedule(new LocationTimeoutTask(), delay);
    }
    
    /**
     * Cancels the pending timer and reports whether the caller is the first to end the search.
     */
    private synchronized boolean claimResult() {
    	if (mTimer == null) {
    		return false;
    	}
    	mTimer.cancel();
    	mTimer = null;
    	return true;
    }
    
    /**
     * Location timer class that extends the {@link TimerTask} and provides temporary method for automatically executing tasks at a certain point in time
     *
     */
    class LocationTimeoutTask extends TimerTask { 
        
    	/**
    	 * Runs on the Timer's own background thread, not the main thread. gotLocation is therefore
    	 * called off the UI thread here and may receive null.
    	 */
    	public void run() {
    		if (!claimResult()) {
    			return;
    		}
    		Log.d(TAG, "Timeout... unregister from LocationListeners... choose the better location");

    		//Removes the listener registered by the requestLocationUpdates
            mLocationManager.removeUpdates(locationListenerGps);
            mLocationManager.removeUpdates(locationListenerNetwork);
            
            // The LocationResult instance informs the location detection and it returns the better location between two providers
            Location betterLocation;
            synchronized (MyLocation.this) {
            	betterLocation = getBetterLocation(mGpsLocation, mNetworkLocation);
            }
            mLocationResult.gotLocation(betterLocation);
            
    		Log.d(TAG, "Locked location via choosing better location between GPS or Network...");
        }
    }
    
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Location Listeners
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** 
     * Acquires a location using the GPS_PROVIDER location provider
     */
    LocationListener locationListenerGps = new LocationListener() 
    {
    	/**
    	 * Informs when device location changes 
    	 */
        public void onLocationChanged(Location location) 
        {
        	// Every fix is kept, valid or not, so the timeout can still choose between the latest
        	// readings.
        	synchronized (MyLocation.this) {
        		mGpsLocation = location;
        	}
        	
        	if(isValidLocation(location))
        	{
        		Log.d(TAG, "Got a valid location via GPS LocationListener... unregister from GPS LocationListener");
        		
        		// The first valid fix cancels the timeout and unregisters both listeners, the
        		// other provider's included.
        		if (!claimResult()) {
        			return;
        		}
        		mLocationResult.gotLocation(location);
        		mLocationManager.removeUpdates(this);
        		mLocationManager.removeUpdates(locationListenerNetwork);     
        	}
        }
        
        /**
         * Informs when a location provider has been disabled 
         */
        public void onProviderDisabled(String provider) 
        {}
        
        /**
         * Informs when a location provider has been enabled 
         */
        public void onProviderEnabled(String provider) 
        {}
        
        /**
         * Informs when a location provider is currently out of service
         */
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {}
    };

    /**
     * Acquires a location using the NETWORK_PROVIDER location provider
     */
    LocationListener locationListenerNetwork = new LocationListener() 
    {
    	/**
    	 * Informs when device location changes
    	 */
        public void onLocationChanged(Location location) 
        {
        	// Kept even when invalid, for the timeout's comparison. A valid fix ends both
        	// listeners as in the GPS listener.
        	synchronized (MyLocation.this) {
        		mNetworkLocation = location;
        	}
            if(isValidLocation(location))
        	{
        		Log.d(TAG, "Got a valid location via Network LocationListener... unregister from Network LocationListener");
        		
        		if (!claimResult()) {
        			return;
        		}
        		mLocationResult.gotLocation(location);
        		mLocationManager.removeUpdates(this);
        		mLocationManager.removeUpdates(locationListenerGps);
        	}
        }
        
        /**
         * Informs when a location provider has been disabled
         */
        public void onProviderDisabled(String provider) 
        {}
        
        /**
        * Informs when a location provider has been enabled
        */
        public void onProviderEnabled(String provider) 
        {}
        
        /**
         * Informs when a location provider is currently out of service
         */
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {}
    };

    /**
     * Callback that receives the computed location data.
     */
    public static abstract class LocationResult
    {
         /**
          * Captures the location result
          * 
          * @param location
          * 	The location data result, may be null
          */
    	public abstract void gotLocation(Location location);
    }
}
