package com.tellerix.feedcommon.exceptions;

/**
 * Checked exception for a server response that could not be parsed;
 * AbstractSyncPerformer counts it as a parse error of the sync.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

}
