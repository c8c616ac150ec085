package com.tellerix.android.inqtwitterfeedlib;

import android.content.Context;
import android.util.Log;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.social.lib.SocialAccountsManagerProvider;
import com.tellerix.android.twitter.data.Twitter4jWebApi;
import com.tellerix.android.twitter.lib.TwitterContext;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Checks the Twitter account and installs its client and user on TwitterContext. Blocks on the
 * account manager and the network, so callers run it off the main thread.
 */
public class TwitterContextValidator {

	private static final String TAG = TwitterContextValidator.class.getSimpleName();

	public static class AuthResult {
		public boolean isAuthenticated;
		public User currentUser;
	}

	/**
	 * Reads both tokens of the account and installs the client built from them. The user is asked
	 * of the server (verify_credentials) on a full check or when none is known yet. Without an
	 * account, or when the server refuses the tokens (401), the context is emptied and the result
	 * is not authenticated. On any other failure (no network, server error) the tokens still count
	 * as signed in, with the user known so far.
	 */
	public static AuthResult revalidate(Context context, boolean fullCheck) {
		AuthResult result = new AuthResult();
		SocialAccountsManagerProvider accounts = new SocialAccountsManagerProvider(context);
		try {
			String type = TwitterAuthentication.ACCOUNT_TYPE;
			String authToken = accounts.getAuthToken(type, type + ".auth_token", "authtoken");
			String secretToken = accounts.getAuthToken(type, type + ".secret_token", "authtoken");
			Twitter4jWebApi webApi = Twitter4jWebApi.getInstance(authToken, secretToken);
			TwitterContext.setTwitterWebApi(webApi);

			User user = TwitterContext.getCurrentUser();
			if (fullCheck || user == null) {
				user = webApi.getCurrentUser();
				TwitterContext.setCurrentUser(user);
			}
			result.currentUser = user;
			result.isAuthenticated = true;
		} catch (AuthenticationFailure e) {
			Log.d(TAG, "No Twitter account: " + e.getMessage());
			clearContext();
		} catch (TwitterException e) {
			if (e.getStatusCode() == 401) {
				Log.w(TAG, "Twitter refused the account", e);
				clearContext();
			} else {
				Log.w(TAG, "Twitter not reachable, keeping the account", e);
				result.currentUser = TwitterContext.getCurrentUser();
				result.isAuthenticated = true;
			}
		}
		return result;
	}

	private static void clearContext() {
		TwitterContext.setTwitterWebApi(null);
		TwitterContext.setCurrentUser(null);
	}
}
