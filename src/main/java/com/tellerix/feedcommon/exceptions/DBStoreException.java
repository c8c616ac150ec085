package com.tellerix.feedcommon.exceptions;

/**
 * Checked exception for data that could not be stored in the local database;
 * AbstractSyncPerformer counts it as a database error of the sync.
 */
public class DBStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBStoreException() {
		super();
	}

	public DBStoreException(Throwable throwable) {
		super(throwable);
	}

}
