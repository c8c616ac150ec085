/*
 * Checked exception for sync failures: a second start while active, an error after tasks finish,
 * or a wrapped cause.
 */
package com.tellerix.feedcommon.sync;

public final class SyncPerformerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SyncPerformerException() {
	}

	public SyncPerformerException(final Throwable throwable) {
		super(throwable);
	}

	public SyncPerformerException(final String detailMessage) {
		super(detailMessage);
	}

}
