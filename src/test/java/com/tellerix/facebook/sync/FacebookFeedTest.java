package com.tellerix.facebook.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SyncResult;
import android.widget.ListView;

import com.facebook.Session;
import com.tellerix.android.newsfeed.NewsFeedFragment;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.data.DataService;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** F2: the sync adapter fills the news feed from the local Graph server; a refresh brings new posts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class FacebookFeedTest {

	private DataService mStore;

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		mStore = FacebookHost.dataService();
		mStore.clearData();
	}

	@Test
	public void syncFillsThePanelAndRefreshBringsANewPost() throws Exception {
		Account account = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
		NewsFeedFragment fragment = FacebookHost.show(new NewsFeedFragment());

		SyncResult result = FacebookHost.sync(account);
		assertFalse(result.toString(), result.hasError());
		final ListView list = fragment.getListView();
		FacebookHost.idleUntil(() -> !mStore.getPosts().isEmpty() && list.getAdapter().getCount() > 1);
		int shown = list.getAdapter().getCount();

		String message = "Fresh from the server " + System.nanoTime();
		FacebookHost.graph("POST", "/me/feed", "message=" + message.replace(' ', '+') + "&access_token=" + Session.ACCESS_TOKEN);
		// The list's header is its refresh control.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(1, FacebookHost.runRequestedSyncs(account));
		FacebookHost.idleUntil(() -> list.getAdapter().getCount() > shown);
		assertTrue(FacebookHost.rowTexts(list).contains(message));
	}

	@Test
	public void anExpiredTokenSignsTheAccountOut() throws Exception {
		Account account = AccountHelper.insertAccount(FacebookHost.app(), "expired-token", FacebookSettings.INSTANCE);

		SyncResult result = FacebookHost.sync(account);
		assertTrue(result.stats.numAuthExceptions > 0);
		assertEquals(0, AccountManager.get(FacebookHost.app()).getAccountsByType(FacebookAccount.ACCOUNT_TYPE).length);
	}
}
