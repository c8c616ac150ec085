/*
 * A checked exception for authentication failures, optionally carrying a message and a cause, that
 * each constructor passes straight to Exception.
 */
package com.tellerix.android.foursquare.lib;

public class AuthenticationFailure extends Exception {
	
	public AuthenticationFailure() {}
	
	public AuthenticationFailure(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public AuthenticationFailure(String detailMessage) {
		super(detailMessage);
	}
	
	public AuthenticationFailure(Throwable throwable) {
		super(throwable);
	}

}
