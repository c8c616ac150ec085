/*
 * Drives Twitter account creation as the platform would, against the local server. The
 * authenticator service is bound and asked to add an account; its answer carries the sign-in
 * activity's intent, and that activity is started and waited on until it finishes or shows a
 * dialog. The first test checks the new account, its two tokens, the answer to the request and the
 * account-changed broadcast; the second points the request-token URL at a refusing path and then
 * at a closed port, checking the error dialog each time. The server is started before and stopped
 * after each test.
 */
package com.tellerix.android.social.twitter.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Adding a Twitter account through the authenticator signs in at the local server's OAuth endpoints. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest {

	private static final String TYPE = "com.tellerix.android.social.twitter";
	private LocalServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = LocalServer.start();
	}

	@After
	public void stopServer() {
		mServer.pointAppAtIt();
		mServer.stop();
	}

	@Test
	public void addingTheAccountStoresTheTokensOfTheServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The host: AccountManager, which holds ACCOUNT_MANAGER, binds the authenticator service and asks it for a new account.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(TwitterAuthenticationService.class).create().get()
						.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		// addAccount is called as the account manager would call it, so that permission is granted
		// first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// A one-element array lets the anonymous response hand its Bundle out to the test.
		final Bundle[] answer = new Bundle[1];
		// Only onResult records anything; if the service reported an error instead, answer[0]
		// would stay null and the next line would fail.
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				answer[0] = value;
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
			}
		}, TYPE, null, null, new Bundle());
		// The first result holds the sign-in activity's intent under KEY_INTENT rather than an
		// account.
		Intent signIn = answer[0].getParcelable(AccountManager.KEY_INTENT);

		Activity activity = finishedSignIn(Robolectric.buildActivity(TwitterAuthenticateActivity.class, signIn));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The account manager's request is answered with the new account.
		assertEquals(TYPE, answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertEquals("100001-access", answer[0].getString(AccountManager.KEY_AUTHTOKEN));
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(TYPE);
		assertEquals(1, accounts.length);
		// Both tokens are stored under the account type plus .auth_token and .secret_token, the
		// same keys ShoutHost's Twitter sign-in writes.
		assertEquals("100001-access", am.peekAuthToken(accounts[0], TYPE + ".auth_token"));
		assertEquals("100001-secret", am.peekAuthToken(accounts[0], TYPE + ".secret_token"));
		assertEquals("com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aRefusedSignInShowsTheLoginErrorAndAnUnreachableServerTheConnectionError() throws Exception {
		// The server refuses the request (401): the sign-in was refused.
		System.setProperty("twitter4j.oauth.requestTokenURL", mServer.url() + "/twitter/oauth/authorize");
		finishedSignIn(Robolectric.buildActivity(TwitterAuthenticateActivity.class));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.twitter_login_error_title), dialogTitle());

		// Nothing listens where the request token is asked for.
		System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:1/oauth/request_token");
		finishedSignIn(Robolectric.buildActivity(TwitterAuthenticateActivity.class));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection_dialog_title), dialogTitle());
		// Neither failed sign-in left an account behind.
		assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE).length);
	}

	/** Starts the activity and waits for the OAuth exchange to report back on the main thread. */
	private static Activity finishedSignIn(ActivityController<TwitterAuthenticateActivity> controller)
			throws InterruptedException {
		// setup runs the activity through to resume; the loop then sleeps and drains the main
		// looper until the activity finishes, a dialog appears, or 20 seconds pass, and returns in
		// every case so callers assert on what happened.
		Activity activity = controller.setup().get();
		long deadline = System.currentTimeMillis() + 20000;
		while (!activity.isFinishing() && ShadowDialog.getLatestDialog() == null
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static String dialogTitle() {
		// The dialog is read first and the shadow's record then cleared, so the next
		// finishedSignIn does not find this dialog and stop at once.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowDialog.reset();
		return shadowOf(dialog).getTitle().toString();
	}
}
