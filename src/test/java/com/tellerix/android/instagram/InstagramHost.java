package com.tellerix.android.instagram;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.SyncResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.tellerix.android.commons.ServiceHost;
import com.tellerix.android.commons.images.ImagesPoolService;
import com.tellerix.android.instagram.authentication.AuthCallback;
import com.tellerix.android.instagram.authentication.InstagramAuthHandler;
import com.tellerix.android.instagram.sync.SyncService;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.host.SystemHost;
import com.tellerix.localserver.LocalServer;

/**
 * Plays the Android host for the Instagram tests: the sync manager (binds the app's sync service and
 * runs the syncs the app requested through its real adapter binder), the binding of the image pool
 * and, through the commons ServiceHost, the delivery of started services (CommandService).
 */
final class InstagramHost extends SystemHost {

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

	/** The media ids of a list of the local server (e.g. "users/self/feed"), newest first, across its pages. */
	static List<String> listOnServer(String path, Account account, int[] pages) throws Exception {
		String token = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "default");
		List<String> ids = new ArrayList<String>();
		String url = InstagramSettings.API_URL + "/" + path + "?access_token=" + token;
		while (url != null) {
			InputStream in = new URL(url).openStream();
			JSONObject page = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			JSONArray data = page.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				ids.add(data.getJSONObject(i).getString("id"));
			}
			url = page.getJSONObject("pagination").optString("next_url", null);
			pages[0]++;
		}
		return ids;
	}

	/** Restarts the local server on its data file with one more Instagram post, the newest. */
	static LocalServer restartWithPost(String id, String user, String caption) throws Exception {
		InputStream in = LocalServer.class.getResourceAsStream("/localserver/data.json");
		JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		data.getJSONObject("instagram").getJSONArray("media").put(new JSONObject().put("id", id).put("user", user)
				.put("ago", 1).put("picture", "ig-new").put("caption", caption));
		return LocalServer.start(data.toString());
	}

	/** Runs one sync of the account through the app's sync service, as the sync manager does. */
	static SyncResult sync(Account account) throws Exception {
		return sync(account, AUTHORITY, SyncService.class);
	}

	/** Runs a sync for each request the app made since the last call; returns how many ran. */
	static int runRequestedSyncs(Account account) throws Exception {
		return runRequestedSyncs(account, AUTHORITY, SyncService.class);
	}

	/** Delivers the services the app started (CommandService's commands) until the condition holds. */
	static void runServicesUntil(String what, Callable<Boolean> condition) throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		try {
			host.runUntil(() -> {
				try {
					return condition.call();
				} catch (Exception e) {
					throw new AssertionError(what, e);
				}
			}, 20000);
		} finally {
			host.destroyAll();
		}
	}

	/** Binds the app's image pool service for the screens that show images, as Android would. */
	static void bindImagesPool() {
		bindable(Robolectric.buildService(ImagesPoolService.class).create().get());
	}
}
