package com.tellerix.android.commons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import com.tellerix.android.commons.executor.Task;
import com.tellerix.android.commons.executor.TasksExecutor;

/**
 * The idea of the service is to perform multithreading and use event based algorithm: service will stop as soon as
 * all events are finished.
 * 
 */
public abstract class MultithreadingService<ExecutionKey> extends Service {

    private static final String TAG = "MultithreadingService";

    private static final boolean DEBUG = false;

    private static final String EXTRA_FINAL_CHECK = "MultithreadingService.finalCheck";

    private static final String EXTRA_STOP_SELF = "MultithreadingService.stopSelf";

    private static final String EXTRA_ATTEMPT_NUMBER = "MultithreadingService.attemptNumber";

    public static final String EXTRA_RETRIES_PATTERN = "MultithreadingService.retriesPattern";

    private static final AtomicInteger sRetryRequestCodes = new AtomicInteger((int) System.currentTimeMillis());

    private TasksExecutor mExecutor;

    private volatile Thread mDeinitializationThread;

    private AlarmManager mAlarmManager;

    @Override
    public IBinder onBind(Intent intent) {
        throw new IllegalStateException("biding is not supported");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Default for ordinary commands: if the process is killed, queued command intents are
        // delivered again.
        int result = START_REDELIVER_INTENT;

        // The executor is built lazily because onDestroy drops it, so a restarted service gets a
        // fresh one.
        if (mExecutor == null) {
            mExecutor = new MyExecutor(getThreadsCount());
        }

        // Sent by handleAllJobsDone through startService, so this idle check runs in order with
        // newly arriving commands; a command queued in between keeps the service busy.
        // A null intent means a sticky restart; it is handled like a final check.
        if (intent == null || intent.hasExtra(EXTRA_FINAL_CHECK)) {
            if (DEBUG)
                Log.d(TAG, "On final check");

            if (mExecutor.isIdle()) {
                result = START_STICKY;
                startDeinitialization();
            }
        } else if (intent.hasExtra(EXTRA_STOP_SELF)) {
            // Stops only if no work came in and deinitialization has finished; stopSelf(startId)
            // is ignored when a later start id exists, so newer commands keep the service alive.
            if (mExecutor.isIdle() && mDeinitializationThread == null) {
                if (DEBUG)
                    Log.d(TAG, "Stopping self");

                result = START_NOT_STICKY;
                stopSelf(startId);
            }
        } else {
            queueCommand(intent);
        }

        return result;
    }

    private void startDeinitialization() {
        if (mDeinitializationThread == null) {
            mDeinitializationThread = new Thread() {
                @Override
                public void run() {
                    try {
                        deinitialize();
                    } finally {
                        // Cleared in finally so a throwing deinitialize cannot block later runs;
                        // cleared before the stop request so the stop check sees no running
                        // deinitialization.
                        mDeinitializationThread = null;
                    }

                    // The executor is null if the service was destroyed while deinitialize ran.
                    if (mExecutor == null || mExecutor.isIdle()) {
                        Intent intent = new Intent(MultithreadingService.this, MultithreadingService.this.getClass());
                        intent.putExtra(EXTRA_STOP_SELF, true);
                        ComponentName fail = MultithreadingService.this.startService(intent);
                        // startService returns null when the service cannot be found.
                        if (fail == null)
                            throw new IllegalStateException("Failed to start service using " + intent);
                    }
                }
            };

            if (DEBUG)
                Log.d(TAG, "Starting deinitialization");

            mDeinitializationThread.start();
        } else {
            if (DEBUG)
                Log.d(TAG, "Not starting deinitialization: already running");
        }
    }

    /**
     * Will be called on a separate thread once all queued intents were handled.
     * 
     * This method should recycle services without setting internal fields to <code>null</code> as new
     * intents can and will arrive after this method call. Resources released here should be recreated lazily
     * inside {@link #onHandleIntent(Intent, int)}, for example:
     *      <code>
     *      private volatile SomeService myFieldIfService;
     * 
     *      private synchronized SomeService getMyFieldIfService() {
     *          if (myFieldIfService == null) {
     *              myFieldIfService = new SomeService();
     *          }
     * 
     *          return myFieldIfService;
     *      }
     * 
     *      ...
     * 
     *      SomeService localVariableIfService = getMyFieldIfService();
     *      </code>
     */
    protected abstract void deinitialize();

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * Will be called to check what should be executed sequentially and what should be executed in parallel. You should
     * return the same keys for sequentially executed intents.
     * 
     * <p>
     * Example: your service receives intents for downloading stuff by keywords. If user repeats the same keyword
     * then it will lead to the same file download as file name will be based on keyword. If you would like to prevent
     * downloads of the same file in parallel then use this file name as execution key.
     * 
     * @param intent
     *                 received intent
     * @return execution key: intents with the same execution key will be executed sequentially.
     */
    protected abstract ExecutionKey getExecutionId(Intent intent);

    /**
     * Will be called whenever new intent was received and it should be executed in parallel with other threads.
     * 
     * <p>
     * You can make your job interruptible, just be aware that still and interruption can be delayed for some time.
     * Do as little as possible inside this method!
     * 
     * @param intent
     *                 received intent
     * @param attemptNumber
     *                 number of the current attempt, starting with 1
     */
    protected abstract void onHandleIntent(Intent intent, int attemptNumber) throws Exception;

    /**
     * How much threads can simultaneously execute.
     * 
     * @return globally threads count.
     */
    protected abstract int getThreadsCount();

    private void cancelDeinitialization() {
        Thread deinitThread = mDeinitializationThread;
        if (deinitThread != null) {
            if (DEBUG)
                Log.d(TAG, "Trying to cancel deinitialization");

            // Cancelling only interrupts; deinitialize must react to interruption for this to take
            // effect.
            deinitThread.interrupt();
        }
    }

    private void joinDeinitialization() throws InterruptedException {
        Thread deinitThread = mDeinitializationThread;
        if (deinitThread != null) {
            if (DEBUG)
                Log.d(TAG, "Waiting for deinitialization");

            deinitThread.join();
        }
    }

    private void queueCommand(Intent intent) {
        if (DEBUG)
            Log.d(TAG, "Executing " + intent);

        try {
            // Cancelled before queueing, and every task joins the deinitialization thread first,
            // so onHandleIntent never overlaps deinitialize.
            cancelDeinitialization();

            // First deliveries have no attempt extra and count as attempt 1; retry intents carry
            // the next number.
            mExecutor.addTask(new IntentTask(intent, intent.getIntExtra(EXTRA_ATTEMPT_NUMBER, 1)));
        } catch (Exception e) {
            Log.w(TAG, "failed to load command", e);
        }
    }

    /**
     * True while the pattern still holds a delay for this attempt: a 5-entry pattern allows
     * retries after attempts 1 to 5.
     */
    protected boolean willRetryOnFailure(Intent intent, int attemptNumber) {
        boolean result = false;

        if (intent.hasExtra(EXTRA_RETRIES_PATTERN)) {
            long[] retriesPattern = intent.getLongArrayExtra(EXTRA_RETRIES_PATTERN);
            if (retriesPattern != null && retriesPattern.length >= attemptNumber)
                result = true;
        }

        return result;
    }

    private final class IntentTask implements Task {

        private final Intent intent;

        private int attemptNumber;

        private IntentTask(Intent intent, int attemptNumber) {
            this.intent = intent;
            this.attemptNumber = attemptNumber;
        }

        @Override
        public void execute() {
            try {
                // An InterruptedException here is caught below and treated like a failed attempt,
                // so it is retried.
                joinDeinitialization();

                if (DEBUG)
                    Log.d(TAG, "Starting " + intent);

                onHandleIntent(intent, attemptNumber);

                if (DEBUG)
                    Log.d(TAG, "Finished " + intent);
            } catch (Exception e) {
                if (DEBUG)
                    Log.d(TAG, "Exception for " + intent, e);

                retryExecution();
            }
        }

        @Override
        public Object getTaskGroup() {
            return getExecutionId(intent);
        }

        private void retryExecution() {
            if (intent.hasExtra(EXTRA_RETRIES_PATTERN)) {
                long[] retriesPattern = intent.getLongArrayExtra(EXTRA_RETRIES_PATTERN);
                if (retriesPattern != null && retriesPattern.length >= attemptNumber) {
                    // The delay for attempt n is pattern[n - 1]: with {500, 1000, 2000, 4000,
                    // 8000}, attempt 1 failing schedules attempt 2 after 500 ms, and attempt 6
                    // failing schedules nothing.
                    long triggerAt = System.currentTimeMillis() + retriesPattern[attemptNumber - 1];
                    // RTC alarms do not wake the device; a retry due while asleep runs on the next
                    // wake.
                    int type = AlarmManager.RTC;
                    int nextAttemptNumber = attemptNumber + 1;
                    PendingIntent retryPendingIntent = createPendingIntent(nextAttemptNumber);
                    if (DEBUG)
                        Log.d(TAG, "Will retry (" + nextAttemptNumber + ") " + intent);
                    mAlarmManager.set(type, triggerAt, retryPendingIntent);
                }
            }
        }

        private PendingIntent createPendingIntent(int attemptNumber) {
            Intent retryIntent = new Intent(MultithreadingService.this, MultithreadingService.this.getClass());
            // Copies the original action and extras, so the retry is queued as a normal command
            // with the same execution key.
            retryIntent.fillIn(intent, 0);
            retryIntent.putExtra(EXTRA_ATTEMPT_NUMBER, attemptNumber);
            // Each retry gets its own request code, so retries with matching intents stay apart.
            return PendingIntent.getService(MultithreadingService.this, sRetryRequestCodes.incrementAndGet(), retryIntent,
                    PendingIntent.FLAG_ONE_SHOT);
        }
    }

    private final class MyExecutor extends TasksExecutor {

        private MyExecutor(int maxThreadsCount) {
            super(maxThreadsCount);
        }

        @Override
        protected void handleAllJobsDone() {
            if (DEBUG)
                Log.d(TAG, "Starting final check");

            // Routed through onStartCommand rather than deinitializing here, so the idle check is
            // serialized with new commands.
            Intent intent = new Intent(MultithreadingService.this, MultithreadingService.this.getClass());
            intent.putExtra(EXTRA_FINAL_CHECK, true);
            ComponentName fail = MultithreadingService.this.startService(intent);
            if (fail == null)
                throw new IllegalStateException("Failed to start service using " + intent);
        }
    }
}
