/*
 * Checks the rules the shout jobs rest on, with setUp resetting app state through ShoutHost before
 * every test. Some tests call the app's classes directly: which Facebook call a shout's parts
 * select, how pictures are scaled, and how a shout's notification moves from progress to result.
 * Others drive the shout screen through its buttons and menu and read back what it started, showed
 * or stored: the tweet counter's room for a photo link, and when tagged friends stop a Facebook
 * post.
 */
package com.tellerix.android.shs.shout;

import static com.tellerix.android.shs.shout.ShoutHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tellerix.android.shs.shout.data.MySelectedPlace;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.publishers.FacebookShoutPublisher;
import com.tellerix.android.shs.shout.publishers.FacebookShoutPublisher.ApiType;
import com.tellerix.android.shs.shout.publishers.NotificationHandler;
import com.tellerix.android.shs.shout.utils.ShoutUtils;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules the shout jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowParcelingContextImpl.class)
public class ShoutRulesTest {

	@Before
	public void setUp() throws Exception {
		// Runs before the server starts and before any screen opens, so no draft, Facebook store
		// or Twitter client is carried over from an earlier test.
		ShoutHost.newProcess();
		// The app reads the server settings once: they are set before any of its classes loads.
		LocalServer.start();
	}

	@Test
	public void facebookApiIsChosenByTheShoutsParts() {
		// The publisher is only asked to classify shouts here; nothing is posted.
		FacebookShoutPublisher publisher = new FacebookShoutPublisher(app(), null);
		// The helper's flags are text, photo, video, place, friends: text alone gives FEED, a
		// photo with a place gives PHOTO, and the same with friends but empty text gives
		// TAGGED_PHOTO.
		assertEquals(ApiType.FEED, publisher.apiLookup(shout("hi", false, false, false, false)));
		assertEquals(ApiType.PHOTO, publisher.apiLookup(shout("hi", true, false, true, false)));
		assertEquals(ApiType.TAGGED_PHOTO, publisher.apiLookup(shout("", true, false, true, true)));
		// A place with friends and no media gives CHECKIN, while the same parts plus a video give
		// VIDEO.
		assertEquals(ApiType.CHECKIN, publisher.apiLookup(shout("hi", false, false, true, true)));
		assertEquals(ApiType.VIDEO, publisher.apiLookup(shout("hi", false, true, true, true)));
		// Friends with text alone have no row: the text goes out as a status.
		assertEquals(ApiType.FEED, publisher.apiLookup(shout("hi", false, false, false, true)));
	}

	@Test
	public void picturesAreScaledIntoTheirBounds() throws Exception {
		// Past 720x960 a picture is subsampled by the whole factor it exceeds the bound by.
		assertSize(750, 500, ShoutUtils.resizeBitmap(app(), picture(3000, 2000)));
		// 3000x2000 above comes back at 750x500, a quarter each way, and 1000x2000 here at
		// 500x1000, half each way.
		assertSize(500, 1000, ShoutUtils.resizeBitmap(app(), picture(1000, 2000)));
		// 640x480 is inside the bound and is expected unchanged.
		assertSize(640, 480, ShoutUtils.resizeBitmap(app(), picture(640, 480)));
		// A panorama (twice as wide as high) may be 2048 wide; under twice its bound it is scaled to it.
		assertSize(2048, 409, ShoutUtils.resizeBitmap(app(), picture(3000, 600)));
		// 3000x600 and 3000x650 both scale by 2048/3000: 600 gives about 409.6 and 650 about
		// 443.7, and the expected 409 and 443 show the fraction is dropped.
		assertSize(2048, 443, ShoutUtils.resizeBitmap(app(), picture(3000, 650)));
		// 4000x1000 is expected at exactly half each way, 2000x500.
		assertSize(2000, 500, ShoutUtils.resizeBitmap(app(), picture(4000, 1000)));
	}

	/**
	 * The notification is looked up by the network's name as tag and the shout id as id, here
	 * SHOUT_TWITTER and 7, so each status update for this shout lands in the same slot.
	 */
	@Test
	public void notificationGoesFromProgressToResult() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationHandler handler = new NotificationHandler(app());
		Shout shout = shout("hi", false, false, false, false);
		shout.setShoutId(7);
		shout.setNetworkStatus(Shout.ShoutStatusEnum.SHOUT_IN_PROGRESS);
		handler.notify(Shout.ShoutNetworksEnum.SHOUT_TWITTER, shout);
		Notification progress = shadowOf(nm).getNotification("SHOUT_TWITTER", 7);
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Posting to Twitter…", progress.extras.getString(Notification.EXTRA_TITLE));

		shout.setNetworkStatus(Shout.ShoutStatusEnum.SHOUT_FAILURE);
		// The failure reuses that tag and id, so the manager still holds one notification, now
		// cleared on tap and with the failed icon.
		handler.notify(Shout.ShoutNetworksEnum.SHOUT_TWITTER, shout);
		Notification failed = shadowOf(nm).getNotification("SHOUT_TWITTER", 7);
		assertEquals(1, shadowOf(nm).size());
		assertTrue((failed.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("Your post could not be sent", failed.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_statusbar_post_failed, failed.getSmallIcon().getResId());

		// Pending and done shouts change nothing.
		shout.setNetworkStatus(Shout.ShoutStatusEnum.SHOUT_PENDING);
		// The same object is still stored, so the PENDING update left the failure notification in
		// place.
		handler.notify(Shout.ShoutNetworksEnum.SHOUT_TWITTER, shout);
		assertEquals(failed, shadowOf(nm).getNotification("SHOUT_TWITTER", 7));
	}

	/**
	 * "Twelve chars" is 12 characters and leaves 128 of 140; after a photo the counter shows 107,
	 * so 21 characters are held back for the photo's link.
	 */
	@Test
	public void tweetLimitLeavesRoomForThePhotoLink() throws Exception {
		ShoutHost.signInTwitter();
		// takePhoto looks up the camera's output row through the content resolver, so the media
		// provider must be registered before it runs.
		ShoutHost.registerDeviceProviders();
		Activity shout = ShoutHost.openShout("twitter").get();
		((EditText) shout.findViewById(R.id.status_text)).setText("Twelve chars");
		TextView counter = (TextView) shout.findViewById(R.id.tw_chars_counter);
		assertEquals("128", counter.getText().toString());

		ShoutHost.takePhoto(shout, 800, 600);
		assertEquals("107", counter.getText().toString());
	}

	@Test
	public void taggedFriendsNeedMoreThanText() throws Exception {
		ShoutHost.signInFacebook("fb-token");
		Activity shout = ShoutHost.openShout("facebook").get();
		// Two friend ids arrive with no text, photo or place, so the first post has only tags.
		pickFriends(shout, "100002", "100003");

		// Friends alone are refused.
		shadowOf(shout).clickMenuItem(R.id.post);
		AlertDialog refused = latestDialog();
		assertEquals("Friends are tagged only with some text, a photo or a place.", shadowOf(refused).getMessage().toString());
		// After the refusal is dismissed and the main looper is drained, no service may have been
		// started.
		refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());

		// With text they are dropped after a warning the user may switch off.
		((EditText) shout.findViewById(R.id.status_text)).setText("Out tonight");
		shadowOf(shout).clickMenuItem(R.id.post);
		AlertDialog warning = latestDialog();
		assertEquals("Tagged friends are left out of a status. Post without them?", shadowOf(warning).getMessage().toString());
		((CheckBox) warning.findViewById(R.id.dont_show_checkbox)).setChecked(true);
		// Confirming starts the posting service, and the ticked box is stored as skip_message in
		// the drop_friends_warning preferences.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent posted = shadowOf(app()).getNextStartedService();
		assertNotNull(posted);
		assertTrue(app().getSharedPreferences("drop_friends_warning", Context.MODE_PRIVATE).getBoolean("skip_message", false));

		// A second screen with friends and text reads that stored choice: posting adds no dialog
		// to the shown list and starts the service straight away.
		shout = ShoutHost.openShout("facebook").get();
		pickFriends(shout, "100004");
		((EditText) shout.findViewById(R.id.status_text)).setText("Again");
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(shout).clickMenuItem(R.id.post);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertNotNull(shadowOf(app()).getNextStartedService());
	}

	private static AlertDialog latestDialog() {
		// ShadowDialog keeps every dialog shown so far, so the one just raised is the last in the
		// list.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		return (AlertDialog) shown.get(shown.size() - 1);
	}

	/** The friends picker's answer as FriendsActivity gives it. */
	private static void pickFriends(Activity shout, String... ids) {
		// The with button starts the friends picker for a result; that same intent is passed back
		// below so the reply answers this request.
		shout.findViewById(R.id.with_button).performClick();
		Intent chooser = shadowOf(shout).getNextStartedActivityForResult().intent;
		// The ids go under TAG_IDS as a String array, with one display name under TAG_NAME.
		Intent result = new Intent().putExtra("com.tellerix.shout.extra.TAG_IDS", ids)
				.putExtra("com.tellerix.shout.extra.TAG_NAME", "Alice");
		shadowOf(shout).receiveResult(chooser, Activity.RESULT_OK, result);
	}

	/**
	 * Builds a shout without a screen: media are bare path Uris or null, a place is an empty
	 * MySelectedPlace, and friends are one fixed id; with friends false no ids are set.
	 */
	private static Shout shout(String text, boolean photo, boolean video, boolean place, boolean friends) {
		Shout shout = new Shout();
		shout.setText(text);
		shout.setImageURL(photo ? Uri.parse("/sdcard/a.jpg") : null);
		shout.setVideoURL(video ? Uri.parse("/sdcard/a.mp4") : null);
		shout.setSelectedPlace(place ? new MySelectedPlace() : null);
		if (friends) {
			shout.setFriendsIds(new String[] { "100002" });
		}
		return shout;
	}

	private static Uri picture(int width, int height) throws Exception {
		// A new temporary file per call, so no two cases share a picture; the Uri is the plain
		// path without a scheme.
		File file = File.createTempFile("shout", ".jpg");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return Uri.parse(file.getPath());
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Width and height are compared as one WIDTHxHEIGHT string so a failure shows both.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
