/*
 * Callbacks through which an auth handler reports a token, a network failure or an auth error.
 */
package com.tellerix.android.instagram.authentication;

import android.accounts.NetworkErrorException;

public interface AuthCallback {

    void onAuthenticationCompleted(String authToken);

    void onAuthNetworkError(NetworkErrorException e);

    void onAuthError(String error, String error_reason);

}
