/*
 * Checked exception carrying the message built from a non-200 response meta.
 */
package com.tellerix.android.instagram.rest;

public class InstagramAPIError extends Exception {
	private static final long serialVersionUID = 4033779188197886269L;

	public InstagramAPIError(String message) {
        super(message); 
    }
}
