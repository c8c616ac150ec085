/*
 * Drives sign-in as the account manager would. The test binds AuthenticationService, asks its
 * authenticator binder to add an account, and opens the login screen from the intent it answers
 * with. It then hands the screen's WebViewClient the URLs the page would load. mResponse records
 * every result and error Bundle in mResults in arrival order, so once the login intent is removed,
 * index 0 holds the screen's own answer. Tests cover a token redirect, a refused sign-in and a
 * page that fails to load.
 */
package com.tellerix.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import com.tellerix.android.instagram.authentication.AuthenticationService;
import com.tellerix.android.instagram.authentication.InstagramAuthActivity_;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

/** Sign-in through the account authenticator and the OAuth page the local server plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class InstagramSignInTest {

	private static final String TYPE = "com.tellerix.android.instagram";

	private LocalServer mServer;
	/**
	 * Shared by the response stub and the tests. Results and errors land in one list so tests can
	 * read either at index 0.
	 */
	private final List<Bundle> mResults = new ArrayList<Bundle>();
	private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
		@Override
		public void onResult(Bundle result) {
			mResults.add(result);
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			// The error code goes into a Bundle under KEY_ERROR_CODE, so a cancel is read the same
			// way as a result.
			Bundle error = new Bundle();
			error.putInt(AccountManager.KEY_ERROR_CODE, code);
			mResults.add(error);
		}
	};

	@Before
	public void startServer() throws Exception {
		mServer = LocalServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The account manager asks the app's authenticator to add an account; the screen it names opens. */
	private InstagramAuthActivity_ openLoginFromAuthenticator() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the authenticator is called.
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				service.onBind(new Intent("android.accounts.AccountAuthenticator")));
		authenticator.addAccount(mResponse, TYPE, null, null, new Bundle());
		// remove(0) takes the login intent out, so the screen's later result is at index 0.
		Intent login = mResults.remove(0).getParcelable(AccountManager.KEY_INTENT);
		assertNotNull(login);
		return Robolectric.buildActivity(InstagramAuthActivity_.class, login).setup().get();
	}

	private static WebView webView(Activity activity) {
		// The web view is the root view of the auth fragment.
		return (WebView) activity.getFragmentManager().findFragmentById(R.id.instagram_auth_fragment).getView();
	}

	@Test
	public void theOAuthRedirectCreatesTheAccountAndSchedulesSync() throws Exception {
		InstagramAuthActivity_ activity = openLoginFromAuthenticator();
		WebView webView = webView(activity);
		// The screen has already loaded an authorize URL, and it must point at the local server.
		String authUrl = shadowOf(webView).getLastLoadedUrl();
		assertTrue(authUrl, authUrl.startsWith(mServer.url()));

		// The WebView would follow the server's answer to the app's callback URL.
		HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
		// Redirects are not followed, so the Location header still holds the callback URL.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		assertTrue(redirect, redirect.startsWith("http://instagram_auth#access_token="));
		// true means the client handles the callback itself instead of letting the web view load
		// it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		AccountManager am = AccountManager.get(activity);
		Account account = am.getAccountsByType(TYPE)[0];
		assertEquals(redirect.substring(redirect.indexOf('=') + 1), am.peekAuthToken(account, "default"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The screen's answer to the authenticator names the new account.
		assertEquals(account.name, mResults.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
		// Sign-in enables automatic sync, adds a periodic sync every 3600 seconds and requests one
		// sync now.
		assertTrue(ContentResolver.getSyncAutomatically(account, InstagramHost.AUTHORITY));
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, InstagramHost.AUTHORITY).get(0).period);
		assertEquals(1, ShadowContentResolver.getStatus(account, InstagramHost.AUTHORITY).syncRequests);
		assertEquals("com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aRefusedSignInClosesTheScreenWithoutAnAccount() throws Exception {
		InstagramAuthActivity_ activity = openLoginFromAuthenticator();
		WebView webView = webView(activity);
		// The error callback carries no token, which the screen must treat as a refusal.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://instagram_auth?error=access_denied&error_reason=user_denied"));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(0, AccountManager.get(activity).getAccountsByType(TYPE).length);
		// The authenticator's caller gets ERROR_CODE_CANCELED through onError.
		assertEquals(AccountManager.ERROR_CODE_CANCELED, mResults.get(0).getInt(AccountManager.KEY_ERROR_CODE));
	}

	@Test
	public void aPageThatFailsToLoadShowsTheNoNetworkDialogWhoseOkClosesTheScreen() throws Exception {
		InstagramAuthActivity_ activity = openLoginFromAuthenticator();
		WebView webView = webView(activity);
		// Reports a host-lookup failure for the URL the screen last loaded.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
				"net::ERR_NAME_NOT_RESOLVED", shadowOf(webView).getLastLoadedUrl());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.instagram_no_network_connection_dialog_message),
				shadowOf(dialog).getMessage().toString());
		// The dialog alone does not close the screen; only its button does.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling lets the work posted by the button's click run before the screen is checked.
		InstagramHost.idle();
		assertTrue(activity.isFinishing());
		assertEquals(0, AccountManager.get(activity).getAccountsByType(TYPE).length);
	}
}
