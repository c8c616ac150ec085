package com.tellerix.facebook.sync;

/**
 * Exception to be thrown if problem parsing data
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * executeCommand counts this as a parse exception and ends the whole sync.
	 */
	public ParseException(String message) {
		super(message);
	}
}
