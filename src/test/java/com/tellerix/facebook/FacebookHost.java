package com.tellerix.facebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerix.android.commons.MultithreadingService;
import com.tellerix.android.commons.images.ImagesPoolService;
import com.tellerix.facebook.auth.FacebookAuthenticationService;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.model.FacebookConsts;
import com.tellerix.facebook.sync.FacebookSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Android host for the Facebook tests: binds DataService for the app's bindService calls
 * and hands account and sync requests to the app's authenticator and sync adapter binders.
 */
public final class FacebookHost {

	private FacebookHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static DataService sDataService;

	/** Creates the real DataService and answers the app's binds to it with its binder. */
	public static DataService dataService() {
		DataService service = Robolectric.buildService(DataService.class).create().get();
		sDataService = service;
		bind(DataService.class, service.onBind(new Intent(app(), DataService.class)));
		// The image pools of the panel and the details view bind ImagesPoolService.
		Service images = Robolectric.buildService(ImagesPoolService.class).create().get();
		bind(ImagesPoolService.class, images.onBind(new Intent(app(), ImagesPoolService.class)));
		return service;
	}

	private static void bind(Class<? extends Service> service, IBinder binder) {
		Intent intent = new Intent(app(), service);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Shows the fragment in a plain host activity, as the launcher's feed panel does. */
	public static <T extends Fragment> T show(T fragment) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		container.setId(android.R.id.content + 1);
		activity.setContentView(container);
		activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	/** The account type of the AccountManager.addAccount the app asked for last (Robolectric keeps it). */
	public static String requestedAccountType() {
		Object future = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
		return future == null ? null : (String) ReflectionHelpers.getField(future, "accountType");
	}

	/** Runs a sync for each one the app requested since the last call; returns how many ran. */
	public static int runRequestedSyncs(Account account) throws Exception {
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, FacebookSettings.INSTANCE.authority, true);
		int requests = status.syncRequests;
		status.syncRequests = 0;
		for (int i = 0; i < requests; i++) {
			sync(account);
		}
		return requests;
	}

	/** The texts a view shows, one a line. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		return texts.toString();
	}

	/** The texts of every row the list's adapter makes (headers and posts). */
	public static String rowTexts(ListView list) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collectTexts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** A call on the local Graph server as another client makes it (form body for POST). */
	public static JSONObject graph(String method, String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(FacebookConsts.GRAPH_URL + path).openConnection();
		connection.setRequestMethod(method);
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs the call on a worker thread, as the app's loaders and providers are called, and returns its result. */
	public static <T> T inBackground(Callable<T> call) throws Exception {
		Future<T> result = Executors.newSingleThreadExecutor().submit(call);
		idleUntil(result::isDone);
		try {
			return result.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Runs the main looper until the condition holds (background threads wait on it). The clock moves
	 * on as it does on a device, so the app's delayed messages (DataService's change notices) come.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Delivers the services the app started (each intent copied through a Parcel), as the system
	 * does, until the queue services (CommandService, the downloader, DetectImageBoundsService) have
	 * stopped themselves; a service keeps its instance while it runs. Starts of DataService go to the
	 * bound instance; implicit intents to the service the manifest's filters name.
	 */
	public static void runStartedServices() throws Exception {
		if (sServicesApp != app()) {
			sServicesApp = app();
			sRunning.clear();
		}
		int startId = 0;
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			assertTrue("services still running", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			deliverToManifestReceivers();
			// A service that stopped itself is destroyed, as on a device; the others live on.
			for (Iterator<ServiceController<? extends Service>> i = sRunning.values().iterator(); i.hasNext();) {
				ServiceController<? extends Service> service = i.next();
				if (shadowOf(service.get()).isStoppedBySelf()) {
					service.destroy();
					i.remove();
				}
			}
			Intent next = shadowOf(app()).getNextStartedService();
			if (next == null) {
				boolean busy = false;
				for (ServiceController<? extends Service> service : sRunning.values()) {
					// The queue services stop themselves when their work is done.
					busy |= service.get() instanceof MultithreadingService;
				}
				if (!busy) {
					break;
				}
				Thread.sleep(10);
				continue;
			}
			ComponentName component = next.getComponent() != null ? next.getComponent()
					: app().getPackageManager().resolveService(next, 0).getComponentInfo().getComponentName();
			Intent intent = copy(next);
			if (component.getClassName().equals(DataService.class.getName())) {
				sDataService.onStartCommand(intent, 0, ++startId);
				continue;
			}
			ServiceController<? extends Service> service = sRunning.get(component.getClassName());
			if (service == null) {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
				sRunning.put(component.getClassName(), service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Application sServicesApp;
	private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<String, ServiceController<? extends Service>>();

	private static Application sBroadcastsApp;
	private static int sBroadcastsSeen;

	/** Robolectric hands broadcasts only to receivers registered in code: the manifest's get them here. */
	private static void deliverToManifestReceivers() throws Exception {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		if (sBroadcastsApp != app()) {
			sBroadcastsApp = app();
			sBroadcastsSeen = 0;
		}
		while (sBroadcastsSeen < sent.size()) {
			Intent intent = sent.get(sBroadcastsSeen++);
			for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
				((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
						.onReceive(app(), copy(intent));
			}
		}
	}

	static Intent copy(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/** AccountManager.addAccount as the system runs it: through the authenticator service's binder. */
	public static List<Bundle> addAccount() throws Exception {
		final List<Bundle> results = new ArrayList<Bundle>();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		FacebookAuthenticationService service = Robolectric.buildService(FacebookAuthenticationService.class).create().get();
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				results.add(value);
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
				results.add(null);
			}
		}, FacebookSettings.INSTANCE.accountType, FacebookSettings.INSTANCE.authTokenType, null, new Bundle());
		return results;
	}

	/** A sync request as the sync manager runs it: through the sync service's ISyncAdapter binder. */
	public static SyncResult sync(Account account) throws Exception {
		FacebookSyncService service = Robolectric.buildService(FacebookSyncService.class).create().get();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
		final AtomicReference<SyncResult> result = new AtomicReference<SyncResult>();
		// The adapter takes sync requests only from the system, as the sync manager is.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult syncResult) {
				result.set(syncResult);
			}
		}, FacebookSettings.INSTANCE.authority, account, new Bundle());
		ShadowBinder.reset();
		idleUntil(() -> result.get() != null);
		return result.get();
	}
}
