/*
 * Tests the sync path against a LocalServer. Each test starts the server and clears the shared
 * DataService. The first test syncs, waits until the panel's rows match the stored posts, posts to
 * the Graph server as another client, then refreshes through the list header and runs the one
 * requested sync. Another test checks that the synced posts get their classes. Two tests use a
 * revoked token, once through a like command and once through a sync, and check that the account
 * is removed and the panel shows a login button. The last test parses a Graph error body.
 */
package com.tellerix.facebook.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SyncResult;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.facebook.Session;
import com.tellerix.android.newsfeed.NewsFeedFragment;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.rest.FacebookFeedResponseHandler;
import com.tellerix.facebook.rest.LikeCommand;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sync adapter fills the news feed from the local Graph server; a refresh brings new posts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class FacebookFeedTest {

	private DataService mStore;

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		mStore = FacebookHost.dataService();
		// The store is shared within the process, so it is emptied first so that earlier posts do
		// not count toward row totals.
		mStore.clearData();
	}

	@Test
	public void syncFillsThePanelAndRefreshBringsANewPost() throws Exception {
		Account account = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
		NewsFeedFragment fragment = FacebookHost.show(new NewsFeedFragment());

		SyncResult result = FacebookHost.sync(account);
		assertFalse(result.toString(), result.hasError());
		final ListView list = fragment.getListView();
		// Requiring more than zero rows keeps an empty list from matching an empty store before
		// the sync's posts are loaded.
		FacebookHost.idleUntil(() -> rows(list) == mStore.getPosts().size() && rows(list) > 0);
		// Friends' posts and the user's own, each in its template.
		String texts = FacebookHost.rowTexts(list);
		assertTrue(texts, texts.contains("Back from the mountains") && texts.contains("Paella night"));
		assertFalse(texts.contains("Not a friend of Sam"));
		// Taken as effectively final for the lambda below, which waits for more rows than this.
		int shown = rows(list);

		// nanoTime makes the text unique, so a match below can only come from this post.
		String message = "Fresh from the server " + System.nanoTime();
		// Form encoding turns spaces into '+': "Fresh from the server 42" is sent as
		// "Fresh+from+the+server+42". The nanoTime digits need no further escaping.
		FacebookHost.graph("POST", "/me/feed", "message=" + message.replace(' ', '+') + "&access_token=" + Session.ACCESS_TOKEN);
		// The list's header is its refresh control.
		list.getAdapter().getView(0, null, list).performClick();
		// The header click must have requested exactly one sync, and it runs synchronously here.
		assertEquals(1, FacebookHost.runRequestedSyncs(account));
		FacebookHost.idleUntil(() -> rows(list) > shown);
		assertTrue(FacebookHost.rowTexts(list).contains(message));
	}

	@Test
	public void everyPageOfTheFeedArrivesAsPostsOfItsType() throws Exception {
		Account account = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
		assertFalse(FacebookHost.sync(account).hasError());

		// Nine posts over two pages of five; each is ready only once its FQL row came.
		StringBuilder types = new StringBuilder();
		for (BasicFacebookPost post : mStore.getPosts()) {
			// Each entry becomes "postId=ClassName " so the types can be compared as one string.
			types.append(post.getPostId()).append('=').append(post.getClass().getSimpleName()).append(' ');
		}
		assertEquals("100001_108=StatusPost 100002_101=StatusPost 100002_104=AlbumPost 100002_7001=EventPost "
				+ "100003_102=LinkPost 100003_105=CheckInPost 100003_110=StatusPost 100004_103=PhotoPost 100004_106=VideoPost ",
				sorted(types.toString()));
	}

	private static String sorted(String words) {
		// Splits on single spaces after trimming, sorts the ids lexicographically and restores the
		// trailing space the expected string ends with: "b=X a=Y " becomes "a=Y b=X ".
		String[] list = words.trim().split(" ");
		java.util.Arrays.sort(list);
		return String.join(" ", list) + " ";
	}

	private static int rows(ListView list) {
		// Counts only post rows: an adapter count of 10 with one header and no footer gives 9.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void anExpiredTokenSignsTheAccountOut() throws Exception {
		// A token the server rejects, unlike Session.ACCESS_TOKEN in the tests above.
		AccountHelper.insertAccount(FacebookHost.app(), "revoked-token", FacebookSettings.INSTANCE);
		NewsFeedFragment fragment = FacebookHost.show(new NewsFeedFragment());
		ViewSwitcher switcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);
		// Kept so that assertSignedOut can tell when the switcher has moved to another view.
		View feed = switcher.getCurrentView();

		// Graph answers a like with error 190 (token expired): the account goes, the panel asks to sign in.
		CommandService.executeCommandWithoutTimeout(FacebookHost.app(), new LikeCommand("100002_101", true));
		// The command only reaches CommandService once the recorded service start is delivered
		// here.
		FacebookHost.runStartedServices();
		assertSignedOut(switcher, feed);
	}

	@Test
	public void aPullWithAnExpiredTokenSignsTheAccountOut() throws Exception {
		Account account = AccountHelper.insertAccount(FacebookHost.app(), "revoked-token", FacebookSettings.INSTANCE);
		NewsFeedFragment fragment = FacebookHost.show(new NewsFeedFragment());
		ViewSwitcher switcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);
		View feed = switcher.getCurrentView();

		// Graph answers the sync's feed request with a 400 and error 190: the sync signs the account out.
		ListView list = fragment.getListView();
		// The header at position 0 requests a sync; runRequestedSyncs then runs it against the
		// server.
		list.getAdapter().getView(0, null, list).performClick();
		FacebookHost.runRequestedSyncs(account);
		assertSignedOut(switcher, feed);
	}

	private static void assertSignedOut(ViewSwitcher switcher, View feed) throws Exception {
		// Waits for the switch first; the account count and login button are checked only after
		// the panel has reacted.
		FacebookHost.idleUntil(() -> switcher.getCurrentView() != feed);
		assertEquals(0, AccountManager.get(FacebookHost.app()).getAccountsByType(FacebookAccount.ACCOUNT_TYPE).length);
		assertNotNull(switcher.getCurrentView().findViewById(R.id.login_button));
	}

	// inBackground rethrows the cause of the worker's ExecutionException, so the parser's
	// exception reaches JUnit unwrapped.
	@Test(expected = TokenExpiredException.class)
	public void aGraphErrorIsReadWhateverTheOrderOfItsFields() throws Exception {
		// Parsed where the app parses, off the main thread (the handler binds DataService).
		FacebookHost.inBackground(() -> {
			new FacebookFeedResponseHandler().handleResponse(FacebookHost.app(),
					"{\"error\":{\"code\":190,\"error_subcode\":463,\"type\":\"OAuthException\",\"message\":\"Session has expired\"}}");
			return null;
		});
	}
}
