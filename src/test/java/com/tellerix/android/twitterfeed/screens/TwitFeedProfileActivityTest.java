/*
 * Runs the mention flow against a LocalServer and the real TwitFeedProfileActivity. Tapping
 * "@alicew" in tweet 5002 records an activity intent, which is replayed into a built profile
 * activity. The test waits until the details flipper shows child 1 and the timeline holds two
 * tweets. It then clicks the follow toggle twice, and after each click waits for the UI to settle
 * before asking the server whether the friendship exists.
 */
package com.tellerix.android.twitterfeed.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedFragment;
import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.android.twitter.data.Twitter4jWebApi;
import com.tellerix.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mention in a tweet opens the profile with the user's timeline; unfollow and follow reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TwitFeedProfileActivityTest {

	/**
	 * Started in setUp before TwitterTestHost.freshProcess and stopped in tearDown, so each test
	 * has its own server.
	 */
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		TwitterTestHost.freshProcess();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void aMentionOpensTheProfileWhereFollowReachesTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		TwitterTestHost.tapLink(fragment, 5002, "@alicew");
		Intent opened = shadowOf(app).getNextStartedActivity();
		final TwitFeedProfileActivity profile = Robolectric
				.buildActivity(TwitFeedProfileActivity.class, TwitterTestHost.copy(opened)).setup().get();
		// Child 1 of this flipper is treated as the loaded state, both for the first load and
		// after each follow toggle.
		final ViewFlipper details = (ViewFlipper) profile.findViewById(R.id.tw_profile_loading_switcher);
		ListView list = (ListView) profile.findViewById(R.id.profileTimeLine);
		final HeaderViewListAdapter timeline = (HeaderViewListAdapter) list.getAdapter();
		// Both conditions are needed: the profile details and the timeline can finish at different
		// times.
		TwitterTestHost.until(() -> details.getDisplayedChild() == 1 && timeline.getWrappedAdapter().getCount() == 2);

		// Alice's two tweets.
		assertEquals(2, timeline.getWrappedAdapter().getCount());
		assertEquals("Alice Walker", ((TextView) profile.findViewById(R.id.tw_profile_name)).getText().toString());
		final ToggleButton follow = (ToggleButton) profile.findViewById(R.id.tw_follow_button);
		// The signed-in user follows Alice.
		assertTrue(follow.isChecked());

		follow.performClick();
		// The wait requires the toggle to be enabled again and the flipper back on child 1 before
		// the server is asked; the button's state alone would not show that the request has
		// finished.
		TwitterTestHost.until(() -> follow.isEnabled() && details.getDisplayedChild() == 1);
		// Asks the server directly, not the button, so the test fails if the unfollow never
		// reached it.
		assertFalse(Twitter4jWebApi.getInstance().existsFriendship(100001L, 100002L));
		assertFalse(follow.isChecked());

		follow.performClick();
		// This wait also requires the toggle to be checked, because the server is asked right
		// after it and no separate UI check follows.
		TwitterTestHost.until(() -> follow.isEnabled() && details.getDisplayedChild() == 1 && follow.isChecked());
		assertTrue(Twitter4jWebApi.getInstance().existsFriendship(100001L, 100002L));
	}
}
