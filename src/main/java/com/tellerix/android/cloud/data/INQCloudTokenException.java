/*
 * Plain checked exception with no fields of its own; each constructor passes its message, its
 * cause, or both straight to Exception.
 */
package com.tellerix.android.cloud.data;

public class INQCloudTokenException extends Exception {

	private static final long serialVersionUID = 4420630079450571283L;

	public INQCloudTokenException() {
	}

	public INQCloudTokenException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public INQCloudTokenException(String detailMessage) {
		super(detailMessage);
	}

	public INQCloudTokenException(Throwable throwable) {
		super(throwable);
	}	
}
