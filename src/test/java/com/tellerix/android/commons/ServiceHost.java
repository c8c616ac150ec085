package com.tellerix.android.commons;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for started services in tests: Robolectric only records startService
 * calls, so this hands each recorded intent (copied through a Parcel, as Android does) to the
 * service the manifest resolves it to, keeps one instance per service until it stops itself,
 * and fires the alarms the app sets (retries) at once. Robolectric also registers manifest
 * receivers with their actions only, so broadcasts that carry data reach them through here.
 */
public class ServiceHost {

	private final Application mApp;
	private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<String, ServiceController<? extends Service>>();
	private int mLastStartId;
	private int mBroadcastsSeen;
	/** The time each alarm fired was due at (ms). */
	public final List<Long> firedAlarmTimes = new ArrayList<Long>();

	public ServiceHost(Application app) {
		mApp = app;
	}

	/** Hosts until done is true; fails after timeoutMs of real time. */
	public void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.nanoTime() + timeoutMs * 1000000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("timed out");
			}
			boolean worked = dispatchStartedServices() | dispatchToManifestReceivers() | fireAlarms();
			shadowOf(Looper.getMainLooper()).idle();
			if (!worked) {
				Thread.sleep(5);
			}
		}
	}

	public void destroyAll() {
		for (ServiceController<? extends Service> c : mRunning.values()) {
			c.destroy();
		}
		mRunning.clear();
	}

	private boolean dispatchStartedServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			any = true;
			Intent copy = parcelCopy(intent);
			String name = copy.getComponent() != null ? copy.getComponent().getClassName() : resolve(copy);
			ServiceController<? extends Service> controller = mRunning.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), copy).create();
				mRunning.put(name, controller);
			}
			Service service = controller.get();
			service.onStartCommand(copy, 0, ++mLastStartId);
			if (shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				mRunning.remove(name);
			}
		}
		return any;
	}

	private boolean dispatchToManifestReceivers() {
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		boolean any = false;
		for (; mBroadcastsSeen < sent.size(); mBroadcastsSeen++) {
			Intent broadcast = sent.get(mBroadcastsSeen);
			if (broadcast.getData() != null) {
				for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
					any = true;
					try {
						BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
						receiver.onReceive(mApp, parcelCopy(broadcast));
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		return any;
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

	private String resolve(Intent intent) {
		ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			throw new AssertionError("No service for " + intent);
		}
		return info.serviceInfo.name;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent parcelCopy(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
