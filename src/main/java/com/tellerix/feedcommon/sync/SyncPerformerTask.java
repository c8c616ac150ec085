package com.tellerix.feedcommon.sync;

import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;

import java.io.IOException;

public interface SyncPerformerTask {

	/**
	 * Returns the group object that is associated with this task.
	 * All tasks that operate on same logic group should return the same object.
	 * @return A non-null group object
	 */
	Object getTaskGroup();

	/**
	 * Runs on an executor thread. Stats are merged only if this returns normally, and any
	 * exception ends the whole sync.
	 */
	void execute(final SyncRecordStats syncRecordStats) throws SyncPerformerException, IOException, DBStoreException, ParseException, TokenExpiredException;
}
