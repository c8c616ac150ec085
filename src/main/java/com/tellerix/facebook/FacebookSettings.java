/*
 * Supplies the Facebook values that the shared FeedSettings base reads, all assigned in the
 * constructor: account and token type, provider authority, analytics naming, string resources and
 * an autorefresh timeout. The auth flow passes the shared INSTANCE to AccountHelper when it
 * inserts the account and schedules sync. acquireAccount wraps a platform Account and its tokens
 * as a FacebookAccount.
 */
package com.tellerix.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.FeedSettings;
import com.tellerix.feedcommon.account.FeedAccount;

public final class FacebookSettings extends FeedSettings {

    public static final Uri NOTIFICATION_URI = Uri.parse("content://com.tellerix.android.facebook.provider");

    public static final Uri FETCH_FRIENDS_FINISHED_URI = Uri.parse("content://com.tellerix.android.facebook.provider.friends");
    public static final String HASHTAG_AUTHORITY = "com.tellerix.android.soho.hashtag.facebook";
    public static final Uri HASHTAG_CONTENT_URI = Uri.parse("content://" + HASHTAG_AUTHORITY);

    
    private static final String AUTHORITY = "com.tellerix.android.facebook.provider"; 

    public static FacebookSettings INSTANCE = new FacebookSettings();

    public FacebookSettings() {
        accountNameRes = R.string.facebook_account_name;
        accountType = FacebookAccount.ACCOUNT_TYPE;
        // Same string as FacebookAnalytics.CATEGORY, so both report under one category.
        analyticsCategory = "facebook_feed";
        analyticsPrefix = "fb";
        authority = AUTHORITY;
        authTokenType = FacebookAccount.AUTHTOKEN_TYPE;
        loggingOutToastRes = R.string.facebook_logging_out;
        // Written as 60*60, giving 3600 in whatever unit FeedSettings uses for this field.
        autorefreshTimeout = 60*60;
    }

    @Override
    public FeedAccount acquireAccount(AccountManager accountManager, Account account, String accessToken, String secret) {
        return new FacebookAccount(account, accessToken, secret);
    }
}
