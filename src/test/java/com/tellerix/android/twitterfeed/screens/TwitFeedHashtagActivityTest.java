/*
 * Runs the hashtag flow against a LocalServer and the real TwitFeedHashtagActivity. A signed-in
 * feed panel is shown and "#music" is tapped in tweet 5007. The activity intent that the tap
 * starts is replayed into a built activity. The test waits for its timeline to hold two tweets,
 * then clicks the compose control and checks the intent that click starts.
 */
package com.tellerix.android.twitterfeed.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedFragment;
import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A hashtag in a tweet opens the search screen with the server's matching tweets; compose carries the tag. */
@RunWith(RobolectricTestRunner.class)
public class TwitFeedHashtagActivityTest {

	/**
	 * A new server each test: setUp starts it before TwitterTestHost.freshProcess, and tearDown
	 * stops it.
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
	public void aHashtagOpensItsSearchAndComposeCarriesTheTag() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		TwitterTestHost.tapLink(fragment, 5007, "#music");
		// Robolectric records the started activity instead of launching it, so the test builds the
		// activity itself from the recorded intent.
		Intent opened = shadowOf(app).getNextStartedActivity();
		TwitFeedHashtagActivity search = Robolectric
				.buildActivity(TwitFeedHashtagActivity.class, TwitterTestHost.copy(opened)).setup().get();
		ListView list = (ListView) search.findViewById(R.id.hashtagTimeLine);
		// The list's adapter wraps the TimelineAdapter, so the unwrapped counts and positions
		// leave out any header or footer rows.
		final TimelineAdapter found = (TimelineAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The timeline fills only after the activity is set up, so the test polls until two tweets
		// are there before asserting.
		TwitterTestHost.until(() -> found.getCount() == 2);

		// Bob's gig and his album, the tweets that carry the tag, newest first.
		assertEquals(2, found.getCount());
		assertEquals(5007, found.getItem(0).mTweetID);
		assertEquals(5002, found.getItem(1).mTweetID);

		search.findViewById(R.id.tw_hashtag_panel_message).performClick();
		Intent compose = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tellerix.android.shs.shout.activities.ShoutActivity", compose.getComponent().getClassName());
		// The extra holds the tag without its "#": the tapped link "#music" gives "music".
		assertEquals("music", compose.getStringExtra("statusText"));
	}
}
