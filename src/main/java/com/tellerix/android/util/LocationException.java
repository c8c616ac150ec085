package com.tellerix.android.util;

/**
 * Checked exception for a location that is not known (no provider has a last fix).
 */
public class LocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocationException() {
		super();
	}
}
