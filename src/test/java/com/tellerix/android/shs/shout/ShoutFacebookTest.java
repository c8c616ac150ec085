package com.tellerix.android.shs.shout;

import static com.tellerix.android.shs.shout.ShoutHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;


import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tellerix.android.shs.shout.activities.FriendsActivity;
import com.tellerix.android.shs.shout.activities.PlacesActivity;
import com.tellerix.android.shs.shout.activities.ShoutActivity;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** S1: compose a shout and post it to Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowParcelingContextImpl.class)
public class ShoutFacebookTest {

	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		ShoutHost.newProcess();
		mServer = LocalServer.start();
		ShoutHost.signInFacebook("fb-token");
		ShoutHost.registerDeviceProviders();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void postsPhotoWithPlaceAndFriends() throws Exception {
		Activity shout = Robolectric.buildActivity(ShoutActivity.class, new Intent(app(), ShoutActivity.class)
				.setAction(ShoutActivity.ACTION_LAUNCH_SHOUT_WITHOUT_DATA).addCategory("facebook")).setup().get();
		((EditText) shout.findViewById(R.id.status_text)).setText("Lunch at the lake");

		ShoutHost.takePhoto(shout, 1600, 1200);

		shout.findViewById(R.id.location_button).performClick();
		IntentForResult places = shadowOf(shout).getNextStartedActivityForResult();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<PlacesActivity> picker = Robolectric.buildActivity(PlacesActivity.class, places.intent).setup();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5150);
		fix.setLongitude(-0.1320);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		final ListView list = (ListView) picker.get().findViewById(android.R.id.list);
		ShoutHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		shadowOf(shout).receiveResult(places.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

		shout.findViewById(R.id.with_button).performClick();
		IntentForResult friends = shadowOf(shout).getNextStartedActivityForResult();
		ActivityController<FriendsActivity> chooser = Robolectric.buildActivity(FriendsActivity.class, friends.intent).setup();
		final ListView friendList = chooser.get().getListView();
		ShoutHost.idleUntil(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() > 0 && friendList.getChildCount() > 0);
		shadowOf(friendList).performItemClick(0);
		chooser.get().findViewById(R.id.done).performClick();
		shadowOf(shout).receiveResult(friends.intent, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());

		shadowOf(shout).clickMenuItem(R.id.post);
		assertTrue(shout.isFinishing());
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShoutHost.idleUntil(() -> done(nm) != null);
		assertEquals("Posted to Facebook", done(nm).extras.getString(Notification.EXTRA_TEXT));

		JSONObject post = graph("me/feed?fields=id,message,type,place,with_tags").getJSONArray("data").getJSONObject(0);
		assertEquals("Lunch at the lake", post.getString("message"));
		assertEquals("photo", post.getString("type"));
		assertEquals("2001", post.getJSONObject("place").getString("id"));
		assertEquals(1, post.getJSONObject("with_tags").getJSONArray("data").length());
		// The news feed was refreshed after the post: the provider holds it.
		Cursor feed = app().getContentResolver().query(Uri.parse("content://com.tellerix.android.facebook.provider/newsfeed/"),
				new String[] { "message" }, "post_id = ?", new String[] { post.getString("id") }, null);
		assertEquals(1, feed.getCount());
		feed.close();
	}

	private JSONObject graph(String path) throws Exception {
		InputStream in = new URL(mServer.url() + "/facebook/" + path + "&access_token=fb-token").openStream();
		try {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	private static Notification done(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
				return n;
			}
		}
		return null;
	}
}
