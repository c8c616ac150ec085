package com.tellerix.facebook.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator of the type com.tellerix.android.facebook. Adding an account opens
 * FacebookAuthActivity, which signs in and creates the account; a token is the one stored at
 * sign-in.
 */
public class FacebookAuthenticator extends AbstractAccountAuthenticator {

    /** Permissions asked for at sign-in: enough to read the news feed and friends. */
    public static final String[] READ_PERMISSIONS = {"read_stream", "user_photos", "friends_photos",
            "user_events", "friends_events", "user_status", "friends_status"};

    /** Asked for when a like or comment needs the right to publish. */
    public static final String[] PUBLISH_PERMISSIONS = {"publish_actions"};

    private final Context mContext;

    public FacebookAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Intent intent = new Intent(mContext, FacebookAuthActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        Bundle result = new Bundle();
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (token == null) {
            // No token stored (it was invalidated): a new sign-in is needed.
            return addAccount(response, account.type, authTokenType, null, options);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
