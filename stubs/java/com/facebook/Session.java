// Stand-in for the Facebook Android SDK 3 class com.facebook.Session (sign-in). The real session
// logs in through the Facebook app or facebook.com; this one has no login screen: opening it
// grants the requested permissions at once with the access token the local Facebook server knows
// (ACCESS_TOKEN), and reports OPENED to the callbacks from the main thread, as the SDK does after
// its login activity returns. Opened for publishing, it first asks the server's login dialog
// (soho.facebook.graph.url + /dialog/oauth) for those permissions, as a user allowing them does.
// Only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Session {

	/** The token the stand-in login hands out; the local server's Graph accepts it. */
	public static final String ACCESS_TOKEN = "local-facebook-token";

	private static Session sActiveSession;

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setTokenCachingStrategy(TokenCachingStrategy strategy) {
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			if (!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	public void openForRead(OpenRequest request) {
		open(null);
	}

	public void openForPublish(OpenRequest request) {
		open(request.mPermissions);
	}

	/** No login activity is started, so there is never a result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		setState(SessionState.CLOSED);
	}

	private void open(final List<String> publishPermissions) {
		if (mState.isOpened() || mState == SessionState.OPENING) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		setState(SessionState.OPENING);
		final Runnable opened = new Runnable() {
			public void run() {
				if (mState == SessionState.OPENING) {
					mAccessToken = ACCESS_TOKEN;
					setState(SessionState.OPENED);
				}
			}
		};
		if (publishPermissions == null) {
			mHandler.post(opened);
			return;
		}
		new Thread() {
			public void run() {
				try {
					new URL(System.getProperty("soho.facebook.graph.url", "https://graph.facebook.com") + "/dialog/oauth?scope="
							+ TextUtils.join(",", publishPermissions)).openStream().close();
				} catch (IOException e) {
					// The dialog could not be shown: the permissions stay as they were.
				}
				mHandler.post(opened);
			}
		}.start();
	}

	private void setState(SessionState state) {
		mState = state;
		List<StatusCallback> callbacks;
		synchronized (mCallbacks) {
			callbacks = new ArrayList<StatusCallback>(mCallbacks);
		}
		for (StatusCallback callback : callbacks) {
			callback.call(this, state, null);
		}
	}
}
