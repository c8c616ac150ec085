// Stand-in for the Facebook Android SDK 3 class com.facebook.Session (sign-in). The real session
// logs in through the Facebook app or facebook.com; this one has no login screen: opening it
// grants the requested permissions at once with the access token the local Facebook server knows
// (ACCESS_TOKEN), and reports OPENED to the callbacks from the main thread, as the SDK does after
// its login activity returns. Only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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
		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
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
		open();
	}

	public void openForPublish(OpenRequest request) {
		open();
	}

	/** No login activity is started, so there is never a result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		setState(SessionState.CLOSED);
	}

	private void open() {
		if (mState.isOpened() || mState == SessionState.OPENING) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		setState(SessionState.OPENING);
		mHandler.post(new Runnable() {
			public void run() {
				if (mState == SessionState.OPENING) {
					mAccessToken = ACCESS_TOKEN;
					setState(SessionState.OPENED);
				}
			}
		});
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
