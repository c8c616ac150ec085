package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.social.twitter.authenticator.TwitterAuthenticateActivity;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;

/**
 * Shows the login button and sends the result of authentication to the feeds or login screen.
 */
public class LoginScreen extends IScreen {

	private static final String TAG = LoginScreen.class.getSimpleName();
	public LoginScreen(Activity
			activity, ScreenSwitcher screenSwitcher) {
		super(activity,screenSwitcher);
	}

	@Override
	public void initView(View rootView, LayoutInflater inflater) {
		View loginButton=rootView.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginButtonClicked();
				
			}
		});

	}

	
	/**
	 * The switcher must be a Fragment or the cast fails. Request code ACTIVITY_RESULT_AUTHENTICATE
	 * must match the case in onActivityResult.
	 */
	private void loginButtonClicked() {
		Intent intent = new Intent(getAppContext(), TwitterAuthenticateActivity.class);
		((Fragment) getScreenSwitcher()).startActivityForResult(intent, TwitterContext.ACTIVITY_RESULT_AUTHENTICATE);
	}

	
	/**
	 * Only request ACTIVITY_RESULT_AUTHENTICATE is handled. A cancel shows the login screen again,
	 * OK opens the feeds screen with true, and other result codes do nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "req code" + requestCode + "res code" + resultCode);
		switch (requestCode) {
		case TwitterContext.ACTIVITY_RESULT_AUTHENTICATE:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				//stay at login screen
				getScreenSwitcher().switchToLoginScreen();
				break;
			case Activity.RESULT_OK:
				Log.d(TAG, "onActivityResult - autenticated");
				getScreenSwitcher().switchToFeedsScreen(true);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}


	

}
