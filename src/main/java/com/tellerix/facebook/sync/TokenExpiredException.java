/*
 * Checked exception; sync counts it as an auth failure and removes the account.
 */
package com.tellerix.facebook.sync;

public class TokenExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenExpiredException(String message) {
		super(message);
	}

}
