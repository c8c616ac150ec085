package com.tellerix.android.instagram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.instagram.authentication.AuthCallback;
import com.tellerix.android.instagram.authentication.InstagramAuthHandler;
import com.tellerix.android.instagram.sync.SyncService;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.host.ShadowSyncStatusContentResolver;

/**
 * Plays the Android host for the Instagram tests: the sync manager (binds the app's sync service and
 * runs the syncs the app requested through its real adapter binder) and the delivery of started
 * services (CommandService).
 */
final class InstagramHost {

	static final String AUTHORITY = "com.tellerix.android.instagram.provider";

	private InstagramHost() {
	}

	/** Signs in as the OAuth page of the local server lets the app do: its redirect's token makes the account. */
	static Account signIn() throws Exception {
		final String[] token = new String[1];
		InstagramAuthHandler handler = new InstagramAuthHandler(new AuthCallback() {
			@Override
			public void onAuthenticationCompleted(String authToken) {
				token[0] = authToken;
			}

			@Override
			public void onAuthNetworkError(NetworkErrorException e) {
			}

			@Override
			public void onAuthError(String error, String errorReason) {
			}
		});
		HttpURLConnection page = (HttpURLConnection) new URL(handler.getAuthUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		handler.onOverrideUrl(page.getHeaderField("Location"));
		page.disconnect();
		return AccountHelper.insertAccount(RuntimeEnvironment.getApplication(), token[0]);
	}

	/** Polls until the condition holds, letting the main looper run in between. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Runs one sync of the account through the app's sync service, as the sync manager does. */
	static SyncResult sync(Account account) throws Exception {
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				service.get().onBind(new Intent("android.content.SyncAdapter")));
		final CountDownLatch done = new CountDownLatch(1);
		final SyncResult[] result = new SyncResult[1];
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult syncResult) {
				result[0] = syncResult;
				done.countDown();
			}
		}, AUTHORITY, account, new Bundle());
		assertTrue("sync did not finish", done.await(30, TimeUnit.SECONDS));
		service.destroy();
		ShadowSyncStatusContentResolver.notifySyncStatusChanged();
		idle();
		return result[0];
	}

	/** Runs a sync for each request the app made since the last call; returns how many ran. */
	static int runRequestedSyncs(Account account) throws Exception {
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY, true);
		int requests = status.syncRequests;
		status.syncRequests = 0;
		for (int i = 0; i < requests; i++) {
			sync(account);
		}
		return requests;
	}

	/** Delivers the CommandService starts the app made (copied through a Parcel) until the queue is done. */
	static void runCommands() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<CommandService> service = null;
		int startId = 0;
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
					break;
				}
				Thread.sleep(20);
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(CommandService.class).create();
			}
			service.withIntent(copy(next)).startCommand(0, ++startId);
		}
		if (service != null) {
			service.destroy();
		}
		idle();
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
