package com.tellerix.feedcommon.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Authenticator of an account type whose sign-in screen stores the tokens on the account. Signing
 * in (adding the account, confirming or updating its credentials, a missing token) opens that
 * screen; a token already stored is handed out as is.
 */
public abstract class SignInAuthenticator extends AbstractAccountAuthenticator {

	protected final Context mContext;

	public SignInAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/** The sign-in screen, asked for a token of the given type (null when none is named). */
	protected abstract Intent signInIntent(String authTokenType);

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return signIn(response, authTokenType);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(authToken)) {
			return signIn(response, authTokenType);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return signIn(response, null);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return signIn(response, authTokenType);
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		// The account type has no optional features.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// There are no properties to edit.
		throw new UnsupportedOperationException();
	}

	private Bundle signIn(AccountAuthenticatorResponse response, String authTokenType) {
		Intent intent = signInIntent(authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}
}
