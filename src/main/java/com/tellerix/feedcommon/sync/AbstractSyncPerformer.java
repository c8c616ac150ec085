package com.tellerix.feedcommon.sync;

import android.content.Context;
import android.content.SyncResult;
import android.util.Log;

import com.tellerix.android.commons.executor.Task;
import com.tellerix.android.commons.executor.TasksExecutor;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * An abstract sync performer. It takes care of multi-threaded requests management
 * and it makes sure that all started requests will be handled, even though some of
 * them may not be executed normally. So, synchronized methods called from any of
 * the threads will make sure that nothing will be executed after end of sync has
 * been called.
 *
 */
public abstract class AbstractSyncPerformer {

	private static final String TAG = AbstractSyncPerformer.class.getSimpleName();

	private static final boolean LOG = false;

	private final Context mContext;

	/**
	 * The executor is recreated for every sync in initSync and nulled on shutdown. It is volatile
	 * because the task queue reads it from other threads.
	 */
	private volatile LocalExecutor mExecutor;

	private volatile SyncResult mSyncResult;

	/**
	 * This flag is read and changed only under this object's lock. Checking it inside a
	 * synchronized block ensures that mSyncResult is still attached.
	 */
	private volatile boolean mSyncActive;
	
	/**
	 * @param context The context associated with this sync performer
	 */
	public AbstractSyncPerformer(final Context context) {
		mContext = context;
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	/**
	 * Prepare environment for sync, it will be called at beginning of sync.
	 * Should be called only from #performSync(SyncResult) method.
	 * @param results The sync result holder (from SyncAdapter#onPerformSync(..)).
	 * @throws SyncPerformerException if initialization was performed already.
	 */
	private synchronized void initSync(final SyncResult results) throws SyncPerformerException {
		// Only one sync may run per instance at a time, so a second concurrent performSync fails
		// here and leaves the running one untouched.
		if (mSyncActive) {
			throw new SyncPerformerException("Sync is already active");
		}

		// Limit the max concurrent running threads
		mExecutor = new LocalExecutor(3);
		mSyncResult = results;
		mSyncActive = true;
	}

	/**
	 * Should be called in case if we need to shut down sync procedure.
	 * No additional operations will be attempted after this method call.
	 */
	public synchronized void shutdownSync() {
		// Calling this more than once is harmless. It runs from the finally in performSync and
		// from any task that fails.
		if (mSyncActive) {
			mSyncActive = false;
			// shut down all threads
			if (mExecutor != null) {
				mExecutor.shutdown();
				mExecutor = null;
			}
			mSyncResult = null;
		}
	}

	/**
	 * Performs sync procedure.
	 * @param results
	 */
	public final void performSync(final SyncResult results) throws SyncPerformerException {
		// This call is outside the try, so a rejected second call never reaches the finally and
		// cannot shut down the active sync.
		initSync(results);
		try {
			final SyncRecordStats syncRecordStats = new SyncRecordStats();
			onBeforeSync(syncRecordStats);
			onMultithreadedSync(new LocalSyncPerformerTaskQueue());

			// Blocks until the executor reports that all jobs are done. If nothing was queued, the
			// executor is already idle and this returns at once.
			mExecutor.waitForTasksToComplete();
			
			synchronized (this) {
				// A failed task clears mSyncActive, or a handler marks the result, and either one
				// skips onAfterSync. The exception thrown here is caught by the last catch and
				// rethrown wrapped.
				if (!mSyncActive || mSyncResult.hasError()) {
					throw new SyncPerformerException();
				}
			}
			onAfterSync(syncRecordStats);
			addSyncResults(syncRecordStats);
		} catch (final InterruptedException e) {
			Log.w(TAG, "Waiting for sync to complete was interrupted", e);
			return;
		} catch (final DBStoreException e) {
			onDBStoreException(e);
			return;
		} catch (final IOException e) {
			onIOException(e);
			return;
		} catch (final TokenExpiredException e) {
			onTokenExpiredException(e);
			return;
		} catch (final ParseException e) {
			onParseException(e);
			return;
		} catch (final Exception e) {
			throw new SyncPerformerException(e);
		} finally {
			shutdownSync();
		}
	}

	/**
	 * This is synchronized because up to three worker threads merge counts into the shared
	 * SyncResult. Counts that arrive after shutdown are dropped.
	 */
	private synchronized void addSyncResults(final SyncRecordStats syncRecordStats) {
		if (mSyncActive) {
			syncRecordStats.addToSyncResult(mSyncResult.stats);
		}
	}
	
	private synchronized void onDBStoreException(final DBStoreException e) {
		// Database error - wait for retry.
		Log.w(TAG, "error fetching new media", e);
		if (mSyncActive) {
			mSyncResult.databaseError = true;
		}
	}

	private synchronized void onIOException(final IOException e) {
		// Network error - wait for retry.
		Log.w(TAG, "error fetching new media", e);
		if (mSyncActive) {
			mSyncResult.stats.numIoExceptions += 1;
		}
	}

	/**
	 * Unlike the other handlers, this one is protected so subclasses can override it. An override
	 * is synchronized only if it declares it.
	 */
	protected synchronized void onTokenExpiredException(final TokenExpiredException e) {
		// Authentication component was at error state
		Log.w(TAG, "error fetching new media", e);
		// There is no reason to retry until user re-authenticate
		if (mSyncActive) {
			mSyncResult.stats.numAuthExceptions += 1;
		}
	}

	private synchronized void onParseException(final ParseException e) {
		Log.w(TAG, "error fetching new media", e);
		if (mSyncActive) {
			mSyncResult.stats.numParseExceptions += 1;
		}
	}

	/**
	 * Will be called before actual sync will start.
	 * May perform its own synchronization to sync with other remote sync performers.
	 */
	protected void onBeforeSync(final SyncRecordStats syncRecordStats) throws SyncPerformerException, IOException, DBStoreException, ParseException, TokenExpiredException {
		// Nothing to do here by default
	}

	/**
	 * Will be called if sync was performed successfully.
	 */
	protected void onAfterSync(final SyncRecordStats syncRecordStats) throws SyncPerformerException, IOException, DBStoreException, ParseException, TokenExpiredException {
		// Nothing to do here by default
	}

	/**
	 * Performs multi-threaded sync procedure.
	 * Sync procedure will be performed after {@code onBeforeSync()} but before {@code onAfterSync()}.
	 */
	protected abstract void onMultithreadedSync(final SyncPerformerTaskQueue asyncSyncPerformer) throws SyncPerformerException;



	/**
	 * The latch opens only once, so each executor instance serves exactly one sync.
	 */
	private final class LocalExecutor extends TasksExecutor {

		private final CountDownLatch mDoneSignal = new CountDownLatch(1);

		private volatile boolean mAllTasksEnqueued;

		private LocalExecutor(final int maxThreadsCount) {
			super(maxThreadsCount);
		}

		@Override
		protected void handleAllJobsDone() {
			if (mAllTasksEnqueued) {
				mDoneSignal.countDown();
			}
		}

		public void waitForTasksToComplete() throws InterruptedException {
			mAllTasksEnqueued = true;
			if (!isIdle()) {
				mDoneSignal.await();
			}
		}
	}

	/**
	 * Feeds a task's counts and failures into the shared SyncResult.
	 */
	private final class SyncPerformerTaskDecorator implements Task {

		private final SyncPerformerTask mTask;

		public SyncPerformerTaskDecorator(final SyncPerformerTask task) {
			mTask = task;
		}

		@Override
		public void execute() {
			// The lock is released before the task runs, so shutdown can still happen while it
			// runs. The handlers check mSyncActive again.
			synchronized (AbstractSyncPerformer.this) {
				// sync may have been shut down in between
				if (!mSyncActive) {
					return;
				}
			}
			
			try {
				// Stats are kept per task and merged only on success, so a failing task adds no
				// inserts or deletes.
				final SyncRecordStats syncRecordStats = new SyncRecordStats();
				mTask.execute(syncRecordStats);

				addSyncResults(syncRecordStats);
				
				return;

			} catch (final DBStoreException e) {
				AbstractSyncPerformer.this.onDBStoreException(e);
			} catch (final IOException e) {
				AbstractSyncPerformer.this.onIOException(e);
			} catch (final TokenExpiredException e) {
				AbstractSyncPerformer.this.onTokenExpiredException(e);
			} catch (final ParseException e) {
				AbstractSyncPerformer.this.onParseException(e);
			} catch (final Exception e) {
				// Unexpected exceptions are only logged, but the shutdown below still makes
				// performSync fail.
				Log.e(TAG, "Unhandled exception during task execution " + mTask, e);
			} 
			
			// error, stop everything to avoid any further exceptions
			AbstractSyncPerformer.this.shutdownSync();
		}

		@Override
		public Object getTaskGroup() {
			return mTask.getTaskGroup();
		}
		
		@Override
		public String toString() {
			return mTask.toString();
		}
	}
	
	private final class LocalSyncPerformerTaskQueue implements SyncPerformerTaskQueue {

		@Override
		public void enqueueTask(final SyncPerformerTask syncTask) {
			synchronized (AbstractSyncPerformer.this) {
				// sync may have been shut down in between
				if (!mSyncActive) {
					return;
				}
			
				// Tasks enqueued after shutdown are dropped silently.
				mExecutor.addTask(new SyncPerformerTaskDecorator(syncTask));
			}
		}
	}
}
