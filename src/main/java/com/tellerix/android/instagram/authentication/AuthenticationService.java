/*
 * Bound service that exposes the Instagram account authenticator to the system. The authenticator
 * is created once in onCreate and its binder is returned on every bind, so onBind relies on
 * onCreate having run first.
 */
package com.tellerix.android.instagram.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Creates Instagram Authenticator instance.
 */
public class AuthenticationService extends Service {

    private static final String TAG = AuthenticationService.class.getSimpleName();

    private InstagramAuthenticator mAuthenticator;

    @Override
    public void onCreate() {

        // Logging is guarded by isLoggable, so these messages appear only when verbose logging is
        // enabled for this tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG,  "Instagram Authentication Service started.");
        }
        mAuthenticator = new InstagramAuthenticator(this);
    }

    @Override
    public void onDestroy() {

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Instagram Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG,  "getBinder()...  returning the AccountAuthenticator binder for intent "
                    + intent);
        }
        return mAuthenticator.getIBinder();
    }

}
