// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookOperationCanceledException:
// the user cancelled the login.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
