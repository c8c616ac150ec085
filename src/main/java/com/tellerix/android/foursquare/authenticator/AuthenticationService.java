/*
 * Creates an Authenticator when the service starts and returns that authenticator's binder to
 * every client that binds, so callers reach the authenticator only through onBind. Start requests
 * are only logged and return START_NOT_STICKY, so the system does not recreate the service after
 * killing it for a start alone.
 */
package com.tellerix.android.foursquare.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service for Foursquare for INQ account manager service
 */
public class AuthenticationService extends Service {
    private static final String TAG = "INQFS_AuthService";
    
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, TAG + " started.");
        }

        // Built here because onBind reads mAuthenticator, and the system calls onCreate before any
        // onBind.
        mAuthenticator = new Authenticator(this);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
    	Log.d(TAG, "service started");
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, TAG + " stopped.");
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) { 
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent "
                + intent);
        }
        
        return mAuthenticator.getIBinder();
    }
}
