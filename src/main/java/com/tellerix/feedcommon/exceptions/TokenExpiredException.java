/*
 * Checked exception for an expired token; each constructor only forwards the message and/or cause
 * to Exception.
 */
package com.tellerix.feedcommon.exceptions;

public class TokenExpiredException extends Exception {

	private static final long serialVersionUID = -5927226251122167184L;

	public TokenExpiredException() {
		super();
	}

	public TokenExpiredException(String detailMessage) {
		super(detailMessage);
	}

	public TokenExpiredException(Throwable throwable) {
		super(throwable);
	}

	public TokenExpiredException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
