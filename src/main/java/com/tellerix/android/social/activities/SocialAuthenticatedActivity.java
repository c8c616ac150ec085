/*
 * Base activity that holds back a subclass's real setup until a social login exists. onCreate
 * builds an accounts manager. If any network is already authenticated, it posts
 * onAuthenticationSuccess to the main-thread handler; otherwise it starts an authentication flow
 * with this activity as listener. A success creates mSocialLib and then calls the subclass's
 * onCreateAuthenticated, so subclasses should use mSocialLib only from that point on. A receiver
 * registered in onCreate and removed in onDestroy forwards account-change broadcasts to
 * onSocialAccountsChanged, except while a login is running.
 */
package com.tellerix.android.social.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.tellerix.android.social.lib.SocialAccountsManager;
import com.tellerix.android.social.lib.SocialAccountsManagerProvider;
import com.tellerix.android.social.lib.SocialAuthenticate;
import com.tellerix.android.social.lib.SocialLib;

public abstract class SocialAuthenticatedActivity extends Activity
        implements SocialAuthenticate.SocialAuthenticationListener {
    private static String TAG = SocialAuthenticatedActivity.class.getSimpleName();

    private BroadcastReceiver mReceiver;
    private Handler mHandler = new Handler();
    private SocialAccountsManager mSocialAccountsManager;
    /**
     * Set when onCreate starts a login and cleared by either listener callback; while it is true,
     * the receiver drops account-change broadcasts.
     */
    private boolean mIsAuthenticating;

    protected volatile SocialLib mSocialLib;
    protected Bundle mSavedInstanceState = null;

    public SocialAuthenticatedActivity() {
        mIsAuthenticating = false;
    }
    
    protected Handler getHandler() {
        return mHandler;
    }
    
    protected SocialAccountsManager getSocialAccountsManager() {
        return mSocialAccountsManager;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;

        // 1. Determine if there is a social account
        mSocialAccountsManager = new SocialAccountsManagerProvider(getApplicationContext());

        // 2. Authenticate
        if (mSocialAccountsManager.getAuthenticatedNetworks().size() > 0) {
            // Posting instead of calling directly runs onAuthenticationSuccess after onCreate
            // returns, so the receiver below is already registered when the subclass's
            // onCreateAuthenticated runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAuthenticationSuccess();                    
                }
            });
        } else {
            SocialAuthenticate authenticate = new SocialAuthenticate(this);
            // This activity is the listener, so the result arrives through onAuthenticationSuccess
            // or onAuthenticationFailure.
            authenticate.authenticate(this, "FB");
            mIsAuthenticating = true;
        }

        // 3. Listen to incoming broadcast
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())
                        && !mIsAuthenticating) {
                    onSocialAccountsChanged();
                }
            }};

        registerReceiver(mReceiver, new IntentFilter () {{addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);}});
    }
    
    abstract public void onCreateAuthenticated();
    abstract public void onSocialAccountsChanged();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mReceiver);
    }

    @Override
    public void onAuthenticationSuccess() {
        mIsAuthenticating = false;
        // Each success builds a new SocialLib from the same accounts manager and replaces any
        // earlier one.
        mSocialLib = new SocialLib(getApplicationContext(), mSocialAccountsManager);
        onCreateAuthenticated();
    }

    @Override
    public void onAuthenticationFailure(int failureCode, String message) {
        // Only clears the flag; onCreateAuthenticated is not called here, so mSocialLib stays null
        // until a success arrives.
        mIsAuthenticating = false;
    }
}
