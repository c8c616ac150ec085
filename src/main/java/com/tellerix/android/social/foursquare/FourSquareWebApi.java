package com.tellerix.android.social.foursquare;

import android.os.Bundle;

import com.tellerix.android.social.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;

/*
 * This class wraps FourSquare Web api
 */
public class FourSquareWebApi {

	/**
	 * Shared across all callers; the token is global.
	 */
	public final static String CALLBACK_URL = "http://app.example/callback";

	private final static String TAG = FourSquareWebApi.class.getSimpleName();

	// FourSquare application ID
	public final static String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	public static final String FOURSQUARE_API_URL = "https://api.foursquare.com/v2";

	// Optional authentication token added to HTTP request.
	private static String sAuthToken = null;

	/**
	 * Updates FourSquareWebApi internal variables used as authentication
	 * tokens. Those tokens are later used with FourSquare servers, in
	 * each request, for authentication.
	 * This method should be called after authentication with
	 * FourSquare OAuth system.
	 *
	 * @param oAuthToken OAuth token sent with each request
	 */
	public static void setToken(String oAuthToken){
		// The token is static, so the last call wins for every later request from any caller.
		sAuthToken = oAuthToken;
	}

	public static String getToken() {
		return sAuthToken;
	}

	/**
	 * Builds a fresh Bundle per call, so per-request parameters never carry over to other
	 * requests. The token is left out entirely when none is set.
	 */
	private static Bundle getParams() {
		Bundle params = new Bundle();
		if (sAuthToken != null)
			params.putString("oauth_token", sAuthToken);
		return params;
	}

	/**
	 * User information for current logged in user.
	 */
	public static InputStream getUser() throws IOException {
		// "self" asks for the user the token belongs to.
		return getUser("self");
	}

	public static InputStream getUser(String uid) throws IOException {
		Bundle params = getParams();
		return UrlUtils.openUrlStream(FOURSQUARE_API_URL + "/users/" + uid, "GET", params);
	}

	/**
	 * Friends of the current logged in user.
	 */
	public static InputStream getFriends() throws IOException {
		return getFriends(100, 0);
	}

	public static InputStream getFriends(int limit, int page) throws IOException {
		// Limits above 500 are capped. The offset then uses the capped limit: limit 300, page 2
		// gives offset 600.
		if (limit > 500)
			limit = 500;
		Bundle params = getParams();
		params.putString("limit", Integer.toString(limit));
		params.putString("offset", Integer.toString(limit*page));
		return UrlUtils.openUrlStream(FOURSQUARE_API_URL + "/users/self/friends", "GET", params);
	}

	/**
	 * Recent check-ins.
	 */
	public static InputStream getCheckins() throws IOException {
		Bundle params = getParams();
		params.putString("limit", Integer.toString(20));
		return UrlUtils.openUrlStream(FOURSQUARE_API_URL + "/checkins/recent", "GET", params);
	}
}
