/*
 * Covers the friends ignore list both end to end and in its data classes. The first test syncs an
 * account against the local server and shows the news feed panel. It then checks a friend on the
 * ignore screen, watches that friend's post leave the feed and return once unchecked, and reads
 * the store's ignored flag each time. The other two tests build IgnoreListData directly: one keeps
 * an entry with an empty name through filtering, the other checks one of two same-named entries
 * through a filtered adapter.
 */
package com.tellerix.android.newsfeed.ignorelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.widget.ListView;

import com.facebook.Session;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.android.newsfeed.NewsFeedFragment;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ignore list shows the friends; a friend checked there disappears from the feed, and comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class IgnoreListTest {

	@Test
	public void aHiddenFriendLeavesTheFeedUntilShownAgain() throws Exception {
		LocalServer.start();
		DataService store = FacebookHost.dataService();
		store.clearData();
		Account account = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
		FacebookHost.sync(account);
		NewsFeedFragment panel = FacebookHost.show(new NewsFeedFragment());
		ListView feed = panel.getListView();
		// Waits for the hidden friend's post to appear first, so that its later absence comes from
		// hiding and not from a slow load.
		FacebookHost.idleUntil(() -> FacebookHost.rowTexts(feed).contains("Back from the mountains"));

		IgnoreListActivity activity = Robolectric.buildActivity(IgnoreListActivity.class).setup().get();
		// Robolectric only records started services, so any the ignore screen started are run here
		// by hand.
		FacebookHost.runStartedServices();
		// The action bar's second entry lists all friends (the first, the hidden ones).
		activity.onNavigationItemSelected(1, 1);
		ListView friends = activity.getListView();
		FacebookHost.idleUntil(() -> FacebookHost.rowTexts(friends).contains("Alice Walker"));

		clickFriend(friends, "Alice Walker");
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> !FacebookHost.rowTexts(feed).contains("Back from the mountains"));
		// 100002 is the uid behind Alice Walker's row; Paella night still shows, so only that
		// friend's posts left the feed.
		assertTrue(store.isUserIgnored(100002));
		assertTrue(FacebookHost.rowTexts(feed).contains("Paella night"));

		// Clicking the same row again unchecks the friend and brings the post back.
		clickFriend(friends, "Alice Walker");
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> FacebookHost.rowTexts(feed).contains("Back from the mountains"));
		assertFalse(store.isUserIgnored(100002));
	}

	@Test
	public void aFriendWithoutANameStaysInTheFilteredList() {
		IgnoreListDataBuilder builder = new IgnoreListDataBuilder();
		// The entry with no name is added first with uid 1; filtering with an empty query must
		// keep it, at index 0.
		builder.addData("", null, 1, false);
		builder.addData("Ann", null, 2, false);
		IgnoreListData filtered = builder.build().createFilteredData("");
		assertEquals(1, filtered.getIdentityUID(0));
	}

	@Test
	public void checkingOneOfTwoFriendsWithTheSameNameLeavesTheOtherAlone() {
		IgnoreListDataBuilder builder = new IgnoreListDataBuilder();
		builder.addData("Ann Lee", null, 2, false);
		builder.addData("Ann Lee", null, 3, false);
		IgnoreListAdapter adapter = new IgnoreListAdapter(FacebookHost.app(), null, new ListView(FacebookHost.app()));
		adapter.setData(builder.build());
		adapter.setFilter("ann");
		// rows: header "A", then the friends 2 and 3
		adapter.setIgnored(2, true);
		// Clearing the filter gives back the full data, where the mark set through the filtered
		// rows must sit on one of the two Ann Lee entries only.
		adapter.setFilter(null);
		IgnoreListData all = adapter.getIgnoreListData();
		assertFalse(all.isIgnored(1));
		assertTrue(all.isIgnored(2));
	}

	// Builds each row's view fresh from the adapter and clicks the first one whose texts contain
	// the name, passing its position and id; fails the test when no row matches.
	private static void clickFriend(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (FacebookHost.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
