package com.tellerix.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Android system for the app's services in tests, where Robolectric only records starts,
 * binds and sync requests: delivers started services to the real service classes, runs requested
 * syncs through the real sync adapter binders and runs the main looper until a condition holds.
 * The hosts of the areas extend it, so their tests call these through them.
 */
public class SystemHost {

	private static Application sApp;
	/** The services the app binds, by class name: one instance each, as in the app's process. */
	private static final Map<String, Service> sBound = new HashMap<String, Service>();
	/** Running started services by class: Android keeps one instance of a service until it stops itself. */
	private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<String, ServiceController<? extends Service>>();
	private static int sStartId;
	private static int sBroadcastsSeen;

	protected SystemHost() {
	}

	/** The app under test (a new one each test). */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each test is a new app process: nothing bound or running is left from an earlier one. */
	private static void sameProcess() {
		if (sApp != app()) {
			sApp = app();
			sBound.clear();
			sRunning.clear();
			sBroadcastsSeen = 0;
		}
	}

	/** The intent as Android hands it to the started component: copied through a Parcel, extras read with the app's class loader. */
	public static Intent copy(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(app().getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	/** Appends the text of every TextView under the view, in layout order, each followed by the separator. */
	public static void collectTexts(View view, String separator, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append(separator);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), separator, texts);
			}
		}
	}

	/** Answers the app's binds to the service's class with the service's own binder; its starts go to this instance. */
	public static <T extends Service> T bindable(T service) {
		sameProcess();
		Intent intent = new Intent(app(), service.getClass());
		sBound.put(service.getClass().getName(), service);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	/**
	 * Runs the main looper until the condition holds (background threads post to it). The clock moves
	 * on as it does on a device, so the app's delayed messages come.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		idle();
	}

	/**
	 * Delivers the services the app started (each intent copied through a Parcel), as the system
	 * does, until no service of the busy type is left running; a service keeps its instance while it
	 * runs and is destroyed once it has stopped itself. Starts of a bound service go to the bound
	 * instance; implicit intents to the service the manifest's filters name. With manifestReceivers,
	 * the broadcasts the app sends reach the manifest's receivers too.
	 */
	public static void runStartedServices(Class<?> busy, boolean manifestReceivers) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			assertTrue("services still running: " + sRunning.keySet(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (!deliverStartedServices(manifestReceivers)) {
				boolean running = false;
				for (ServiceController<? extends Service> service : sRunning.values()) {
					running |= busy.isInstance(service.get());
				}
				if (!running) {
					break;
				}
				Thread.sleep(10);
			}
		}
		idle();
	}

	/**
	 * Hands each service start the app made since the last call to its service, and with
	 * manifestReceivers each broadcast to the manifest's receivers; true if there was any start.
	 */
	public static boolean deliverStartedServices(boolean manifestReceivers) throws Exception {
		sameProcess();
		if (manifestReceivers) {
			deliverToManifestReceivers();
		}
		// A service that stopped itself is destroyed, as on a device; the others live on.
		for (Iterator<ServiceController<? extends Service>> i = sRunning.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> service = i.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				i.remove();
			}
		}
		boolean any = false;
		Intent next;
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			any = true;
			String name;
			if (next.getComponent() != null) {
				name = next.getComponent().getClassName();
			} else {
				ResolveInfo info = app().getPackageManager().resolveService(next, 0);
				if (info == null) {
					continue;
				}
				name = info.serviceInfo.name;
			}
			Intent intent = copy(next);
			// Robolectric records binds with the starts: a bound service gets them on its one instance.
			Service service = sBound.get(name);
			if (service == null) {
				ServiceController<? extends Service> running = sRunning.get(name);
				if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
					if (running != null) {
						running.destroy();
					}
					running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
					sRunning.put(name, running);
				}
				service = running.get();
			}
			// Called directly: the intent keeps its own component (none for an implicit one) as the app sent it.
			service.onStartCommand(intent, 0, ++sStartId);
			idle();
		}
		return any;
	}

	/** Destroys the started services still running. */
	public static void destroyServices() {
		for (ServiceController<? extends Service> service : sRunning.values()) {
			service.destroy();
		}
		sRunning.clear();
	}

	/**
	 * Robolectric registers manifest receivers with their actions only, so broadcasts that carry data
	 * reach them here.
	 */
	private static void deliverToManifestReceivers() throws Exception {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		while (sBroadcastsSeen < sent.size()) {
			Intent intent = sent.get(sBroadcastsSeen++);
			if (intent.getData() != null) {
				for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
					((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
							.onReceive(app(), copy(intent));
				}
			}
		}
	}

	/**
	 * A sync request as the sync manager runs it: through the sync service's ISyncAdapter binder,
	 * called from the system's uid; tells the status observers when it has finished.
	 */
	public static SyncResult sync(Account account, String authority, Class<? extends Service> syncService) throws Exception {
		ServiceController<? extends Service> service = Robolectric.buildService(syncService).create();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.get().onBind(new Intent("android.content.SyncAdapter")));
		final AtomicReference<SyncResult> result = new AtomicReference<SyncResult>();
		// The adapter takes sync requests only from the system, as the sync manager is.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			adapter.startSync(new ISyncContext.Stub() {
				public void sendHeartbeat() {
				}

				public void onFinished(SyncResult syncResult) {
					result.set(syncResult);
				}
			}, authority, account, new Bundle());
		} finally {
			ShadowBinder.reset();
		}
		idleUntil(() -> result.get() != null);
		service.destroy();
		ShadowSyncStatusContentResolver.notifySyncStatusChanged();
		idle();
		return result.get();
	}

	/** Runs a sync for each one the app requested for the account since the last call; returns how many ran. */
	public static int runRequestedSyncs(Account account, String authority, Class<? extends Service> syncService) throws Exception {
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
		int requests = status.syncRequests;
		status.syncRequests = 0;
		for (int i = 0; i < requests; i++) {
			sync(account, authority, syncService);
		}
		return requests;
	}
}
