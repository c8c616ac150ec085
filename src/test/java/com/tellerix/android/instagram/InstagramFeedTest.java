/*
 * Shows InstagramFeedFragment_ in a plain activity and checks its switcher and list as accounts
 * come and go and syncs run against the local server. Each test starts a server and an activity
 * and binds the image pool. The panel is added only when a test calls showPanel, so a test can
 * first sign in or insert an account with a chosen token. Signed in, the switcher shows child 0;
 * with no account, or once the account is gone, it shows the login view.
 */
package com.tellerix.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SyncResult;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.tellerix.android.instagram.authentication.InstagramAuthActivity_;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.view.FeedItemView;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.android.instagram.view.LoginView;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

/** The Instagram panel, filled by the sync adapter from the local server's feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class InstagramFeedTest {

	private LocalServer mServer;
	private Activity mActivity;
	private InstagramFeedFragment_ mFragment;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		InstagramHost.bindImagesPool();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private void showPanel() {
		mFragment = new InstagramFeedFragment_();
		// commitNow attaches the fragment at once, so its view and switcher exist when this
		// returns.
		mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
	}

	private ViewSwitcher switcher() {
		return (ViewSwitcher) mFragment.getView().findViewById(R.id.switcher);
	}

	@Test
	public void withoutAnAccountThePanelShowsTheLoginView() {
		// Only the server is running and no account was added, so the panel opens on the login
		// view.
		showPanel();
		assertTrue(switcher().getCurrentView() instanceof LoginView);
		switcher().getCurrentView().findViewById(R.id.login_button).performClick();
		// getNextStartedActivity takes the intent the login button started off the shadow's queue.
		assertEquals(InstagramAuthActivity_.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	// Turns each adapter item, read as a cursor at that row, into its server id, keeping the
	// list's order.
	private List<String> feedInList() {
		ListAdapter adapter = mFragment.getListAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(MediaDAO.readCursor((Cursor) adapter.getItem(i), null).serverId);
		}
		return ids;
	}

	@Test
	public void aSyncFillsTheFeedWithEveryPageAndPullToRefreshBringsNewMedia() throws Exception {
		Account account = InstagramHost.signIn();
		showPanel();
		// The signed-in panel shows child 0 before any sync has run.
		assertEquals(0, switcher().getDisplayedChild());

		InstagramHost.sync(account);
		// A one-element array serves as an out parameter: listOnServer adds one for each page it
		// fetches.
		int[] pages = { 0 };
		final List<String> expected = InstagramHost.listOnServer("users/self/feed", account, pages);
		// With more than one page, the equality below shows that the sync followed the server's
		// pagination.
		assertTrue("the feed spans pages", pages[0] > 1);
		InstagramHost.idleUntil(() -> feedInList().equals(expected));

		// The restarted server holds one extra, newest post. It is stored in mServer so the after
		// hook stops it.
		mServer = InstagramHost.restartWithPost("9100_100002", "100002", "Fresh from the lake");
		// Calling onRefresh directly stands in for the pull gesture, and it must request exactly
		// one sync for the call below to run.
		mFragment.mListHeaderController.onRefresh();
		assertEquals(1, InstagramHost.runRequestedSyncs(account));
		InstagramHost.idleUntil(() -> feedInList().size() == expected.size() + 1);
		assertEquals("9100_100002", feedInList().get(0));
	}

	@Test
	public void theLikeButtonOfARowLikesThePostOnTheServer() throws Exception {
		Account account = InstagramHost.signIn();
		showPanel();
		InstagramHost.sync(account);
		// Waits until the list has laid out a FeedItemView for the first row.
		InstagramHost.idleUntil(() -> rowView(0) != null);
		final String serverId = feedInList().get(0);
		assertFalse(((ToggleButton) rowView(0).findViewById(R.id.like)).isChecked());

		rowView(0).findViewById(R.id.like).performClick();
		// The condition reads item 0 from the adapter each time, so it sees the row the like
		// command rewrote.
		InstagramHost.runServicesUntil("the like", () -> {
			InstagramMedia media = MediaDAO.readCursor((Cursor) mFragment.getListAdapter().getItem(0), null);
			return media.selfLiked && !media.likeInProgress;
		});
		// The next sync reads the like back from the server.
		InstagramHost.sync(account);
		// After the sync, the same post stays first and its toggle is checked from the server's
		// data.
		InstagramHost.idleUntil(() -> serverId.equals(feedInList().get(0))
				&& ((ToggleButton) rowView(0).findViewById(R.id.like)).isChecked());
	}

	/** The row view of a position, once the list has laid it out. */
	private View rowView(int position) {
		// Children hold only visible rows and headers take positions. For example, with one header
		// and first visible position 0, position 0 is child 1.
		ListView list = mFragment.getListView();
		View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// Returns null for a header, for a row not laid out yet, and for an index past the
		// children, where getChildAt gives null.
		return row instanceof FeedItemView ? row : null;
	}

	@Test
	public void anAccountRemovedInTheSettingsFlipsThePanelToTheLoginViewWithAToast() throws Exception {
		Account account = InstagramHost.signIn();
		showPanel();
		assertEquals(0, switcher().getDisplayedChild());

		AccountManager.get(mActivity).removeAccount(account, null, null);
		// Idling lets the panel's reaction to the removal run before the asserts.
		InstagramHost.idle();

		assertEquals(1, switcher().getDisplayedChild());
		assertEquals(mActivity.getString(R.string.instagram_logging_out), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTokenTheServerRefusesSignsOut() throws Exception {
		// The controller is kept so the test can pause and resume this activity around the sync.
		ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
		mActivity = home.get();
		// The account is inserted directly with a token the local server refuses, skipping
		// sign-in.
		Account account = AccountHelper.insertAccount(mActivity, "revoked-token");
		showPanel();
		assertEquals(0, switcher().getDisplayedChild());
		home.pause();

		SyncResult result = InstagramHost.sync(account);

		// The refused token counts as one auth exception, and by the end of the sync the account
		// is gone.
		assertEquals(1, result.stats.numAuthExceptions);
		assertEquals(0, AccountManager.get(mActivity).getAccountsByType("com.tellerix.android.instagram").length);
		home.resume();
		// The check comes after resume, so it sees the panel as resuming leaves it.
		assertTrue(switcher().getCurrentView() instanceof LoginView);
	}
}
