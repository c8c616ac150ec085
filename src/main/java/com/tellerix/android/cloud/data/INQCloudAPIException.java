/*
 * Checked exception that carries an integer reason code and an error-type string, in addition to
 * the usual message and cause.
 */
package com.tellerix.android.cloud.data;

public class INQCloudAPIException extends Exception {
	private static final long serialVersionUID = 8077063437437851422L;
	
	/**
	 * The no-argument and Throwable-only constructors leave these defaults in place, so the reason
	 * code reads as 0 and the error type as an empty string.
	 */
	private int mReasonCode = 0;
	private String mErrorType = "";

	public INQCloudAPIException() {
	}

	public INQCloudAPIException(int reasonCode, String errorType, String detailMessage) {
		super(detailMessage);
		this.mReasonCode = reasonCode;
		this.mErrorType = errorType;
	}

	public INQCloudAPIException(int reasonCode, String errorType, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.mReasonCode = reasonCode;
		this.mErrorType = errorType;
	}

	public INQCloudAPIException(Throwable throwable) {
		super(throwable);
	}

	public int getReasonCode() {
		return mReasonCode;
	}

	public String getErrorType() {
		return mErrorType;
	}	
}
