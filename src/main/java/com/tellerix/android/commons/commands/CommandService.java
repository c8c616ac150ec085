package com.tellerix.android.commons.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.tellerix.android.commons.MultithreadingService;

/**
 * This service works with commands. Each command is serialized into bundle. As service can be killed and restarted
 * after a long delay commands will still be processed. Service can decide by own execution timeout: if command expired
 * (30 minutes after the execution request by default) then Service will drop it.
 * <p>
 * Execution of the specified command is threaded. The same command can lead to conflict (may be unacceptable, may
 * be acceptable) if called twice in parallel. So CommandService does not allow that. Look at {{@link #getExecutionId(Intent)}}
 * for details of how this tuning is done.
 * 
 */
public class CommandService extends MultithreadingService<String> {

    private static final String TAG = "CommandService";

    private static final boolean LOG = false;

    private static final String EXTRAS_EXPIRE_AFTER = "com.tellerix.android.instagram.services.CommandService.ExpireAfter";

    private static final String EXTRAS_EXECUTION_ID = "com.tellerix.android.instagram.services.CommandService.ExecutionId";

    private static final String ACTION_COMPLETED = "com.tellerix.android.instagram.services.CommandService.COMPLETED";

    public static void executeCommand(Context context, Command command) {
        // Expires 30 minutes (1,800,000 ms) after the request; delays double from 500 ms to 8000
        // ms, allowing up to 6 attempts.
        executeCommand(context, command, System.currentTimeMillis() + 30 * 60 * 1000, 500, 1000, 2000, 4000, 8000);
    }

    public static void executeCommandWithoutTimeout(Context context, Command command) {
        // No delays are given, so the retry pattern is empty and a failed command is never
        // retried.
        executeCommand(context, command, Long.MAX_VALUE);
    }

    public static void executeCommand(Context context, Command command, long expiresAfter, long... retries) {
        Intent intent = createIntent(context, command, expiresAfter, retries);

        ComponentName fail = context.startService(intent);
        if (fail == null)
            throw new RuntimeException("Failed to start CommandService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new IllegalStateException("CommandService does not support binding");
    }

    @Override
    protected void deinitialize() {
        if (LOG)
            Log.d(TAG, "All commands done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, i.e. each time the queue drains and the service stops.
        sendBroadcast(new Intent(ACTION_COMPLETED));
    }

    public static IntentFilter getCompletedIntentFilter() {
        return new IntentFilter(ACTION_COMPLETED);
    }

    private static Intent createIntent(Context context, Command command, long expiresAfter, long[] retries) {
        Intent intent = new Intent(context, CommandService.class);
        // A unique action keeps retry PendingIntents of different commands from matching and
        // replacing each other, since extras are ignored in intent matching.
        intent.setAction(TAG + System.currentTimeMillis() + Math.random());
        Bundle bundle = new Bundle();
        command.save(bundle);
        bundle.putLong(EXTRAS_EXPIRE_AFTER, expiresAfter);
        bundle.putLongArray(EXTRA_RETRIES_PATTERN, retries);
        // Commands with the same execution id run one after another, never in parallel.
        bundle.putString(EXTRAS_EXECUTION_ID, command.getExecutionId());
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected String getExecutionId(Intent intent) {
        return intent.getExtras().getString(EXTRAS_EXECUTION_ID);
    }

    @Override
    protected int getThreadsCount() {
        // At most three commands run at once across all execution ids.
        return 3;
    }

    @Override
    protected void onHandleIntent(Intent intent, int attemptNumber) throws Exception {
        Bundle bundle = intent.getExtras();

        // Checked on every attempt, including retries; a missing expiry means the command never
        // expires.
        if (System.currentTimeMillis() < bundle.getLong(EXTRAS_EXPIRE_AFTER, Long.MAX_VALUE)) {
            if (LOG)
                Log.d(TAG, "Executing " + bundle + ", attempt " + attemptNumber);

            Command command = Command.fromBundle(bundle);
            command.execute(this, attemptNumber);
        } else {
            if (LOG)
                Log.d(TAG, "Skipping " + bundle);
        }
    }
}
