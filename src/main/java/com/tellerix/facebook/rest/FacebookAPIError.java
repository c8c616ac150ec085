package com.tellerix.facebook.rest;

/**
 * {@link FacebookAPIError} is an exception carrying a Facebook error message
 * along with its error code and sub-error code.
 */
public class FacebookAPIError extends Exception {
	
	/**
	 * Graph API code for an invalid or expired access token.
	 */
	public final static int FACEBOOK_AUTH_ERROR = 190;
	
	public final static int FACEBOOK_NO_PERMISSIONS_ERROR = 200;

	private static final long serialVersionUID = 4033779188197886269L;

	private int mErrorCode;
	private int mErrorSubCode;

	/**
	 * The sub-error code defaults to 0 when the response gives none.
	 */
	public FacebookAPIError(String msg, int errorCode) {
		this(msg, errorCode, 0);
	}
	
	public FacebookAPIError(String msg, int errorCode, int subErrorCode) {
		super(msg);
		mErrorCode = errorCode;
		mErrorSubCode = subErrorCode;
	}
	
	public int getErrorCode(){
		return mErrorCode;
	}

	public int getErrorSubcode() {
		return mErrorSubCode;
	}
}
