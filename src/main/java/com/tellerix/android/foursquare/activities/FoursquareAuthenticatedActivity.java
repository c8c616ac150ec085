package com.tellerix.android.foursquare.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.foursquare.lib.Authenticate;
import com.tellerix.android.foursquare.lib.AuthenticationListener;
import com.tellerix.android.foursquare.lib.FourSquareLib;

/**
 * Base class for Foursquare authenticated activities.
 */
public abstract class FoursquareAuthenticatedActivity extends Activity implements AuthenticationListener {

    private static String TAG = FoursquareAuthenticatedActivity.class.getSimpleName();

    protected volatile FourSquareLib mFoursquareLib;
    protected Bundle mSavedInstanceState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so subclasses can still read the saved state in onCreateAuthenticated, which runs
        // later from the authentication callback.
        mSavedInstanceState = savedInstanceState;
        // Authenticate with Foursquare if not done yet
        if (mFoursquareLib == null) {
            Authenticate authenticator = new Authenticate(this );
            // This activity is its own listener, so exactly one of the two callbacks below decides
            // whether onCreateAuthenticated ever runs.
            authenticator.authenticate(this);
        }
    }

    /**
     * The callback on authentication failure.
     * 
     * @param statusCode The status code.
     * @param message The relevant message.
     */
    @Override
    public void onAuthenticationFailure(int statusCode, String message) {
        Log.d(TAG, "Foursquare Authentication failure ("+statusCode+"): "+message);
        // Cleared so the next onCreate starts a fresh authentication.
        mFoursquareLib = null;
    }

    /**
     * The callback on authentication success.
     * 
     * @param looper the FourSquareLib object for the auhenticated user.
     */
    @Override
    public void onAuthenticationSuccess(FourSquareLib looper) {
        mFoursquareLib = looper;
        // The subclass setup hook runs only here, after mFoursquareLib is set; a failed login
        // never reaches it.
        onCreateAuthenticated();
    }

    /**
     * This method is called when the Authentication is successfully connected to Foursquare by a sub class
     */
    public abstract void onCreateAuthenticated();
}
