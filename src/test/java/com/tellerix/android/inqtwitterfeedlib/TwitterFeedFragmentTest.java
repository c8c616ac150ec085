/*
 * Drives the Twitter panel through TwitterTestHost against a LocalServer that serves a signed-in
 * user, three followed accounts and a seven-tweet timeline whose newest id is 5008. Most tests
 * sign in, show the panel, change the server with updateStatus or change the account, start a
 * refresh, alarm or service, and call settle before checking the timeline adapter, the stored
 * tweets, the media-feed provider or the mention list. setUp starts the server and
 * TwitterTestHost's fresh process for each test, and tearDown stops the server.
 */
package com.tellerix.android.inqtwitterfeedlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tellerix.android.twitter.adapter.MentionsCursorAdapter;
import com.tellerix.android.twitter.data.Twitter4jWebApi;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.android.twitterfeed.asynctasks.CheckNewTweetsAsyncTask;
import com.tellerix.android.twitterfeed.interfaces.OnPeriodicRefreshListener;
import com.tellerix.localserver.LocalServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The launcher's Twitter panel: its login view without an account; the home timeline, with its
 * row templates, media-feed rows and new-tweets check; the friends sync behind the @mentions.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterFeedFragmentTest {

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
	public void withoutAccountThePanelShowsTheLoginView() throws Exception {
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();

		ViewFlipper flipper = (ViewFlipper) fragment.getView().findViewById(R.id.tw_view_flipper);
		// The flipper's current child is the screen on show; without an account both it and
		// getCurrentScreen report the login screen.
		assertEquals(R.id.tw_login_screen, flipper.getCurrentView().getId());
		assertEquals(TwitterFeedFragment.Screen.LOGIN, fragment.getCurrentScreen());
	}

	@Test
	public void signedInThePanelShowsTheHomeTimelineAndARefreshBringsANewTweet() throws Exception {
		TwitterTestHost.signedIn(RuntimeEnvironment.getApplication());
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();

		assertEquals(TwitterFeedFragment.Screen.FEEDS, fragment.getCurrentScreen());
		TimelineAdapter timeline = TwitterTestHost.timeline(fragment);
		// The signed-in user's tweets and those of the three people it follows, newest first.
		assertEquals(7, timeline.getCount());
		assertEquals(5008, timeline.getItem(0).mTweetID);
		// The first row is the newest tweet, 5008 by carlad.
		assertEquals("carlad", timeline.getItem(0).mTweetRealName);
		// The database holds the same seven tweets the adapter shows; the cursor is closed after
		// counting.
		Cursor stored = TwitterContext.getDB().getAllTweets();
		assertEquals(7, stored.getCount());
		stored.close();

		// Posts on the local server as the signed-in user; requestSync fetches it and settle waits
		// for the refresh to finish.
		Twitter4jWebApi.getInstance().updateStatus("Fresh from the test", 0);
		fragment.requestSync();
		TwitterTestHost.settle();

		assertEquals("Fresh from the test", timeline.getItem(0).mTweetText);
		// The new tweet heads the list with an id above 5008, the largest before it.
		assertTrue(timeline.getItem(0).mTweetID > 5008);
	}

	@Test
	public void theHourlyRichRefreshBringsNewTweetsJumpsToTheBiggestPictureAndComesBackInADay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		Twitter4jWebApi.getInstance().updateStatus("Rich refresh, please", 0);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The rich refresh alarm is found by its intent action and is due about an hour ahead
		// before it fires.
		ShadowAlarmManager.ScheduledAlarm rich = richAlarm(alarms);
		assertEquals(1, hoursAhead(rich));
		// The host: the alarm goes off.
		rich.operation.send();
		TwitterTestHost.settle();

		assertEquals("Rich refresh, please", TwitterTestHost.timeline(fragment).getItem(0).mTweetText);
		ListView list = (ListView) fragment.getView().findViewById(R.id.homeTimeLine);
		// Alice's 480x320 river photo (5001) is the biggest first picture: row 7 of the timeline,
		// list position 8 under the header.
		assertEquals(8, list.getSelectedItemPosition());
		// Once fired, the alarm is set again about 24 hours ahead.
		assertEquals(24, hoursAhead(richAlarm(alarms)));
	}

	@Test
	public void theTimelineShownAgainHoldsEachTweetOnce() throws Exception {
		TwitterTestHost.signedIn(RuntimeEnvironment.getApplication());
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		// Leaving for the login screen and coming back shows the timeline again; a count of 7, not
		// 14, shows no tweet was appended twice.
		fragment.switchToLoginScreen();
		fragment.switchToFeedsScreen(false);
		TwitterTestHost.settle();

		assertEquals(7, TwitterTestHost.timeline(fragment).getCount());
	}

	@Test
	public void aShortenedLinkKeepsTheTextAfterIt() throws Exception {
		TwitterTestHost.signedIn(RuntimeEnvironment.getApplication());
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		Twitter4jWebApi.getInstance().updateStatus("See http://example.com/x now", 0);
		fragment.requestSync();
		TwitterTestHost.settle();

		ListView list = (ListView) fragment.getView().findViewById(R.id.homeTimeLine);
		View row = TwitterTestHost.timeline(fragment).getView(0, null, list);
		assertEquals("See example.com/x now", ((TextView) row.findViewById(R.id.tweetText_group)).getText().toString());
	}

	private static long hoursAhead(ShadowAlarmManager.ScheduledAlarm alarm) {
		// Measured from SystemClock.elapsedRealtime, in hours, rounded: 3,590,000 ms ahead gives
		// about 0.997, so 1.
		return Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 3600000.0);
	}

	private static ShadowAlarmManager.ScheduledAlarm richAlarm(AlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// The first scheduled alarm whose pending intent carries this action; finding none
			// fails the test.
			if ("tweetRichAlarmFilter".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		throw new AssertionError("no rich refresh scheduled");
	}

	@Test
	public void withTheServerUnreachableTheSignedInPanelStaysOnItsFeed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		// The server stops before the panel shows, so its first refresh cannot reach it.
		mServer.stop();
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();

		// The account still counts: offline is not signed out.
		assertEquals(TwitterFeedFragment.Screen.FEEDS, fragment.getCurrentScreen());
		// Nothing could be fetched, so the timeline stays empty though the feed screen shows.
		assertEquals(0, TwitterTestHost.timeline(fragment).getCount());
	}

	@Test
	public void removingTheAccountEmptiesThePanelAndShowsTheLoginView() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		assertEquals(TwitterFeedFragment.Screen.FEEDS, fragment.getCurrentScreen());

		AccountManager am = AccountManager.get(app);
		// Removes the first account of the host's type; settle lets the panel react.
		am.removeAccountExplicitly(am.getAccountsByType(TwitterTestHost.TYPE)[0]);
		TwitterTestHost.settle();

		assertEquals(TwitterFeedFragment.Screen.LOGIN, fragment.getCurrentScreen());
		assertEquals(0, TwitterTestHost.timeline(fragment).getCount());
		// The stored tweets are deleted too, not just the adapter's rows.
		Cursor stored = TwitterContext.getDB().getAllTweets();
		assertEquals(0, stored.getCount());
		stored.close();
	}

	@Test
	public void theFriendsSyncStartedByTheFirstRefreshFillsTheMentionList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(app);
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();

		// The host runs the service the feed started, with the intent as Android hands it over.
		Intent started = shadowOf(app).getNextStartedService();
		// The panel's first refresh started this service with the friends-sync action.
		assertEquals("msg_start_sync_twitter_friends", started.getAction());
		// startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
		Robolectric.buildService(TwitFeedSyncFriendsService.class, TwitterTestHost.copy(started)).create()
				.startCommand(0, 1);

		MentionsCursorAdapter mentions = null;
		// Polls for up to 20 s, building a new adapter every 100 ms so each check queries the
		// current data; three rows end the loop early.
		for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
			mentions = new MentionsCursorAdapter(fragment.getActivity());
			if (mentions.getCount() == 3) {
				break;
			}
		}
		// The three people the signed-in user follows, offered as "@name".
		Set<String> offered = new HashSet<String>();
		// Collected into a set, so the order of the rows does not matter.
		for (int i = 0; i < mentions.getCount(); i++) {
			offered.add(mentions.convertToString((Cursor) mentions.getItem(i)).toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("@alicew", "@bobstone", "@carlad")), offered);
	}

	@Test
	public void rowsTakeTheTemplateOfTheirImageAndTheMediaFeedListsTheTweetsThatHaveOne() throws Exception {
		TwitterTestHost.signedIn(RuntimeEnvironment.getApplication());
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		TimelineAdapter timeline = TwitterTestHost.timeline(fragment);
		ListView list = (ListView) fragment.getView().findViewById(R.id.homeTimeLine);

		// A 480x320 photo is big, a 320x240 linked picture a small landscape, plain text basic.
		View river = timeline.getView(position(timeline, 5001), null, list);
		assertEquals(View.VISIBLE, river.findViewById(R.id.bigImage).getVisibility());
		View sunset = timeline.getView(position(timeline, 5006), null, list);
		assertEquals(View.VISIBLE, sunset.findViewById(R.id.smallImageLandscape).getVisibility());
		assertEquals(View.GONE, sunset.findViewById(R.id.bigImage).getVisibility());
		View paella = timeline.getView(position(timeline, 5008), null, list);
		assertEquals(View.GONE, paella.findViewById(R.id.bigImage).getVisibility());
		assertEquals(View.GONE, paella.findViewById(R.id.smallImageLandscape).getVisibility());

		// The media-feed provider lists tweets with a picture, keyed here by intent_data, the
		// tweet's page URL, with author and size as the value.
		Cursor media = RuntimeEnvironment.getApplication().getContentResolver()
				.query(TwitterContract.MEDIA_FEED_CONTENT_URI, null, null, null, null);
		Map<String, String> rows = new HashMap<String, String>();
		while (media.moveToNext()) {
			rows.put(media.getString(media.getColumnIndex("intent_data")), media.getString(media.getColumnIndex("author"))
					+ " " + media.getInt(media.getColumnIndex("width")) + "x" + media.getInt(media.getColumnIndex("height")));
		}
		media.close();
		// Only 5001 and 5006 have pictures, so two rows; the text-only 5008 gives none.
		assertEquals(2, rows.size());
		assertEquals("alicew 480x320", rows.get("https://twitter.com/alicew/status/5001"));
		assertEquals("alicew 320x240", rows.get("https://twitter.com/alicew/status/5006"));
	}

	@Test
	public void theNewTweetsCheckCountsWhatARefreshWouldBring() throws Exception {
		TwitterTestHost.signedIn(RuntimeEnvironment.getApplication());
		TwitterFeedFragment fragment = TwitterTestHost.showPanel();
		// With 5008 as the newest known id and nothing posted since, no tweet is new.
		assertEquals(0, newTweets(fragment, 5008, null));

		Twitter4jWebApi.getInstance().updateStatus("Off to the #music gig", 0);
		Twitter4jWebApi.getInstance().updateStatus("Second thought, staying in", 0);
		// Two posts after 5008 count as 2.
		assertEquals(2, newTweets(fragment, 5008, null));
		// On a hashtag screen only the newer tweets with the tag count.
		assertEquals(1, newTweets(fragment, 5008, "music"));
	}

	private static int newTweets(TwitterFeedFragment fragment, long newest, String hashtag) throws Exception {
		// An array so the anonymous listener can store the count; -1 remains if the listener is
		// never called.
		final int[] found = { -1 };
		new CheckNewTweetsAsyncTask(fragment.getActivity(), new OnPeriodicRefreshListener() {
			public void onRefreshPeriodic() {
			}

			public void onPeriodicRefreshCompleted(int newItemsFound) {
				found[0] = newItemsFound;
			}
		}, newest, hashtag).executeOnExecutor(TwitterContext.executor);
		// settle is relied on to run the task on TwitterContext.executor and its completion
		// callback before found[0] is read.
		TwitterTestHost.settle();
		return found[0];
	}

	private static int position(TimelineAdapter timeline, long tweetId) {
		for (int i = 0; i < timeline.getCount(); i++) {
			if (timeline.getItem(i).mTweetID == tweetId) {
				return i;
			}
		}
		// An id not in the timeline fails the test instead of yielding a bad position.
		throw new AssertionError("no tweet " + tweetId);
	}

}
