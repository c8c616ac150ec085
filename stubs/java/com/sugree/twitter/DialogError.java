/*
 * Stand-in for com.sugree.twitter.DialogError of the Twitter OAuth dialog library (not on Maven
 * Central): an error of the sign-in page, with a WebViewClient error code.
 */
package com.sugree.twitter;

public class DialogError extends Throwable {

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
