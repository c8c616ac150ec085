/*
 * Opens one tweet from the Twitter feed panel in its details screen and presses its buttons in
 * turn against the local server. Retweet and favorite are checked by reading the tweet back
 * through Twitter4jWebApi; reply, quote, share and the avatar are checked through the intent each
 * one starts, taken in order from the application's started-activity queue. TwitterTestHost.settle
 * runs between steps so each one's effect is in place before the next is checked.
 */
package com.tellerix.android.twitterfeed.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A tweet opened from the feed; retweet and favorite reach the server, reply and quote open the
 * shout with their data, share offers the tweet, the avatar opens the author's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandedTweetActivityTest {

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
	public void aTweetFromTheFeedIsRetweetedFavoritedRepliedToAndLeadsToItsAuthor() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		ListView list = (ListView) fragment.getView().findViewById(R.id.homeTimeLine);
		// Row 2 under the header: Bob's "Gig tonight" (5007).
		list.performItemClick(null, 2, 2);
		Intent opened = shadowOf(app).getNextStartedActivity();
		final ExpandedTweetActivity details = Robolectric
				.buildActivity(ExpandedTweetActivity.class, TwitterTestHost.copy(opened)).setup().get();
		TwitterTestHost.settle();

		// Retweet asks first and the positive button confirms it; favorite then needs no dialog.
		details.findViewById(R.id.tw_panel_retweet_off).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		details.findViewById(R.id.tw_panel_favorite_off).performClick();
		TwitterTestHost.settle();
		// Reading 5007 back from the server shows both actions stored there.
		twitter4j.Status onServer = Twitter4jWebApi.getInstance().updateTweet(5007);
		assertTrue(onServer.isRetweetedByMe());
		assertTrue(onServer.isFavorited());

		details.findViewById(R.id.tw_panel_replay).performClick();
		Intent reply = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tellerix.android.shs.shout.activities.ShoutActivity", reply.getComponent().getClassName());
		assertEquals("com.tellerix.shout.LAUNCH_WITH_DATA", reply.getAction());
		assertTrue(reply.hasCategory("twitter"));
		assertEquals("REPLY", reply.getType());
		assertEquals(5007, reply.getLongExtra("inReplyToStatusId", 0));
		// The reply text is the author's handle and a space, ready for typing.
		assertEquals("@bobstone ", reply.getStringExtra("statusText"));

		details.findViewById(R.id.tw_panel_retweet_off).performClick();
		// The retweet button's negative choice starts a quote rather than a second retweet.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TwitterTestHost.settle();
		Intent quote = shadowOf(app).getNextStartedActivity();
		assertEquals("RETWEET_WITH_QUOTE", quote.getType());
		// The quote is the handle and the tweet text inside double quotes, with a space before the
		// closing one.
		assertEquals("\"@bobstone Gig tonight in #soho, who is coming? #music \"", quote.getStringExtra("statusText"));

		details.findViewById(R.id.tw_panel_share).performClick();
		// Share starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the tweet, " -- ", then the author's name with the handle in
		// parentheses.
		assertEquals("Gig tonight in #soho, who is coming? #music -- Bob Stone (@bobstone)",
				share.getStringExtra(Intent.EXTRA_TEXT));

		details.findViewById(R.id.post_user_picture).performClick();
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(TwitFeedProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile id is the handle with its @ and no trailing space.
		assertEquals("@bobstone", profile.getStringExtra("twitProfileId"));
	}
}
