// Stand-in for the old Facebook Android SDK class com.facebook.android.DialogError: the login
// dialog failed to load.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;
	private final String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getFailingUrl() {
		return mFailingUrl;
	}
}
