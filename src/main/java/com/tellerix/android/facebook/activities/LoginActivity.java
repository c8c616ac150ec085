/*
 * Shows the Facebook login dialog. On success it starts the service named by the optional
 * "fireback" extra, limited to this app's package, with the access token in the "auth" extra.
 * Error, dialog error and cancel each finish the activity. Success finishes it only when a
 * fireback intent exists.
 */
package com.tellerix.android.facebook.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.tellerix.android.facebook.R;

public class LoginActivity extends Activity {

	public static final String TAG = LoginActivity.class.getSimpleName();
	public static final String ACTION = "com.tellerix.android.facebook.LOGIN";
	private Facebook facebook;
	/**
	 * Service intent whose action comes from the fireback extra. It is null when the extra is
	 * absent.
	 */
	private Intent intent;

	protected Facebook.DialogListener loginListener = new Facebook.DialogListener() {

		public void onFacebookError(FacebookError e) {
			Log.e(TAG, "Facebook error", e);
			finish();
		}

		public void onError(DialogError e) {
			Log.e(TAG, "Dialog error", e);
			finish();
		}

		public void onComplete(Bundle values) {
			if (intent != null) {
				intent.setPackage(getPackageName());
				intent.putExtra("auth", facebook.getAccessToken());
				startService(intent);
				finish();
			}
		}

		public void onCancel() {
			Log.d(TAG, "Facebook login cancelled");
			finish();

		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.main);
		
		if (this.getIntent().hasExtra("fireback")) {
			intent = new Intent(this.getIntent().getStringExtra("fireback"));
		} else {
			intent = null;
		}
		// onStart runs each time the activity comes back to the foreground. The null check stops
		// authorize from being started again once a Facebook object exists.
		if (facebook == null) {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			facebook.authorize(this, loginListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login screen's result to the Facebook object, which completes the
		// authorization and reports to loginListener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

}
