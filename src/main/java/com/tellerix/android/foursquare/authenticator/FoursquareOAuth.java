/*
 * Reads the client settings from string resources once, at construction, then builds the
 * token-request URL and extracts the token from the redirect URL. FoursquareAuthActivity matches
 * redirects by comparing their scheme with getCallbackUri, then passes the full URL to
 * getAccessToken.
 */
package com.tellerix.android.foursquare.authenticator;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.tellerix.android.facebook.R;

public class FoursquareOAuth {
	private static final String accessTokenFragment = "#access_token=";

	private boolean touchDisplay;
	private String consumerKey;
	private String consumerSecret;
	private String authenticationUrl;
	private Uri callbackUri;
	private Context context;
	
	public FoursquareOAuth(Context context) {
		this.context = context;
		setOAuthPreferences();
	}
	
	private void setOAuthPreferences() {
		Resources res = context.getResources();
		consumerKey = res.getString(R.string.consumerKey);
		consumerSecret = res.getString(R.string.consumerSecret);
		authenticationUrl = res.getString(R.string.authenticationUrl);
		callbackUri = Uri.parse(res.getString(R.string.oauthCallbackUri));
		// parseBoolean gives true only for "true" in any case; any other text gives false.
		touchDisplay = Boolean.parseBoolean(res.getString(R.string.touch));
	}
	
	public Uri getCallbackUri() {
		return callbackUri;
	}
	
	public String getAuthenticationURL() {
		String query = "";
		if (touchDisplay) {
			query = "&display=touch";
		}
		// The redirect URI is appended as its string form with no extra encoding; with
		// touchDisplay set, "&display=touch" ends the URL.
		return authenticationUrl + "?client_id=" + consumerKey + "&response_type=token&redirect_uri=" + callbackUri + query;
	}
	
	public String getAccessToken(String url) {
		int index = url.indexOf(accessTokenFragment);
		String token = null;
		if (index > -1) {
			token = url.substring(index + accessTokenFragment.length(), url.length());
		}
		return token;
	}
}
