/*
 * Runs Facebook sign-in for the platform account manager. onCreate starts or reuses a read
 * session. The status callback handles cancellation, errors and opening. Once the session is open,
 * finishAuthentication clears feed data on a worker thread, then creates the account, schedules
 * sync, broadcasts an account change and returns the token as the authenticator result. Three
 * pieces of state are shared across these steps: the current Session, a pending auth error kept
 * across recreation, and a flag for saved instance state that decides whether an error dialog may
 * still be shown.
 */
package com.tellerix.facebook.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.account.AccountHelper;

import java.util.Arrays;

public class FacebookAuthActivity extends AccountAuthenticatorActivity implements AuthErrorDialogFragment.AuthErrorDialogListener {

    private static final String TAG = FacebookAuthActivity.class.getSimpleName();

    /**
     * Bundle key under which a pending auth error survives Activity recreation.
     */
    private static final String KEY_AUTH_EXCEPTION = "FacebookAuthActivity.AuthException";

    /**
     * True between onSaveInstanceState and the next onResume. While it is true, showing a dialog
     * fragment would fail, so errors just finish the Activity.
     */
    private boolean mIsOnSaveInstanceStateCalled;

    private Session mSession;

    private Exception mAuthException;

    /**
     * Kept in a field so the same instance can be added in startAuthentication and removed on
     * error, finish or destroy.
     */
    private final Session.StatusCallback mCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (exception != null) {
            // Detached first so no further session changes reach this Activity after an error.
            mSession.removeCallback(mCallback);

            // The user cancelled the login, so the Activity closes without an error dialog.
            if (exception instanceof FacebookOperationCanceledException) {
                finish();

            } else {
                // TODO: Check that Activity visibility is the check needed
                Log.d(TAG, "Authentication error", exception);
                // A dialog can't be committed once the Activity is finishing or its state is
                // saved, so it just closes.
                if (isFinishing() || mIsOnSaveInstanceStateCalled) {
                    finish();

                } else {
                    // Remembered so it survives rotation. onCreate then skips restarting
                    // authentication while the dialog is still up.
                    mAuthException = exception;
                    AuthErrorDialogFragment.build(exception.getMessage()).show(getFragmentManager(), "error_dialog");
                }
            }

        } else {
            // The callback also fires for states such as OPENING; only an opened session moves on
            // to finishing.
            if (mSession != null && mSession.isOpened()) {
                Log.d(TAG, "onSessionStateChange() - session opened");
                finishAuthentication();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mAuthException = (Exception)savedInstanceState.getSerializable(KEY_AUTH_EXCEPTION);
        }

        // A fresh launch (no saved state) forces a new login. Recreation reuses the active session
        // instead.
        if (mAuthException == null) {
            // Don't allow opening the Activity again if authentication has ended with an error (user
            // has not yet dismissed error dialog; this happens if user navigates dialog with dpad)
            startAuthentication(savedInstanceState == null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs may be shown again after resume.
        mIsOnSaveInstanceStateCalled = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        INQAnalyticsFactory.getDefault().start(this,
                getResources().getInteger(R.integer.ga_dispatchPeriod));
    }

    @Override
    protected void onStop() {
        super.onStop();
        INQAnalyticsFactory.getDefault().stop(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered so a session that outlives this Activity can't call back into it.
        if (mSession != null) {
            mSession.removeCallback(mCallback);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_AUTH_EXCEPTION, mAuthException);
        mIsOnSaveInstanceStateCalled = true;
    }

    /**
     * With isFirstStart true, any open session and its token are discarded, so a new launch always
     * asks to log in. On recreation the active session is kept, and if it is still OPENING only
     * the callback is re-added.
     */
    private void startAuthentication(boolean isFirstStart) {
        mSession = Session.getActiveSession();

        if (mSession == null || mSession.isClosed()) {
            reinitSession();

        } else {
            if (isFirstStart) {
                mSession.closeAndClearTokenInformation();
                reinitSession();
            }
        }

        // mSession is non-null here: each branch either kept a non-closed active session or built
        // a new one.
        if (mSession.isOpened()) {
            Log.d(TAG, "Session is already opened");
            finishAuthentication();

        } else {
            mSession.addCallback(mCallback);
            // Don't need to do anything if existing session already opening
            if (mSession.getState() != SessionState.OPENING) {
                Session.OpenRequest request = new Session.OpenRequest(this)
                .setPermissions(Arrays.asList(FacebookAuthenticator.READ_PERMISSIONS));
                mSession.openForRead(request);
            }
        }
    }

    /**
     * The SDK does not cache the token here; createFacebookAccount stores it in the account
     * instead. Setting the session active lets a recreated Activity find it again.
     */
    private void reinitSession() {
        mSession = new Session.Builder(this)
        .setTokenCachingStrategy(new NonCachingTokenCachingStrategy())
        .setApplicationId("YOUR_FACEBOOK_APP_ID").build();

        Session.setActiveSession(mSession);
    }

    private void finishAuthentication() {
        // Removed first so later changes of the open session can't start a second account
        // creation.
        mSession.removeCallback(mCallback);

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                final Context ctx = FacebookAuthActivity.this;
                mProgressDialog = new ProgressDialog(FacebookAuthActivity.this);
                mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mProgressDialog.setMessage(ctx.getString(R.string.loading));
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Captured so the cancel listener can cancel this task. A cancelled task gets
                // onCancelled instead of onPostExecute.
                final AsyncTask<Void, Void, Void> task = this;
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                    }
                });

                mProgressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // Runs on a worker thread and clears data left from a previous login. A failure is
                // only logged, so account creation still goes ahead.
                DataService.DataServiceConnection dataServiceConnection =
                        new DataService.DataServiceConnection(FacebookAuthActivity.this);
                try {
                    Log.d(TAG, "Clearing data...");
                    IDataService dataService = dataServiceConnection.bind();
                    dataService.clearData();
                    
                } catch (Exception e) {
                    Log.w(TAG, "Clearing of data failed", e);
                    
                } finally {
                    // Unbound in finally, so the connection is released whether clearing succeeded
                    // or threw.
                    dataServiceConnection.unbind();
                }
                return null;
            }

            private void dismissProgress() {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                dismissProgress();
                // Cancelling leaves authentication incomplete: no account is created and the
                // Activity closes.
                FacebookAuthActivity.this.finish();
            }

            @Override
            protected void onPostExecute(Void result) {
                // createFacebookAccount calls finish, but the broadcast and dismissal below still
                // run, because finish only requests closing. The account exists before the change
                // is broadcast.
                createFacebookAccount();

                sendBroadcast(new Intent("com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED"));

                dismissProgress();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inserts the account with the session token and schedules its background sync. It then
     * returns the account name, type and token both to the AccountManager request and as the
     * Activity result.
     */
    private void createFacebookAccount() {
        Log.d(TAG, "createFacebookAccount()");

        Account account = AccountHelper.insertAccount(this, mSession.getAccessToken(),
                FacebookSettings.INSTANCE);
        AccountHelper.sheduleBackgroundSync(this, account, FacebookSettings.INSTANCE);

        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, FacebookAccount.ACCOUNT_NAME);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, FacebookAccount.ACCOUNT_TYPE);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, mSession.getAccessToken());

        // AccountAuthenticatorActivity delivers these extras to the waiting AccountManager request
        // when the Activity finishes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the SDK take results from its login screen. The resulting state change reaches the
        // callback, which finishes authentication.
        if (mSession != null && mSession.onActivityResult(this, requestCode, resultCode, data)) {
            if (mSession.isOpened()) {
                Log.d(TAG, "Authentication ok");
            }
        }
    }

    /**
     * Both closing paths of the error dialog end the Activity, clearing the pending error with it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
