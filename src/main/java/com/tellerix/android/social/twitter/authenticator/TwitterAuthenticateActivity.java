package com.tellerix.android.social.twitter.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebViewClient;

import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedAnalytics;
import com.tellerix.android.social.twitter.TwitterWebApi;
import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

/**
 * Activity that lets the user authorize the application with Twitter. On success the returned
 * tokens are stored in a Twitter account in the account manager and returned as the
 * authenticator result. Also shows an error dialog if the authorization fails.
 */
public class TwitterAuthenticateActivity extends AccountAuthenticatorActivity {
	private static final String TAG = "TwitterAuthActivity";

	public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";

	private Twitter mTwitter;
	private String mAuthToken;
	private String mSecretToken;
	// Error dialog if the authentication is not successful
	private AlertDialog mErrorDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		authenticate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TwitterFeedAnalytics.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TwitterFeedAnalytics.stop(this);
	}
	
	/**
	 * Starts the Twitter authorization, allowing the user to authorize the application.
	 */
	private void authenticate() {
		mTwitter = new Twitter(R.drawable.inq_icon);

		mTwitter.authorize(this, new Handler(), TwitterWebApi.CONSUMER_KEY,
				TwitterWebApi.CONSUMER_SECRET, new Twitter.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Log.d(TAG, "Twitter authorization successful");
						mAuthToken = mTwitter.getAccessToken();
                        mSecretToken = mTwitter.getSecretToken();

                        // Save the new account and store the returned auth token into account
						// manager, then save
						// the account and auth token to the device.
						saveAccount(mAuthToken, mSecretToken);

						final Intent res = new Intent();
						res.putExtra(AccountManager.KEY_ACCOUNT_NAME, TwitterAuthenticateActivity.this.getString(R.string.account_name_for_twitter));
						res.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
								"com.tellerix.android.social.twitter");
						res.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthToken);
						res.putExtra(AccountManager.KEY_USERDATA, mSecretToken);
						finishAuthenticating(res);
					}

					@Override
					public void onTwitterError(TwitterError e) {
						Log.d(TAG, "Twitter Error " + e.getMessage());
						finish();
					}

					@Override
					public void onError(DialogError e) {
						Log.d(TAG, "Twitter Error " + e.getMessage());
						int title;
						int message;
						// An authentication error is reported as a login error, everything else as a connection problem
						if (e.getErrorCode() == WebViewClient.ERROR_AUTHENTICATION) {
							title = R.string.twitter_login_error_title;
							message = R.string.twitter_login_error_message;
						} else {
							title = R.string.no_connection_dialog_title;
							message = R.string.no_connection_dialog_message;
						}
						final int finalTitle = title;
						final int finalMessage = message;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showErrorDialog(finalTitle, finalMessage);
							}
						});
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "Twitter Action Canceled");
						finish();
					}

					@Override
					public void onDialogDismissed() {
						Log.d(TAG, "Twitter Action Dismissed");
						if (mErrorDialog == null || !mErrorDialog.isShowing()) {
							if (!isFinishing()) {
								finish();
							}
						}
					}

				});
	}

	/**
	 * Broadcasts that the social account changed and that the user signed in, sets up the
	 * authenticator and activity result and finishes the activity.
	 *
	 * @param result
	 *            authenticate result
	 */
	protected void finishAuthenticating(Intent result) {

		sendBroadcast(new Intent("com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED"));
		sendBroadcast(new Intent("com.tellerix.twitter.ACTION_SIGNED_IN"));

		setAccountAuthenticatorResult(result.getExtras());
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Save the new account and store the returned auth token into account manager
	 */
	private void saveAccount(String authToken, String secretToken) {
		final AccountManager am = AccountManager.get(this);
		Account account = getAccount();

		if (account == null) {
            account = new Account(getString(R.string.account_name_for_twitter), "com.tellerix.android.social.twitter");
            am.addAccountExplicitly(account, null, null);
        }
        am.setAuthToken(account, "com.tellerix.android.social.twitter.auth_token", authToken);
        am.setAuthToken(account, "com.tellerix.android.social.twitter.secret_token", secretToken);
	}

	private Account getAccount() {
		// Get a list of twitter accounts.
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				"com.tellerix.android.social.twitter");

		// Return the first account, or null if there is no account setup.
		if (accounts != null && accounts.length != 0) {
			return accounts[0];
		} else {
			return null;
		}
	}

	public void showErrorDialog(int title, int message) {
		if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
			builder.setCancelable(false);
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            mErrorDialog = builder.create();
            mErrorDialog.show();
        }
    }
}
