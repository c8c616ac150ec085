/*
 * Runs one Facebook sync at a time. It first makes sure the current user is stored, then queues
 * the subclass's initial fetch commands on a three-thread executor. Each response handler can
 * queue further commands there, and post details are fetched in batches. performSync blocks on a
 * latch until the executor reports it is idle, then checks for errors and runs data cleanup. The
 * active flag, the executor and the SyncResult are shared under the instance lock, and any failed
 * command calls shutdownSync, which stops all further work.
 */
package com.tellerix.facebook.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.util.Log;

import com.tellerix.android.commons.executor.Task;
import com.tellerix.android.commons.executor.TasksExecutor;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.data.ServiceBindException;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.rest.FacebookResponseHandler;
import com.tellerix.facebook.rest.FetchPostDetailsCommand;
import com.tellerix.facebook.rest.SyncCurrentUserCommand;
import com.tellerix.facebook.rest.util.FBCommand;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.feedcommon.account.AccountHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractFacebookSyncPerformer {

	/**
	 * Thrown by performSync when a sync is already active, when the current-user sync fails, when
	 * errors were recorded, or when binding to the data service fails.
	 */
	public static final class SyncPerformerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SyncPerformerException() {
			super();
		}


		public SyncPerformerException(Throwable cause) {
			super(cause);
		}

		public SyncPerformerException(String msg){
			super(msg);
		}
	}

	/**
	 * Executor task that runs a plain command through executeCommand on a worker thread; its group
	 * is the unique number assigned when it is queued.
	 */
	private final class CommandTask implements Task {
		private final FBCommand mCommand;
		private final Integer mNumber;

		public CommandTask(FBCommand command, int number) {
			mCommand = command;
			mNumber = number;
		}

		@Override
		public void execute() {
			executeCommand(mCommand);
		}

		@Override
		public Object getTaskGroup() {
			return mNumber;
		}

	}

	/**
	 * Executor task for a response-handler command, so that its handler can queue follow-up
	 * commands and post-detail batches after it runs.
	 */
	private final class ResponseHandlerCommandTask implements Task {

		private final ResponseHandlerCommand mCommand;
		private final Integer mNumber;

		public ResponseHandlerCommandTask(ResponseHandlerCommand command, int number) {
			mCommand = command;
			mNumber = number;
		}

		@Override
		public void execute() {
			executeResponseHandlerCommand(mCommand);
		}

		@Override
		public Object getTaskGroup() {
			return mNumber;
		}
	}

	/**
	 * Forwards the executor's all-jobs-done hook to a listener, which performSync installs to
	 * release its latch.
	 */
	private static final class LocalExecutor extends TasksExecutor {

		private LocalExecutor(int maxThreadsCount) {
			super(maxThreadsCount);
		}


		public interface ExecutionCompletionListener {
			void onExecutionCompleted();
		}
		
		public void setExecutionCompletionListener(ExecutionCompletionListener listener){
			mListener = listener;
		}
		
		private ExecutionCompletionListener mListener;

		@Override
		protected void handleAllJobsDone() {
			Log.d(TAG, "All LocalExecutor jobs are done!");
			// The listener stays null until performSync sets it, so an earlier callback is only
			// logged.
			if(mListener != null){
				mListener.onExecutionCompleted();
			}
		}

	}

	private static final String TAG = AbstractFacebookSyncPerformer.class.getSimpleName();

	private static final boolean LOG = true;

	/**
	 * Post ids per FetchPostDetailsCommand; for example, 12 ids give batches of 5, 5 and 2.
	 */
	private static final int FETCH_POST_DETAIL_BATCH_COUNT = 5;

	private final Context mContext;
	private final FacebookAccount mAccount;

	/**
	 * Supplies an ever-increasing task group number for each queued task; it is never reset, so
	 * numbers keep growing across syncs.
	 */
	private final AtomicInteger mTaskCounter = new AtomicInteger();

	private LocalExecutor mExecutor;

	/**
	 * True between initSync and shutdownSync; stats updates check it under the lock because
	 * shutdownSync nulls mSyncResult.
	 */
	private boolean mSyncActive;

	private SyncResult mSyncResult;

	public AbstractFacebookSyncPerformer(Context context, Account account) {
		mContext = context;
		mAccount = (FacebookAccount) AccountHelper.getAccount(context, FacebookSettings.INSTANCE);

	}

	/**
	 * Rejects a second start while a sync is active; each sync gets a fresh three-thread executor.
	 */
	private synchronized void initSync(SyncResult syncResult) throws SyncPerformerException{
		Log.d(TAG, "initializing sync");
		if(mSyncActive)
			throw new SyncPerformerException("Sync is already active");
		mExecutor = new LocalExecutor(3);
		mSyncResult = syncResult;
		mSyncActive = true;
	}

	/**
	 * A repeated call only logs. Clearing mSyncActive makes later enqueues and executeCommand
	 * calls refuse work, which is how one failing command stops the whole sync.
	 */
	public synchronized void shutdownSync(){
		Log.d(TAG, "shutdown sync");
		if(!mSyncActive){
			Log.d(TAG, "already shutted down");
			return;
		}
		mSyncActive = false;
		if(mExecutor != null){
			Log.d(TAG, "shutting down executor");
			mExecutor.shutdown();
			mExecutor = null;
		}
		mSyncResult = null;
	}

	protected Context getContext(){
		return mContext;
	}

	/**
	 * Perform sync for the current account.
	 *
	 * @param syncResult
	 *            result object collecting sync statistics
	 * @throws SyncPerformerException
	 */
	public void performSync(SyncResult syncResult) throws SyncPerformerException {
		initSync(syncResult);
		
		try {

			//get currently signed in user's id
			Long userId = mAccount.getCurrentUserId(mContext);
			Log.d(TAG, "getting user id");
			
			//if we don't have a user id or if we can't find the user in db we need to 
			//make synchronous rest call to retrieve the user and store it in db
			if(userId == null || getUser(userId) == null){
				if(!executeCommand(new SyncCurrentUserCommand())){
					throw new SyncPerformerException("Error when syncing current user");
				}
			}

			// create a download latch which will only be released when the download of posts has finished
			final CountDownLatch doneSignal = new CountDownLatch(1);
			// The first command can finish before the next is queued, so an idle executor counts
			// only once all initial commands are queued.
			final AtomicBoolean allQueued = new AtomicBoolean();

			// set a listener which is fired when all downloads finished: release the latch!
			mExecutor.setExecutionCompletionListener(new LocalExecutor.ExecutionCompletionListener() {
				public void onExecutionCompleted() {
					Log.d(TAG, "onExecutionCompleted");
					// Idle notifications that arrive before allQueued is set are ignored; with two
					// commands, the first may finish and idle the executor before the second is
					// added.
					if (allQueued.get()) {
						doneSignal.countDown();
					}
				}
			});

			// starting download of posts
			Log.d(TAG, "starting fetch post command");
			ResponseHandlerCommand[] commands = createInitialFetchCommands();
			// With nothing to fetch, the method returns without waiting or cleanup; the finally
			// block still shuts the sync down.
			if (commands == null || commands.length == 0) {
				return;
			}
			for (ResponseHandlerCommand c : commands) {
				enqueResponseCommandInExecutor(c);
			}
			allQueued.set(true);
			// If every task finished before allQueued was set, the listener already fired and was
			// ignored, so this check releases the latch instead of waiting forever. A null
			// executor means a failure has already shut the sync down.
			synchronized (this) {
				if (mExecutor == null || mExecutor.isIdle()) {
					doneSignal.countDown();
				}
			}

			// wait for execution to complete
			Log.d(TAG, "waiting for execution complete");
			doneSignal.await();
			Log.d(TAG, "Finished waiting for all fetch tasks to complete");
			synchronized(this){
				// A failed command clears mSyncActive through shutdownSync, and any counted IO,
				// auth or parse exception makes hasError true; either case throws and skips
				// cleanup.
				if(!mSyncActive || mSyncResult.hasError()){
					throw new SyncPerformerException("Error during sync");
				}
			}
			performCleanup();

			// fail gracefully on interruption, rethrow data service binding errors
		} catch (InterruptedException e) {
			Log.w(TAG, "Waiting for sync to complete was interrupted", e);
		} catch (ServiceBindException e) {
			Log.w(TAG, "We had issues with binding", e);
			throw new SyncPerformerException(e);
		} finally {
			shutdownSync();
		}
	}


	/**
	 * Holds the instance lock throughout, so shutdownSync waits until it finishes. It adds the
	 * rows removed by the data service's cleanup to numDeletes and unbinds in finally once bound.
	 */
	private synchronized void performCleanup() throws InterruptedException, ServiceBindException{

		if(!mSyncActive)
			return;

		final DataService.DataServiceConnection serviceConnection = new DataService.DataServiceConnection(mContext);
		final IDataService dataService = serviceConnection.bind();
		try {
			mSyncResult.stats.numDeletes += dataService.cleanup();
		}
		finally {
			serviceConnection.unbind();
		}
	}
	
	/**
	 * Return a FacebookUser for a specified id from database.
	 */
	private FacebookUser getUser(long id) throws InterruptedException, ServiceBindException {
		final DataService.DataServiceConnection serviceConnection = new DataService.DataServiceConnection(mContext);
		IDataService dataService = null;
		try {
			dataService = serviceConnection.bind();
			return dataService.getUserById(id);
		} finally {
			if (dataService != null) {
				serviceConnection.unbind();
			}
		}
	}

	/**
	 * Subclasses supply the commands that start fetching; null or an empty array ends the sync
	 * without fetching.
	 */
	protected abstract ResponseHandlerCommand[] createInitialFetchCommands();

	/**
	 * A full batch is queued only when the next id arrives, and the remainder is queued after the
	 * loop. If queueing fails because the sync stopped, the remaining ids are dropped and the
	 * final enqueue fails too.
	 */
	private void fetchPostDetails(FacebookResponseHandler handler) {
		List<String> batch = new ArrayList<String>();
		for (String postId : handler.getPostList()) {
			if (batch.size() == FETCH_POST_DETAIL_BATCH_COUNT) {
				if (!enqueCommandInExecutor(new FetchPostDetailsCommand(batch))) {
					break;
				}

				batch.clear();
			}

			batch.add(postId);
		}

		if (!batch.isEmpty())
			enqueCommandInExecutor(new FetchPostDetailsCommand(batch));
	}

	/**
	 * Runs on the calling thread, either a worker or performSync's own thread. It returns false
	 * without running if the sync has stopped. Any exception, including types that have no stat
	 * counter, shuts down the whole sync and returns false.
	 */
	private boolean executeCommand(FBCommand command) {

		synchronized(this){
			if(!mSyncActive)
				return false;
		}

		try {

			Log.d(TAG, "Execute command start: "+command);
			command.execute(mContext, 0);
			Log.d(TAG, "Execute command finish: "+command);

			return true;

		} catch (IOException e) {
			Log.w(TAG, "error fetching new media", e);
			synchronized(this){
				if(mSyncActive){
					mSyncResult.stats.numIoExceptions++;
				}
			}
		} catch (TokenExpiredException e) {
			Log.w(TAG, "error fetching new media", e);
			synchronized(this){
				if(mSyncActive){
					// An auth failure also invalidates the account's access token and removes the
					// account from AccountManager.
					mSyncResult.stats.numAuthExceptions++;
					AccountManager am = AccountManager.get(mContext);
					am.invalidateAuthToken("com.tellerix.android.facebook", mAccount.getAccessToken());
					am.removeAccount(mAccount.getAccount(), null, null);
				}
			}
		} catch (ParseException e) {
			Log.w(TAG, "error fetching new media", e);
			synchronized(this){
				if(mSyncActive){
					mSyncResult.stats.numParseExceptions++;
				}
			}

		} catch (Exception e) {
			Log.w(TAG, "error fetching new media", e);
		}

		Log.e(TAG, "Error while executing command");
		shutdownSync();
		return false;
	}

	/**
	 * Attaches mCommandExecutor before running so the handler can queue follow-ups; on success it
	 * adds the handler's insertion count and queues detail batches from its post list.
	 */
	private void executeResponseHandlerCommand(ResponseHandlerCommand command) {
		final FacebookResponseHandler response = command.getResponseHandler();
		response.setCommandExecutor(mCommandExecutor);

		if (executeCommand(command)) {
			synchronized(this){
				if(mSyncActive){
					mSyncResult.stats.numInserts += response.getInsertionsCount();
				}
			}
			Log.d(TAG, "fetching post details");
			fetchPostDetails(response);
		}
	}

	/**
	 * Synchronized with shutdownSync, so mExecutor is non-null whenever mSyncActive is true here;
	 * returns false once the sync has stopped.
	 */
	private synchronized boolean enqueCommandInExecutor(FBCommand command) {
		Log.d(TAG, "enqueCommandInExecutor "+command);
		if(mSyncActive){
			mExecutor.addTask(new CommandTask(command, mTaskCounter.incrementAndGet()));
			return true;
		}
		Log.d(TAG, "failed to enqueCommandInExecutor "+command);
		return false;
	}

	/**
	 * Used both for the initial commands and for commands that response handlers request through
	 * mCommandExecutor.
	 */
	private synchronized boolean enqueResponseCommandInExecutor(ResponseHandlerCommand command){
		Log.d(TAG, "enqueResponseCommandInExecutor "+command);
		if(mSyncActive){
			mExecutor.addTask(new ResponseHandlerCommandTask(command, mTaskCounter.incrementAndGet()));
			return true;
		}
		Log.d(TAG, "failed to enqueResponseCommandInExecutor "+command);
		return false;
	}

	/**
	 * Given to each response handler; it routes the commands the handler requests into the
	 * executor, where they are refused after shutdown.
	 */
	private final FacebookResponseHandler.CommandExecutor mCommandExecutor = new FacebookResponseHandler.CommandExecutor() {
		@Override
		public void onExecuteCommand(ResponseHandlerCommand command) {

			Log.d(TAG, "onExecuteCommand: " + command);
			enqueResponseCommandInExecutor(command);
		}
	};

}
