/*
 * Posts shouts to Twitter through the shout screen against the local server and checks what the
 * server then holds, and checks that the @mention picker lists friends the sync stored. Before
 * each test the app is reset, the Twitter account and device providers are set up, location is
 * granted, and the friends sync service is started and run until the database holds three friends.
 * After a post the test waits on the notification manager until enough notifications are no longer
 * ongoing, then reads the signed-in user's timeline back from the server as JSON.
 */
package com.tellerix.android.shs.shout;

import static com.tellerix.android.shs.shout.ShoutHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerix.android.inqtwitterfeedlib.TwitFeedSyncFriendsService;
import com.tellerix.android.shs.shout.activities.ShoutActivity;
import com.tellerix.android.shs.shout.activities.TwitterFriendsActivity;
import com.tellerix.android.twitter.data.INQTwitterDB;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Posting a shout to Twitter, and the @mention picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowParcelingContextImpl.class)
public class ShoutTwitterTest {

	/**
	 * Kept so timeline() can build its URL on this server's address.
	 */
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		ShoutHost.newProcess();
		mServer = LocalServer.start();
		ShoutHost.signInTwitter();
		ShoutHost.registerDeviceProviders();
		// The location button in the first test needs one of these permissions.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The Twitter feed's first refresh syncs the people the user follows (and signs the client in).
		app().startService(new Intent(app(), TwitFeedSyncFriendsService.class).setAction(TwitFeedSyncFriendsService.ACTION_SYNC_FRIENDS));
		final INQTwitterDB db = new INQTwitterDB(app()).open();
		// Polls the friends table with an empty filter until it holds three rows; the cursor is
		// closed on each pass.
		ShoutHost.idleUntil(() -> {
			Cursor friends = db.getFriends("");
			int count = friends.getCount();
			friends.close();
			return count == 3;
		});
		db.close();
	}

	@Test
	public void tweetsWithPhotoAndPlaceFromTheHashtagScreenThenReplies() throws Exception {
		// The hashtag screen's compose button opens the shout with the tag.
		Activity shout = Robolectric.buildActivity(ShoutActivity.class, new Intent(app(), ShoutActivity.class)
				.setAction(ShoutActivity.ACTION_LAUNCH_SHOUT_WITH_DATA).addCategory("twitter").putExtra("statusText", "#soho")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)).setup().get();
		// The statusText extra becomes the whole initial text; the appended words keep the tag at
		// the front, which the posted tweet's prefix check relies on.
		EditText text = (EditText) shout.findViewById(R.id.status_text);
		assertEquals("#soho", text.getText().toString());
		text.append(" by the lake");
		ShoutHost.takePhoto(shout, 800, 600);

		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled before the button is pressed, and the fix is simulated
		// after it; the test then waits until the place text is filled.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shout.findViewById(R.id.location_button).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.7749);
		fix.setLongitude(-122.4194);
		fix.setAccuracy(50);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		final TextView place = (TextView) shout.findViewById(R.id.location_text);
		ShoutHost.idleUntil(() -> place.getText().length() > 0);

		shadowOf(shout).clickMenuItem(R.id.post);
		// One finished notification means the first tweet went out.
		waitForResult(1);
		// Index 0 is the newest tweet; its text ends in the photo's link, hence the check on the
		// prefix only. Coordinates in the timeline JSON are [longitude, latitude], so index 1
		// holds 37.7749.
		JSONObject tweet = timeline().getJSONObject(0);
		assertTrue(tweet.getString("text").startsWith("#soho by the lake http"));
		assertTrue(tweet.getJSONObject("entities").has("media"));
		assertEquals(37.7749, tweet.getJSONObject("coordinates").getJSONArray("coordinates").getDouble(1), 0.001);

		// A reply, as a tweet's details open the shout.
		shout = Robolectric.buildActivity(ShoutActivity.class, new Intent(app(), ShoutActivity.class)
				.setAction(ShoutActivity.ACTION_LAUNCH_SHOUT_WITH_DATA).addCategory("twitter").setType("REPLY")
				.putExtra("inReplyToStatusId", 5001L).putExtra("statusText", "@alicew ")).setup().get();
		((EditText) shout.findViewById(R.id.status_text)).append("lovely river");
		shadowOf(shout).clickMenuItem(R.id.post);
		// The first tweet's finished notification is still there, so the wait is for two.
		waitForResult(2);
		tweet = timeline().getJSONObject(0);
		assertEquals("@alicew lovely river", tweet.getString("text"));
		// The inReplyToStatusId extra reaches the server unchanged as in_reply_to_status_id.
		assertEquals(5001, tweet.getLong("in_reply_to_status_id"));
	}

	@Test
	public void mentionPickerListsTheSyncedFriends() throws Exception {
		// The Twitter feed, shown in the launcher, keeps the database open for the composer.
		TwitterContext.setDB(new INQTwitterDB(app()));
		TwitterContext.getDB().open();
		Activity shout = ShoutHost.openShout("twitter").get();
		EditText text = (EditText) shout.findViewById(R.id.status_text);
		shout.findViewById(R.id.mentions_button).performClick();
		// The "b" is typed at the cursor after the mentions button; the picker is then built from
		// the very intent the screen started and lists one of the three synced friends.
		text.getText().insert(text.getSelectionStart(), "b");

		IntentForResult chooser = shadowOf(shout).getNextStartedActivityForResult();
		ActivityController<TwitterFriendsActivity> picker = Robolectric.buildActivity(TwitterFriendsActivity.class, chooser.intent).setup();
		ListView list = picker.get().getListView();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// The picker's own result code and intent go back to the shout screen, which leaves the
		// mention with a trailing space as the whole text.
		shadowOf(shout).receiveResult(chooser.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		assertEquals("@bobstone ", text.getText().toString());
	}

	/**
	 * A notification counts as done once FLAG_ONGOING_EVENT is cleared; the wait ends when at
	 * least count are done, and every notification must then read Posted to Twitter.
	 */
	private void waitForResult(final int count) throws Exception {
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShoutHost.idleUntil(() -> {
			int done = 0;
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				done += (n.flags & Notification.FLAG_ONGOING_EVENT) == 0 ? 1 : 0;
			}
			return done >= count;
		});
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			assertEquals("Posted to Twitter", n.extras.getString(Notification.EXTRA_TEXT));
		}
	}

	/** The signed-in user's tweets as the server keeps them, newest first. */
	private JSONArray timeline() throws Exception {
		// The stream is closed in finally even when the body fails to parse.
		InputStream in = new URL(mServer.url() + "/twitter/1.1/statuses/user_timeline.json?user_id=100001").openStream();
		try {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}
}
