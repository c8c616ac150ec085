/*
 * Answers the account manager for Instagram accounts. Adding an account, updating credentials, and
 * asking for a token when none is stored all return a bundle whose KEY_INTENT opens the sign-in
 * screen. The caller's response is attached to that intent so the screen can report back. A stored
 * token is returned straight away. Property editing is refused, and hasFeatures answers false.
 */
package com.tellerix.android.instagram.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Authenticator of the "com.tellerix.android.instagram" accounts. Signing in happens in
 * InstagramAuthActivity, which stores the token itself; here the account manager is only told to
 * open that screen, or given the stored token.
 */
public class InstagramAuthenticator extends AbstractAccountAuthenticator {

    /**
     * The token is always read under this type, whatever authTokenType the caller asks for.
     */
    private static final String AUTH_TOKEN_TYPE = "default";

    private final Context mContext;

    public InstagramAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntentBundle(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // peekAuthToken only reads the token already stored on the account; it does not call this
        // authenticator again.
        final String token = AccountManager.get(mContext).peekAuthToken(account, AUTH_TOKEN_TYPE);
        // Without a stored token the user has to sign in again.
        if (TextUtils.isEmpty(token)) {
            return loginIntentBundle(response);
        }
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return loginIntentBundle(response);
    }

    private Bundle loginIntentBundle(AccountAuthenticatorResponse response) {
        final Intent intent = InstagramAuthActivity_.intent(mContext).get();
        // The response travels in the intent so the sign-in screen can hand its result back to the
        // waiting caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        final Bundle result = new Bundle();
        // Reports false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
