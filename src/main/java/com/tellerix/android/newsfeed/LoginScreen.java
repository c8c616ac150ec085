/*
 * Handles the login screen. Its button records a login event and starts Facebook authentication
 * with the activity, passing this object as the callback. The success and failure callbacks are
 * posted to the main looper, which switches to the news feed screen or back to the login screen.
 */
package com.tellerix.android.newsfeed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.tellerix.android.facebook.lib.AuthenticationListener;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.fbnewsfeed.R;

public class LoginScreen implements AuthenticationListener {
    
    private static final String TAG = LoginScreen.class.getSimpleName();
    private final boolean DEBUG = false;

    // The Authenticator needs the invoking Activity to log in, so keep a reference to it.
    private Activity mActivity;
    private AuthenticatorFacade mAuthenticator;
    private ScreenSwitcher mScreenSwitcher;
    private NFAnalytics mAnalytics;
    private Handler mMainHandler;

    public LoginScreen(Activity context, AuthenticatorFacade authenticator, ScreenSwitcher screenSwitcher, NFAnalytics analytics) {
        mActivity = context;
        // The handler is bound to the main looper, so screen switches run on the main thread
        // whichever thread delivers the callback.
        mMainHandler = new Handler(Looper.getMainLooper());
        mAuthenticator = authenticator;
        mScreenSwitcher = screenSwitcher;
        mAnalytics = analytics;
    }

    /**
     * The given view must contain R.id.login_button.
     */
    protected void initLoginView(View view) {

        // Set up the login button
        Button loginButton = (Button)view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonClicked();
            }
        });

    }
    
    private void loginButtonClicked() {
        // Only track the login if the user asked to log in
        mAnalytics.trackLogin();
        // This object receives the result through the two callbacks below.
        mAuthenticator.authenticate(mActivity, this);
    }

    @Override
    public void onAuthenticationSuccess(FacebookLib fb) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mScreenSwitcher.switchToNewsFeedScreen();
            }
        });
    }

    @Override
    public void onAuthenticationFailure(int code, String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failure code and message are not shown to the user; the login screen is simply
                // shown again.
                mScreenSwitcher.switchToLoginScreen();
            }
        });
        
    }
    
    
}
