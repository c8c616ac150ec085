package com.tellerix.android.social.twitter.authenticator;

import android.content.Context;
import android.content.Intent;

import com.tellerix.feedcommon.account.SignInAuthenticator;

/**
 * Authenticator of the Twitter account type. Its sign-in screen, TwitterAuthenticateActivity,
 * stores the auth and secret tokens on the account.
 */
public class TwitterAuthenticator extends SignInAuthenticator {

	public TwitterAuthenticator(Context context) {
		super(context);
	}

	@Override
	protected Intent signInIntent(String authTokenType) {
		return new Intent(mContext, TwitterAuthenticateActivity.class)
				.putExtra(TwitterAuthenticateActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
	}
}
