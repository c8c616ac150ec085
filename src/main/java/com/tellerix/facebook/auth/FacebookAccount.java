/*
 * Wraps a platform Account and its token and secret as a FeedAccount. It stores the signed-in
 * user's id as a long under one fixed key through the base class's account storage helpers. Its
 * type constants are reused by FacebookSettings and the auth Activity.
 */
package com.tellerix.facebook.auth;

import android.accounts.Account;
import android.content.Context;

import com.tellerix.feedcommon.account.FeedAccount;

public class FacebookAccount extends FeedAccount {

    // Fixed name of the account what is added in the device
    public static final String ACCOUNT_NAME = "Facebook for SO.HO";
    public static final String ACCOUNT_TYPE = "com.tellerix.android.facebook";
    public static final String AUTHTOKEN_TYPE = "com.tellerix.android.facebook";

    private static final String KEY_CURRENT_USER_ID = "KEY_CURRENT_USER_ID";

    public FacebookAccount(Account account, String token, String secret) {
        super(account, token, secret);
    }

    public Long getCurrentUserId(Context context) {
        return getLongFromAccount(context, KEY_CURRENT_USER_ID);
    }

    public void setCurrentUserId(Context context, long currentUserId) {
        saveLongToAccount(context, KEY_CURRENT_USER_ID, currentUserId);
    }
}
