/*
 * Exercises the shout composer posting to Facebook against a local server, in a fresh host process
 * that is signed in with a token, has device providers registered and has location permissions
 * granted. Tests fill the compose screen and open the places and friends pickers from the intents
 * the shout starts for result. They hand the pickers' results back by hand, press post, and wait
 * for the first notification that is not ongoing. The server's feed is then read back through
 * Graph URLs. Other tests cover a refused post, the friends mirror in the device contacts, and
 * what the logout URI deletes.
 */
package com.tellerix.android.shs.shout;

import static com.tellerix.android.shs.shout.ShoutHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;


import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.shs.shout.activities.FriendsActivity;
import com.tellerix.android.shs.shout.activities.PlacesActivity;
import com.tellerix.launcher.INQTermsAndConditions;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Compose a shout and post it to Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowParcelingContextImpl.class)
public class ShoutFacebookTest {

	/**
	 * Server shared with graph(), which builds its Graph URLs from this server's base URL.
	 */
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		// Every test begins from a fresh host process, before the server starts and the sign-in
		// happens.
		ShoutHost.newProcess();
		mServer = LocalServer.start();
		ShoutHost.signInFacebook("fb-token");
		ShoutHost.registerDeviceProviders();
		// Location permissions are granted up front so that the places picker can use the fix
		// openPlaces simulates.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void postsPhotoWithPlaceAndFriends() throws Exception {
		Activity shout = ShoutHost.openShout("facebook").get();
		((EditText) shout.findViewById(R.id.status_text)).setText("Lunch at the lake");

		ShoutHost.takePhoto(shout, 1600, 1200);

		PlacesActivity picker = openPlaces(shout);
		final ListView list = (ListView) picker.findViewById(android.R.id.list);
		// Waits until the picker lists at least one place, then picks the first one.
		ShoutHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		returnResult(shout, picker);

		shout.findViewById(R.id.with_button).performClick();
		IntentForResult friends = shadowOf(shout).getNextStartedActivityForResult();
		// The chooser is built from the intent the shout started for result, so it gets whatever
		// extras the shout put there.
		FriendsActivity chooser = Robolectric.buildActivity(FriendsActivity.class, friends.intent).setup().get();
		final ListView friendList = chooser.getListView();
		// Waits for laid-out children as well as adapter entries, so the first row exists as a
		// view before it is clicked.
		ShoutHost.idleUntil(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() > 0 && friendList.getChildCount() > 0);
		shadowOf(friendList).performItemClick(0);
		chooser.findViewById(R.id.done).performClick();
		returnResult(shout, chooser);

		shadowOf(shout).clickMenuItem(R.id.post);
		// Posting closes the compose screen at once; the send finishes later and shows up as the
		// notification.
		assertTrue(shout.isFinishing());
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShoutHost.idleUntil(() -> done(nm) != null);
		assertEquals("Posted to Facebook", done(nm).extras.getString(Notification.EXTRA_TEXT));

		// The first entry of the server's feed is read as the post just made.
		JSONObject post = graph("me/feed?fields=id,message,type,place,with_tags").getJSONArray("data").getJSONObject(0);
		assertEquals("Lunch at the lake", post.getString("message"));
		assertEquals("photo", post.getString("type"));
		// 2001 is the place chosen in the picker, and with one friend tagged, with_tags holds one
		// entry.
		assertEquals("2001", post.getJSONObject("place").getString("id"));
		assertEquals(1, post.getJSONObject("with_tags").getJSONArray("data").length());
		// The news feed was refreshed after the post: the provider holds it.
		Cursor feed = app().getContentResolver().query(Uri.parse("content://com.tellerix.android.facebook.provider/newsfeed/"),
				new String[] { "message" }, "post_id = ?", new String[] { post.getString("id") }, null);
		// Exactly one provider row with the new post's id shows that the news feed was refreshed
		// with it.
		assertEquals(1, feed.getCount());
		feed.close();
	}

	@Test
	public void placesPickerListsNearbyPlacesAndChecksIn() throws Exception {
		Activity shout = ShoutHost.openShout("facebook").get();
		((EditText) shout.findViewById(R.id.status_text)).setText("Coffee");
		PlacesActivity picker = openPlaces(shout);
		final ListView list = (ListView) picker.findViewById(android.R.id.list);
		ShoutHost.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		// Nearest first; the park across town is out of range.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Soho Square", ((TextView) list.getChildAt(0).findViewById(R.id.place_name)).getText().toString());
		((SearchView) picker.findViewById(R.id.search_view)).setQuery("BAR", false);
		// The upper-case query "BAR" narrows the list to one place, Bar Italia, so matching
		// ignores case.
		ShoutHost.idleUntil(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		returnResult(shout, picker);
		assertEquals("at Bar Italia", ((TextView) shout.findViewById(R.id.location_text)).getText().toString());

		shadowOf(shout).clickMenuItem(R.id.post);
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShoutHost.idleUntil(() -> done(nm) != null);
		JSONObject post = graph("me/feed?fields=id,message,type,place").getJSONArray("data").getJSONObject(0);
		assertEquals("Coffee", post.getString("message"));
		// With a place and no photo the post is stored as a checkin; the photo test got the type
		// "photo".
		assertEquals("checkin", post.getString("type"));
		assertEquals("2002", post.getJSONObject("place").getString("id"));
	}

	@Test
	public void friendsPickerListsTheServersFriendsWithPicturesAndMirrorsThem() throws Exception {
		Activity shout = ShoutHost.openShout("facebook").get();
		shout.findViewById(R.id.with_button).performClick();
		FriendsActivity chooser = Robolectric.buildActivity(FriendsActivity.class,
				shadowOf(shout).getNextStartedActivityForResult().intent).setup().get();
		final ListView list = chooser.getListView();
		ShoutHost.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
		// All three rows must also show a loaded picture, counted by pictures(), not the idle
		// image.
		ShoutHost.idleUntil(() -> pictures(list) == 3);
		assertEquals("Alice Walker", ((TextView) list.getChildAt(0).findViewById(R.id.friend_row_name)).getText().toString());
		assertEquals("Carla Diaz", ((TextView) list.getChildAt(2).findViewById(R.id.friend_row_name)).getText().toString());

		// The friends are mirrored into the device's contacts, under the Facebook account.
		ShoutHost.idleUntil(() -> count(ContactsContract.RawContacts.CONTENT_URI, "account_type = 'com.tellerix.android.facebook'") == 3);
		// Bob Stone appears exactly once in the contact data, so each friend is mirrored once.
		assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "data1 = 'Bob Stone'"));
	}

	@Test
	public void refusedPostShowsTheFailureNotification() throws Exception {
		// Signs in again with a token the server refuses, so the send fails.
		ShoutHost.signInFacebook("revoked-token");
		Activity shout = ShoutHost.openShout("facebook").get();
		((EditText) shout.findViewById(R.id.status_text)).setText("Anyone there?");
		shadowOf(shout).clickMenuItem(R.id.post);
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShoutHost.idleUntil(() -> done(nm) != null);
		assertEquals("Your post could not be sent", done(nm).extras.getString(Notification.EXTRA_TEXT));
		// The failure notification also carries the post-failed status bar icon.
		assertEquals(R.drawable.ic_statusbar_post_failed, done(nm).getSmallIcon().getResId());
	}

	@Test
	public void logoutDropsTheSignedInClientAndTheMirror() throws Exception {
		FacebookLib signedIn = FacebookLib.getAuthenticatedLib(app());
		// The signed-in client is cached: a second call returns the same instance until logout.
		assertSame(signedIn, FacebookLib.getAuthenticatedLib(app()));
		// Fetching friends and closing the cursor fills the contacts mirror with three raw
		// contacts.
		signedIn.getFriends(new String[] { "uid", "name" }).close();
		ShoutHost.idleUntil(() -> count(ContactsContract.RawContacts.CONTENT_URI, null) == 3);

		// A delete on the logout URI logs out: afterwards a new client is made and the mirror
		// holds no raw contacts.
		app().getContentResolver().delete(Uri.parse("content://com.tellerix.android.facebook.provider/logout/FB"), null, null);
		assertNotSame(signedIn, FacebookLib.getAuthenticatedLib(app()));
		assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, null));
	}

	@Test
	public void logoutDeletesTheStoredPicturesAndKeepsTheLaunchersFiles() throws Exception {
		// A file at the path for small friend pictures; logout must delete it, while the
		// launcher's terms acceptance must survive.
		File picture = new File(app().getFilesDir(), "user/pic/small/100002");
		picture.getParentFile().mkdirs();
		picture.createNewFile();
		INQTermsAndConditions.markTermsAsAccepted(app());

		app().getContentResolver().delete(Uri.parse("content://com.tellerix.android.facebook.provider/logout/FB"), null, null);
		assertFalse(picture.exists());
		assertTrue(INQTermsAndConditions.isTermsAccepted(app()));
	}

	/** The places picker as the shout starts it, with a location fix near Soho Square. */
	private static PlacesActivity openPlaces(Activity shout) {
		shout.findViewById(R.id.location_button).performClick();
		IntentForResult places = shadowOf(shout).getNextStartedActivityForResult();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the picker is built, and the fix is sent only after
		// setup, once the picker is listening.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PlacesActivity picker = Robolectric.buildActivity(PlacesActivity.class, places.intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5150);
		fix.setLongitude(-0.1320);
		// Fix accuracy is 20 metres and its time is now, so it counts as current.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		return picker;
	}

	/** A picker's result back to the shout, as the host delivers it. */
	private static void returnResult(Activity shout, Activity picker) {
		// The picker's own intent names the request the shout made, so the result code and data
		// reach the shout's result handler.
		shadowOf(shout).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static int pictures(ListView list) {
		int loaded = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			Drawable pic = ((ImageView) list.getChildAt(i).findViewById(R.id.friend_row_pic)).getDrawable();
			// A row counts only when its image is a bitmap that was not created from the idle
			// placeholder.
			loaded += pic instanceof BitmapDrawable && shadowOf(pic).getCreatedFromResId() != R.drawable.img_idle ? 1 : 0;
		}
		return loaded;
	}

	private static int count(Uri uri, String selection) {
		Cursor c = app().getContentResolver().query(uri, null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private JSONObject graph(String path) throws Exception {
		// Every path given here already has a query string, so the token is appended after "&".
		InputStream in = new URL(mServer.url() + "/facebook/" + path + "&access_token=fb-token").openStream();
		try {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	private static Notification done(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Ongoing notifications are skipped; the first one without FLAG_ONGOING_EVENT is the
			// result, and null is returned until one exists.
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
				return n;
			}
		}
		return null;
	}
}
