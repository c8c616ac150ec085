/*
 * Host activity for the login screen, laid out from the instagram_auth_layout resource, that turns
 * the fragment's outcomes into an AccountAuthenticatorActivity result. On success it broadcasts an
 * account-changed intent and hands the account name, type and token back before finishing. An auth
 * error finishes at once, and a network error first shows a dialog whose only button finishes.
 * Analytics tracking runs between onStart and onStop.
 */
package com.tellerix.android.instagram.authentication;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.googlecode.androidannotations.annotations.EActivity;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.android.instagram.R;

@EActivity(resName = "instagram_auth_layout")
public class InstagramAuthActivity extends AccountAuthenticatorActivity {

    void handleAccountCreated(String authToken) {

        // The broadcast is sent before the result is set, so receivers hear of the change before
        // the activity finishes.
        sendBroadcast(new Intent("com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED"));
        final Bundle data = new Bundle();
        data.putString(AccountManager.KEY_ACCOUNT_NAME,
                getString(R.string.instagram_account_name));
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.tellerix.android.instagram");
        data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        // AccountAuthenticatorActivity delivers this bundle to the waiting AccountManager request
        // when finish is called below.
        setAccountAuthenticatorResult(data);
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void handleAuthError() {

        // No authenticator result is set, so AccountAuthenticatorActivity reports the request as
        // canceled on finish.
        finish();
    }

    public void handleNetworkError() {

        // Skipped when the activity is already finishing, since a dialog cannot be shown on a
        // window that is going away.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.instagram_no_network_connection)
                    .setMessage(R.string.instagram_no_network_connection_dialog_message)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int pos) {

                            finish();
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Paired with stop in onStop, so tracking covers only the time the activity is visible.
        INQAnalyticsFactory.getDefault().start(this,
                getResources().getInteger(R.integer.ga_dispatchPeriod));
    }

    @Override
    protected void onStop() {

        super.onStop();
        INQAnalyticsFactory.getDefault().stop(this);
    }

}
