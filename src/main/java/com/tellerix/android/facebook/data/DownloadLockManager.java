/*
 * Coordinates exclusive downloads through a lock row that a content provider exposes at the
 * download URI plus a lock path segment. query reads its state, lock inserts it and unlock deletes
 * it. waitAndLock polls lock on a pooled background thread until it wins or gets a final answer. A
 * lock older than LOCK_TIMEOUT is treated as abandoned and replaced.
 */
package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.tellerix.android.facebook.util.CursorUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadLockManager {
	
	private static final String TAG = DownloadLockManager.class.getSimpleName(); 
	private static final boolean D = false;
	
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	
	
	/**
	 * Lock timeout in milliseconds
	 */
	private static final long LOCK_TIMEOUT = 20000;

	/**
	 * Status of the lock
	 */
	public enum LockStatus {
		LOCK_CREATED,
		LOCK_REMOVED,
		LOCK_FAILED,
		ALREADY_LOCKED,
		ALREADY_LOCKED_EXPIRED
		;
	}
	
	private static Uri getLockUri(Uri downloadUri) {
		return downloadUri.buildUpon().appendEncodedPath("lock").build();
	}
	
	public static LockStatus query(Context context, Uri downloadUri) {
		Uri lockUri = getLockUri(downloadUri);
		Cursor c = context.getContentResolver().query(lockUri, null, null, null, null);
		try {
			// No cursor or no row means the provider gave no lock state, reported as LOCK_FAILED.
			if (c == null || !c.moveToNext()) {
				return LockStatus.LOCK_FAILED;
			}
			// A missing lock column reads as -1 and, like any value other than 1, means no lock is
			// held.
			int lockStatus = CursorUtils.getIntColumn(c, "lock", -1);
			if (lockStatus != 1) {
				return LockStatus.LOCK_REMOVED;
			}
			// A missing lock_time reads as 0, so a set lock without a time is always older than
			// the 20000 ms timeout and counts as expired.
			long lockTime = CursorUtils.getLongColumn(c, "lock_time", 0L);
			long currentTime = System.currentTimeMillis();
			if (currentTime -lockTime > LOCK_TIMEOUT) {
				return LockStatus.ALREADY_LOCKED_EXPIRED;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return LockStatus.ALREADY_LOCKED;
	}
	
	public static LockStatus lock(Context context, Uri downloadUri) {
		LockStatus status = query(context, downloadUri);
		if (status == LockStatus.LOCK_FAILED) {
			return status;
		}
		if (status == LockStatus.ALREADY_LOCKED) {
			return status;
		}
		if (status == LockStatus.ALREADY_LOCKED_EXPIRED) {
			/* remove the existing lock since it has expired */
			unlock(context, downloadUri);
		}
		Uri lockUri = getLockUri(downloadUri);
		// A null result is taken to mean another client inserted the lock first; LOCK_REMOVED also
		// falls through to this insert.
		Uri resultUri = context.getContentResolver().insert(lockUri, new ContentValues());
		if (resultUri != null) {
			return LockStatus.LOCK_CREATED;
		} else {
			return LockStatus.ALREADY_LOCKED;
		}
	}
	
	public static void unlock(Context context, Uri downloadUri) {
		Uri lockUri = getLockUri(downloadUri);
		context.getContentResolver().delete(lockUri, null, null);
	}
	
	public static LockStatus waitAndLock(final Context context, final Uri downloadUri) {
		LockStatus lockStatus = LockStatus.LOCK_FAILED;
		try {
			Future<LockStatus> future = executor.submit(new Callable<LockStatus>() {
				/**
				 * Repeatedly attempts to acquire the lock
				 */
				@Override
				public LockStatus call() throws Exception {
					// lock returns only LOCK_FAILED, ALREADY_LOCKED or LOCK_CREATED, so this loop
					// ends with LOCK_CREATED or LOCK_FAILED, retrying every 100 ms while the lock
					// is held.
					for ( ;; ) {
						LockStatus status = DownloadLockManager.lock(context, downloadUri);
						if (status == LockStatus.ALREADY_LOCKED) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								/* the caller stopped waiting, so give up without locking */
								return LockStatus.LOCK_FAILED;
							}
							continue;
						} else {
							/* won the lock or no need to wait */
							return status;
						}
					}
				}
			});
			try {
				lockStatus = future.get();
			} catch (InterruptedException e) {
				// Interrupts the polling thread so it stops retrying instead of taking the lock
				// after the caller has given up.
				future.cancel(true);
				throw e;
			}
		} catch (InterruptedException e) {
			// Interruption, and errors thrown inside lock, both leave the result at LOCK_FAILED.
			Log.e(TAG, "Error while waiting for lock", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Error while waiting for lock", e);
		}
		return lockStatus;
	}
}
