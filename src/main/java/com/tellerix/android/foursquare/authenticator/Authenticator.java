package com.tellerix.android.foursquare.authenticator;

import android.content.Context;
import android.content.Intent;

import com.tellerix.feedcommon.account.SignInAuthenticator;

/**
 * Authenticator of the account type com.tellerix.android.foursquare. Its sign-in screen,
 * AuthenticateActivity, stores the token on the account.
 */
public class Authenticator extends SignInAuthenticator {

	public Authenticator(Context context) {
		super(context);
	}

	@Override
	protected Intent signInIntent(String authTokenType) {
		return new Intent(mContext, AuthenticateActivity.class);
	}
}
