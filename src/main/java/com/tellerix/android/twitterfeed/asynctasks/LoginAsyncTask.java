/*
 * Checks on a background thread whether the library is authenticated. It reports the outcome to
 * the given Handler as an empty message whose what is SUCCEDED or FAILED.
 */
package com.tellerix.android.twitterfeed.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.tellerix.android.inqtwitterfeedlib.TwitterAuthentication;

public class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
	public static final int SUCCEDED = 1;
	public static final int FAILED = -1;
	private Context mContext;
	private Handler mLoginHandler;

	public LoginAsyncTask(Context context, Handler loginHandler) {
		mContext = context;
		mLoginHandler = loginHandler;
	}

	@Override
	protected void onPostExecute(Boolean authenticated) {
		if (authenticated) {
			mLoginHandler.sendEmptyMessage(SUCCEDED);
		} else {
			mLoginHandler.sendEmptyMessage(FAILED);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean authenticated = false;
		try {
			authenticated = TwitterAuthentication.isSocialLibAuthenticated(mContext);
		} catch (Exception e) {
		}
		return authenticated;
	}
}
