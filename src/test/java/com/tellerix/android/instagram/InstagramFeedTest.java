package com.tellerix.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SyncResult;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.tellerix.android.instagram.authentication.InstagramAuthActivity_;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.android.instagram.view.LoginView;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

/** I2: the Instagram panel, filled by the sync adapter from the local server's feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class InstagramFeedTest {

	private LocalServer mServer;
	private Activity mActivity;
	private InstagramFeedFragment_ mFragment;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private void showPanel() {
		mFragment = new InstagramFeedFragment_();
		mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
	}

	private ViewSwitcher switcher() {
		return (ViewSwitcher) mFragment.getView().findViewById(R.id.switcher);
	}

	@Test
	public void withoutAnAccountThePanelShowsTheLoginView() {
		showPanel();
		assertTrue(switcher().getCurrentView() instanceof LoginView);
		switcher().getCurrentView().findViewById(R.id.login_button).performClick();
		assertEquals(InstagramAuthActivity_.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The server ids of the signed-in user's feed, newest first, following every next_url. */
	private static List<String> feedOnServer(Account account) throws Exception {
		String token = AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())
				.peekAuthToken(account, "default");
		List<String> ids = new ArrayList<String>();
		String url = InstagramSettings.API_URL + "/users/self/feed?access_token=" + token;
		int pages = 0;
		while (url != null) {
			InputStream in = new URL(url).openStream();
			JSONObject page = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			JSONArray data = page.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				ids.add(data.getJSONObject(i).getString("id"));
			}
			JSONObject pagination = page.optJSONObject("pagination");
			url = pagination != null ? pagination.optString("next_url", null) : null;
			pages++;
		}
		assertTrue("the feed spans pages", pages > 1);
		return ids;
	}

	private List<String> feedInList() {
		ListView list = mFragment.getListView();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(MediaDAO.readCursor((Cursor) list.getAdapter().getItem(i), null).serverId);
		}
		return ids;
	}

	@Test
	public void aSyncFillsTheFeedWithEveryPageAndPullToRefreshBringsNewMedia() throws Exception {
		Account account = InstagramHost.signIn();
		showPanel();
		assertEquals(0, switcher().getDisplayedChild());

		InstagramHost.sync(account);
		final List<String> expected = feedOnServer(account);
		InstagramHost.waitFor("the feed list", () -> feedInList().equals(expected));

		String newId = mServer.instagram().addMedia("alicew", "Fresh from the lake #soho");
		mFragment.mListHeaderController.onRefresh();
		assertEquals(1, InstagramHost.runRequestedSyncs(account));
		InstagramHost.waitFor("the new media", () -> feedInList().size() == expected.size() + 1);
		assertEquals(newId, feedInList().get(0));
	}

	@Test
	public void aTokenTheServerRefusesSignsOut() throws Exception {
		Account account = AccountHelper.insertAccount(mActivity, "not-a-token");
		showPanel();
		assertEquals(0, switcher().getDisplayedChild());

		SyncResult result = InstagramHost.sync(account);

		assertEquals(1, result.stats.numAuthExceptions);
		assertEquals(0, AccountManager.get(mActivity).getAccountsByType("com.tellerix.android.instagram").length);
		InstagramHost.waitFor("the login view", () -> switcher().getDisplayedChild() == 1);
		assertEquals(mActivity.getString(R.string.instagram_logging_out), ShadowToast.getTextOfLatestToast());
	}
}
