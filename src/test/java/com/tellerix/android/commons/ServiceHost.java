package com.tellerix.android.commons;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.tellerix.host.SystemHost;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for started services in tests: hands the started services and the
 * broadcasts for manifest receivers to SystemHost, and fires the alarms the app sets (retries) at once.
 */
public class ServiceHost {

	private final Application mApp;
	/** The time each alarm fired was due at (ms). */
	public final List<Long> firedAlarmTimes = new ArrayList<Long>();

	public ServiceHost(Application app) {
		mApp = app;
	}

	/** Hosts until done is true; fails after timeoutMs of real time. */
	public void runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
		long end = System.nanoTime() + timeoutMs * 1000000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("timed out");
			}
			boolean worked = SystemHost.deliverStartedServices(true) | fireAlarms();
			shadowOf(Looper.getMainLooper()).idle();
			if (!worked) {
				Thread.sleep(5);
			}
		}
	}

	public void destroyAll() {
		SystemHost.destroyServices();
	}

	private boolean fireAlarms() {
		boolean any = false;
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarms().getNextScheduledAlarm()) != null) {
			any = true;
			firedAlarmTimes.add(alarm.getTriggerAtMs());
			try {
				alarm.operation.send();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return any;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}
}
