/*
 * Runs CommandService under ServiceHost with a command that fails its first attempt and records
 * every attempt number. The receiver registered in setUp logs, for each completion broadcast, how
 * many attempts had run, so a completion after the retry shows as 2. ServiceHost fires retry
 * alarms at once and records when each was due, which lets the tests check the retry delay.
 */
package com.tellerix.android.commons.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellerix.android.commons.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Commands queued to the manifest's CommandService, with retries, expiry and the completion broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {

	/** A command whose first attempt fails, as one does while its server is unreachable. */
	public static class FailsOnceCommand extends Command {
		/**
		 * Static so every instance of the command records into one list; copy-on-write so the test
		 * can read it while another thread adds.
		 */
		static final List<Integer> sAttempts = new CopyOnWriteArrayList<Integer>();
		/**
		 * Volatile for the same reason; set on the failing attempt and compared with the retry
		 * alarm's due time.
		 */
		static volatile long sFailedAt;

		@Override
		public void execute(Context context, int attemptNumber) throws Exception {
			sAttempts.add(attemptNumber);
			if (attemptNumber == 1) {
				sFailedAt = System.currentTimeMillis();
				throw new IOException("server unreachable");
			}
		}

		@Override
		public String getExecutionId() {
			return "fails-once";
		}
	}

	private Application mApp;
	private ServiceHost mHost;
	/** The number of attempts made when each completion broadcast arrived. */
	private final List<Integer> mCompletions = new CopyOnWriteArrayList<Integer>();

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mHost = new ServiceHost(mApp);
		// Static state outlives a test in the same JVM, so it is cleared before each.
		FailsOnceCommand.sAttempts.clear();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mCompletions.add(FailsOnceCommand.sAttempts.size());
			}
		}, CommandService.getCompletedIntentFilter());
	}

	@After
	public void tearDown() {
		mHost.destroyAll();
	}

	@Test
	public void failingCommandIsRetriedAndCompletionIsBroadcast() throws Exception {
		CommandService.executeCommand(mApp, new FailsOnceCommand());
		// A completion after only the failed attempt adds 1 and does not end the wait.
		mHost.runUntil(() -> mCompletions.contains(2), 10000);

		assertEquals(Arrays.asList(1, 2), FailsOnceCommand.sAttempts);
		// the first retry waits the first delay of the pattern, 500 ms
		assertEquals(1, mHost.firedAlarmTimes.size());
		// For example, a failure at t and an alarm due at t + 500 gives 500, inside the accepted
		// 500 to 999.
		long delay = mHost.firedAlarmTimes.get(0) - FailsOnceCommand.sFailedAt;
		assertTrue("delay " + delay, delay >= 500 && delay < 1000);
	}

	@Test
	public void commandWithoutRetriesRunsOnceAndAnExpiredOneNotAtAll() throws Exception {
		CommandService.executeCommandWithoutTimeout(mApp, new FailsOnceCommand());
		mHost.runUntil(() -> !mCompletions.isEmpty(), 10000);
		assertEquals(Arrays.asList(1), FailsOnceCommand.sAttempts);
		assertTrue(mHost.firedAlarmTimes.isEmpty());

		// Queued with a time already past; attempts stay at the one earlier entry, so it is
		// broadcast as completed without running.
		CommandService.executeCommand(mApp, new FailsOnceCommand(), System.currentTimeMillis() - 1, 500);
		// mCompletions is not cleared between the two runs, so size 2 means this second broadcast
		// arrived.
		mHost.runUntil(() -> mCompletions.size() == 2, 10000);
		assertEquals(Arrays.asList(1), FailsOnceCommand.sAttempts);
		assertTrue(mHost.firedAlarmTimes.isEmpty());
	}
}
