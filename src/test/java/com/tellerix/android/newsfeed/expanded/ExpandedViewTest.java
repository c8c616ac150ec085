package com.tellerix.android.newsfeed.expanded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A post opens in details with its likers line, where like, unlike and a comment reach the server and show, a like asks for the publish right it lacks; a photo zooms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class ExpandedViewTest {

	// Store shared with setUp, which clears it before each sync so that the tests see only the
	// server's data.
	private DataService mStore;

	@Before
	public void setUp() throws Exception {
		// Started with its default data; the publish-right test restarts it with changed data.
		LocalServer.start();
		mStore = FacebookHost.dataService();
		mStore.clearData();
		Account account = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
		FacebookHost.sync(account);
	}

	@Test
	public void detailsLinkOpensThePostWhereLikesAndACommentReachTheServer() throws Exception {
		String postId = "100002_101";
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("details://com.tellerix.android.facebook/" + postId));
		// The details scheme must resolve through the package manager to the generated activity,
		// so the feed rows' details links open this screen.
		assertEquals(ExpandedViewActivity_.class.getName(),
				FacebookHost.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<ExpandedViewActivity_> controller = Robolectric.buildActivity(ExpandedViewActivity_.class, link).setup();
		ExpandedViewActivity_ activity = controller.get();
		// Robolectric only records startService calls, so the services that load the post are run
		// here before the wait.
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> activity.getFacebookPost() != null);
		// The first comments page comes from the server's batch call.
		FacebookHost.idleUntil(() -> FacebookHost.texts(activity.findViewById(R.id.comments_layout)).contains("Photos please"));
		// The likers line comes from the likes the post fetch stored, and follows the user's like and unlike.
		TextView likers = (TextView) activity.findViewById(R.id.likers).findViewById(R.id.text);
		FacebookHost.idleUntil(likers::isShown);
		// The stored likes give two likers: Bob Stone is named and the other is counted as "1
		// other".
		assertEquals("Bob Stone and 1 other like this", likers.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_like);
		// Each like starts a service from background work, so the test waits until one is queued
		// before running it; running first would find nothing to run.
		FacebookHost.idleUntil(() -> shadowOf(FacebookHost.app()).peekNextStartedService() != null);
		FacebookHost.runStartedServices();
		// The store flag is checked before the server and the view, so both ends agree before the
		// likers line is read.
		FacebookHost.idleUntil(() -> mStore.getPostById(postId).getUserLikes());
		assertTrue(likedOnServer(postId));
		FacebookHost.idleUntil(() -> likers.getText().toString().startsWith("You"));
		// After the like, "You" is placed at the front of the same line.
		assertEquals("You, Bob Stone and 1 other like this", likers.getText().toString());

		// A second press of the same menu item undoes the like and returns the line to its first
		// text.
		shadowOf(activity).clickMenuItem(R.id.menu_like);
		FacebookHost.idleUntil(() -> shadowOf(FacebookHost.app()).peekNextStartedService() != null);
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> !mStore.getPostById(postId).getUserLikes());
		assertFalse(likedOnServer(postId));
		FacebookHost.idleUntil(() -> !likers.getText().toString().startsWith("You"));
		assertEquals("Bob Stone and 1 other like this", likers.getText().toString());

		((EditText) activity.findViewById(R.id.comment_edit_text)).setText("Great trip");
		activity.findViewById(R.id.comment_button).performClick();
		// The comment is sent through a started service as well; after it, the server's comments
		// include it and the store counts 3 comments for the post.
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> FacebookHost.texts(activity.findViewById(R.id.comments_layout)).contains("Great trip"));
		assertTrue(FacebookHost.graph("GET", "/" + postId + "/comments?access_token=" + Session.ACCESS_TOKEN, null)
				.toString().contains("Great trip"));
		assertEquals(3, mStore.getPostById(postId).getCommentsCount());
	}

	@Test
	public void aLikeWithoutThePublishRightAsksForItThenReachesTheServer() throws Exception {
		// Reads the server's default data, sets publish_actions to false for the Facebook user,
		// and restarts the server with it, so the first like is refused.
		JSONObject data = new JSONObject(new String(LocalServer.class.getResourceAsStream("/localserver/data.json").readAllBytes(), StandardCharsets.UTF_8));
		data.getJSONObject("facebook").put("publish_actions", false);
		LocalServer.start(data.toString());
		String postId = "100002_101";
		Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("details://com.tellerix.android.facebook/" + postId));
		ExpandedViewActivity_ activity = Robolectric.buildActivity(ExpandedViewActivity_.class, details).setup().get();
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> activity.getFacebookPost() != null);

		// The server refuses the like (#200); the screen asks for the publish right, then likes again.
		shadowOf(activity).clickMenuItem(R.id.menu_like);
		FacebookHost.idleUntil(() -> shadowOf(FacebookHost.app()).peekNextStartedService() != null);
		FacebookHost.runStartedServices();
		// Only one like click is made, so this wait passing shows that the screen's request for
		// the right and its second like went through with no further input.
		FacebookHost.idleUntil(() -> mStore.getPostById(postId).getUserLikes());
		assertTrue(likedOnServer(postId));
	}

	@Test
	public void aPhotoOpensZoomed() throws Exception {
		String postId = "100004_103";
		Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("details://com.tellerix.android.facebook/" + postId));
		ExpandedViewActivity_ activity = Robolectric.buildActivity(ExpandedViewActivity_.class, details).setup().get();
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> activity.getFacebookPost() != null);

		// Clicking the picture must start the zoom activity with the photo's URL in the "imageUrl"
		// extra; the zoom screen is then built from that same intent.
		activity.findViewById(R.id.image).performClick();
		Intent zoom = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZoomImageActivity_.class.getName(), zoom.getComponent().getClassName());
		String url = zoom.getStringExtra("imageUrl");
		assertTrue(url, url.endsWith("fb-paella-640x480.jpg"));
		ZoomImageActivity_ zoomed = Robolectric.buildActivity(ZoomImageActivity_.class, zoom).setup().get();
		FacebookHost.runStartedServices();
		assertTrue(zoomed.findViewById(android.R.id.content) != null);
	}

	@Test
	public void withoutAnAccountDetailsCloseAtOnce() throws Exception {
		AccountManager am = AccountManager.get(FacebookHost.app());
		// Removes the account that setUp inserted; index 0 relies on at least one account of that
		// type being present.
		am.removeAccountExplicitly(am.getAccountsByType(FacebookSettings.INSTANCE.accountType)[0]);
		Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("details://com.tellerix.android.facebook/100002_101"));
		// Only create() is run, and the activity is already finishing by then.
		assertTrue(Robolectric.buildActivity(ExpandedViewActivity_.class, details).create().get().isFinishing());
	}

	// The server counts as having the like when the post's likes list contains the signed-in test
	// user's name; after an unlike that name must be gone.
	private static boolean likedOnServer(String postId) throws Exception {
		JSONObject likes = FacebookHost.graph("GET", "/" + postId + "/likes?access_token=" + Session.ACCESS_TOKEN, null);
		return likes.toString().contains("Sam Tester");
	}
}
