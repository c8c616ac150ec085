/*
 * Receives the result of Authenticate: a ready FourSquareLib, or an error code and message.
 */
package com.tellerix.android.foursquare.lib;

public interface AuthenticationListener {
	public void onAuthenticationSuccess(FourSquareLib fsqLib);
	public void onAuthenticationFailure(int errorCode, String message);
}
