/*
 * Signs in end to end. The store first holds an earlier account's post. The authenticator's
 * addAccount result supplies a login intent, which is run in a real FacebookAuthActivity until the
 * activity finishes. The test then checks the created account and its token, the second result
 * sent back to AccountManager's caller, that the old post is gone, and the sync settings on the
 * account.
 */
package com.tellerix.facebook.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** AccountManager's addAccount reaches FacebookAuthActivity, which signs in and creates the account. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	@Test
	public void signInCreatesTheAccountAndSchedulesItsSync() throws Exception {
		// A previous account's post is in the store; signing in clears it.
		DataService store = FacebookHost.dataService();
		BasicFacebookPost.Builder old = new BasicFacebookPost.Builder();
		old.postId = "1_1";
		// The second argument true inserts it the way the cleanup test inserts visible posts.
		store.insertPost(NewsFeedType.STATUS.createPost(old), true);
		// The response adds each result to this list as it arrives. Entry 0 holds the login
		// intent; entry 1 is only added once the activity has signed in.
		List<Bundle> results = FacebookHost.addAccount();
		Intent login = results.get(0).getParcelable(AccountManager.KEY_INTENT);

		final ActivityController<FacebookAuthActivity> activity = Robolectric.buildActivity(FacebookAuthActivity.class, login).setup();
		// Sign-in finishes the activity, so isFinishing marks the point where the account and the
		// second result exist.
		FacebookHost.idleUntil(() -> activity.get().isFinishing());

		AccountManager am = AccountManager.get(FacebookHost.app());
		Account[] accounts = am.getAccountsByType(FacebookAccount.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		Account account = accounts[0];
		assertEquals(FacebookAccount.ACCOUNT_NAME, account.name);
		assertEquals(Session.ACCESS_TOKEN, am.peekAuthToken(account, FacebookAccount.AUTHTOKEN_TYPE));
		// AccountManager's caller gets the new account back.
		assertEquals(FacebookAccount.ACCOUNT_NAME, results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));

		assertNull(store.getDraftPostById("1_1"));

		String authority = FacebookSettings.INSTANCE.authority;
		assertEquals(1, ContentResolver.getIsSyncable(account, authority));
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		// PeriodicSync periods are in seconds, so 3600 is one hour.
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
		// At least one sync was requested for the new account; the test does not run it.
		assertTrue(ShadowContentResolver.getStatus(account, authority).syncRequests > 0);
	}
}
