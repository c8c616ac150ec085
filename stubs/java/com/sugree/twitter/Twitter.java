/*
 * Stand-in for com.sugree.twitter.Twitter, the Twitter OAuth dialog library (not on Maven Central).
 * No page is shown: authorize runs the OAuth 1.0a exchange with twitter4j against the OAuth
 * endpoints its system properties name (twitter4j.oauth.requestTokenURL, authorizationURL,
 * accessTokenURL), takes the verifier from the authorize page's redirect to the callback as a
 * user's "allow" would, and hands the listener the access tokens on the caller's handler.
 */
package com.sugree.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class Twitter {

	public static final String CALLBACK_URI = "twitter://callback";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String SECRET_TOKEN = "secret_token";

	// WebViewClient.ERROR_AUTHENTICATION and ERROR_CONNECT: the codes the dialog reports.
	private static final int ERROR_AUTHENTICATION = -4;
	private static final int ERROR_CONNECT = -6;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onError(DialogError e);

		void onCancel();

		void onDialogDismissed();
	}

	private final int mIcon;
	private String mAccessToken;
	private String mSecretToken;

	public Twitter(int icon) {
		mIcon = icon;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getSecretToken() {
		return mSecretToken;
	}

	public void authorize(Activity activity, final Handler handler, final String consumerKey,
			final String consumerSecret, final DialogListener listener) {
		new Thread("twitter-oauth") {
			@Override
			public void run() {
				final Bundle values = new Bundle();
				DialogError error = null;
				String url = null;
				try {
					twitter4j.Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
							.setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret).build())
							.getInstance();
					RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URI);
					url = requestToken.getAuthorizationURL();
					String verifier = allow(url);
					if (verifier == null) {
						throw new TwitterException("Authorization refused", null, 401);
					}
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					values.putString(ACCESS_TOKEN, accessToken.getToken());
					values.putString(SECRET_TOKEN, accessToken.getTokenSecret());
				} catch (TwitterException e) {
					error = new DialogError(e.getMessage(),
							e.getStatusCode() == 401 ? ERROR_AUTHENTICATION : ERROR_CONNECT, url);
				} catch (IOException e) {
					error = new DialogError(e.getMessage(), ERROR_CONNECT, url);
				}
				final DialogError failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (failure != null) {
							listener.onError(failure);
						} else {
							mAccessToken = values.getString(ACCESS_TOKEN);
							mSecretToken = values.getString(SECRET_TOKEN);
							listener.onComplete(values);
						}
						listener.onDialogDismissed();
					}
				});
			}
		}.start();
	}

	/**
	 * Opens the authorize page and returns the oauth_verifier of its redirect to the callback, or
	 * null when it does not redirect there.
	 */
	private static String allow(String authorizationUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
		connection.setInstanceFollowRedirects(false);
		try {
			String location = connection.getHeaderField("Location");
			return location == null ? null : Uri.parse(location).getQueryParameter("oauth_verifier");
		} finally {
			connection.disconnect();
		}
	}
}
