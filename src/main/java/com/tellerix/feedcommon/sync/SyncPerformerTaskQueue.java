/*
 * Entry point through which a sync adds tasks to run concurrently.
 */
package com.tellerix.feedcommon.sync;

public interface SyncPerformerTaskQueue {

	void enqueueTask(final SyncPerformerTask syncTask);
}
