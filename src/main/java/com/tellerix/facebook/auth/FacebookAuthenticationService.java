package com.tellerix.facebook.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands AccountManager the FacebookAuthenticator (manifest: android.accounts.AccountAuthenticator,
 * @xml/facebook_authenticator).
 */
public class FacebookAuthenticationService extends Service {

    private FacebookAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new FacebookAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
