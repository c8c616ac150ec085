/*
 * Login-page logic: the URL to load, whether a navigated URL is consumed, and load errors.
 */
package com.tellerix.android.instagram.authentication;

public interface AuthHandler {

    boolean onOverrideUrl(String url);

    String getAuthUrl();

    void onError(int errorCode, String description);
}
