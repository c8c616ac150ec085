/*
 * Receives Authenticate's asynchronous result: an error code with a message, or a library, which
 * may be null.
 */
package com.tellerix.android.facebook.lib;

public interface AuthenticationListener {
	public void onAuthenticationFailure(int errorCode, String msg);
	public void onAuthenticationSuccess(FacebookLib lib);
}
