package com.tellerix.android.inqtwitterfeedlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tellerix.android.social.lib.SocialAccountsManagerProvider;

/**
 * Tells a registered handler when the Twitter account comes or goes: the message's
 * "TwitterAuthMessage" is "TwitterFeedRefreshData" when an account appears and
 * "TwitterFeedCleanData" when it is removed. Changes of other accounts are not passed on.
 */
public class TwitterAuthentication {

	public static final String ACCOUNT_TYPE = "com.tellerix.android.social.twitter";

	private final Context mContext;
	private Handler mNotifier;
	private boolean mAccountPresent;

	private final OnAccountsUpdateListener mAccountsListener = new OnAccountsUpdateListener() {
		@Override
		public void onAccountsUpdated(Account[] accounts) {
			boolean present = isAccountPresent();
			if (present != mAccountPresent && mNotifier != null) {
				mAccountPresent = present;
				Message message = mNotifier.obtainMessage();
				Bundle data = new Bundle();
				data.putString("TwitterAuthMessage", present ? "TwitterFeedRefreshData" : "TwitterFeedCleanData");
				message.setData(data);
				mNotifier.sendMessage(message);
			}
		}
	};

	public TwitterAuthentication(Context context) {
		mContext = context;
	}

	public static boolean isSocialLibAuthenticated(Context context) {
		return new SocialAccountsManagerProvider(context).isAccountValid(ACCOUNT_TYPE);
	}

	public void registerNotifier(Handler notifier) {
		unRegisterNotifier();
		mNotifier = notifier;
		mAccountPresent = isAccountPresent();
		// Called back on the notifier's thread.
		AccountManager.get(mContext).addOnAccountsUpdatedListener(mAccountsListener, notifier, false);
	}

	public void unRegisterNotifier() {
		if (mNotifier != null) {
			AccountManager.get(mContext).removeOnAccountsUpdatedListener(mAccountsListener);
			mNotifier = null;
		}
	}

	private boolean isAccountPresent() {
		return AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE).length > 0;
	}
}
