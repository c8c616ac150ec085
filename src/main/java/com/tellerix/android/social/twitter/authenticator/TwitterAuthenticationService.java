package com.tellerix.android.social.twitter.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Provides a service that the AccountManager binds to when a new account of the type associated
 * with the authenticator is being setup, and the IBinder to perform authentication if necessary.
 */
public class TwitterAuthenticationService extends Service {

    private static final String TAG = TwitterAuthenticationService.class.getSimpleName();
    private TwitterAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new TwitterAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        // Nothing to do
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
