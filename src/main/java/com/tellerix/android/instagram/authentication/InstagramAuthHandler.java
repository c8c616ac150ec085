/*
 * Builds the Instagram authorize URL and reads the result out of the redirect URL the WebView
 * navigates to. With response_type=token the token comes back after the "#access_token=" marker,
 * and errors come back as error and error_reason query parameters. Each result is passed to the
 * AuthCallback given at construction.
 */
package com.tellerix.android.instagram.authentication;

import android.accounts.NetworkErrorException;
import android.net.Uri;

public class InstagramAuthHandler implements AuthHandler {

    private final static String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URL = "http://instagram_auth";
    private static final String PERMISSIONS = "basic+comments+likes+relationships";
    /**
     * Built once when the class loads; the system property soho.instagram.auth.url can replace the
     * authorize endpoint, and the query string is appended to it.
     */
    private static final String AUTH_URL =
        System.getProperty("soho.instagram.auth.url", "https://instagram.com/oauth/authorize/") + "?client_id=" + CLIENT_ID +
        "&redirect_uri=" + REDIRECT_URL +
        "&response_type=token" +
        "&scope=" + PERMISSIONS;
    private static final String TOKEN_URL_PART = "#access_token=";
    private static final String ERROR_PARAM = "error";
    private static final String ERROR_REASON_PARAM = "error_reason";

    private final AuthCallback mCallback;

    public InstagramAuthHandler(AuthCallback callback) {

        mCallback = callback;
    }


    @Override
    public boolean onOverrideUrl(String url) {

        boolean result = false;

        // URLs that do not start with the redirect prefix, and null, return false so the WebView
        // loads them normally.
        if (url != null && url.startsWith(REDIRECT_URL)) {

            int tokenStart = url.indexOf(TOKEN_URL_PART);
            if (tokenStart > -1) {
                // Takes everything after the marker. For a URL ending "#access_token=abc",
                // tokenStart points at '#' and the token is "abc"; any text following the token is
                // kept as well.
                mCallback.onAuthenticationCompleted(url.substring(tokenStart +
                        TOKEN_URL_PART.length()));

            } else {

                Uri callbackUri = Uri.parse(url);
                // getQueryParameter returns null for a missing parameter, so either value passed
                // on may be null.
                String error = callbackUri.getQueryParameter(ERROR_PARAM);
                String error_reason = callbackUri.getQueryParameter(ERROR_REASON_PARAM);
                mCallback.onAuthError(error, error_reason);
            }

            // Any redirect URL is consumed, whether it carried a token or an error.
            result = true;
        }

        return result;
    }

    @Override
    public String getAuthUrl() {

        return AUTH_URL;
    }

    @Override
    public void onError(int errorCode, String description) {

        // The error code is dropped; only the description reaches the callback.
        mCallback.onAuthNetworkError(new NetworkErrorException(description));
    }
}
