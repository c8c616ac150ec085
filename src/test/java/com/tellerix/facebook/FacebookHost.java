package com.tellerix.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tellerix.android.commons.MultithreadingService;
import com.tellerix.android.commons.images.ImagesPoolService;
import com.tellerix.facebook.auth.FacebookAuthenticationService;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.model.FacebookConsts;
import com.tellerix.facebook.sync.FacebookSyncService;
import com.tellerix.host.SystemHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the Android host for the Facebook tests: binds DataService for the app's bindService calls
 * and hands account and sync requests to the app's authenticator and sync adapter binders.
 */
public final class FacebookHost extends SystemHost {

	private FacebookHost() {
	}

	/** Creates the real DataService and answers the app's binds to it with its binder. */
	public static DataService dataService() {
		DataService service = bindable(Robolectric.buildService(DataService.class).create().get());
		// The image pools of the panel and the details view bind ImagesPoolService.
		bindable(Robolectric.buildService(ImagesPoolService.class).create().get());
		return service;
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
		return runRequestedSyncs(account, FacebookSettings.INSTANCE.authority, FacebookSyncService.class);
	}

	/** The texts a view shows, one a line. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, "\n", texts);
		return texts.toString();
	}

	/** The texts of every row the list's adapter makes (headers and posts). */
	public static String rowTexts(ListView list) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collectTexts(list.getAdapter().getView(i, null, list), "\n", texts);
		}
		return texts.toString();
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
	 * Delivers the services the app started, as the system does, until the queue services
	 * (CommandService, the downloader, DetectImageBoundsService) have stopped themselves.
	 */
	public static void runStartedServices() throws Exception {
		runStartedServices(MultithreadingService.class, true);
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
		return sync(account, FacebookSettings.INSTANCE.authority, FacebookSyncService.class);
	}
}
