/*
 * Per-step counts of inserted and deleted records, merged into Android's SyncStats once the step
 * completes.
 */
package com.tellerix.feedcommon.sync;

import android.content.SyncStats;

public final class SyncRecordStats {

	private int mNumInserts;
	private int mNumDeletes;

	/*package*/ SyncRecordStats() {
	}

	/**
	 * Returns the running total after adding, e.g. totals of 2 then +3 returns 5.
	 */
	public int addInserts(final int numInserts) {
		mNumInserts += numInserts;
		return mNumInserts;
	}

	public int addDeletes(final int numDeletes) {
		return mNumDeletes += numDeletes;
	}

	/* package */void addToSyncResult(final SyncStats stats) {
		// Adds rather than overwrites, so several steps accumulate into one SyncResult.
		stats.numInserts += mNumInserts;
		stats.numDeletes += mNumDeletes;
	}
}
