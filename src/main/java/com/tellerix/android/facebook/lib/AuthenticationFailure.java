/*
 * Checked exception for failed authentication. FacebookAlbum.getPic catches it from
 * FacebookLib.getAuthenticatedLib, and FacebookAttachment.getMedia declares it.
 */
package com.tellerix.android.facebook.lib;

public class AuthenticationFailure extends Exception {

	public AuthenticationFailure() {
		super();
	}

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
