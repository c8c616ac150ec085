package com.tellerix.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.view.InstagramCommentsItem;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

/** The details screen, opened by its details:// link: like, unlike, comment, resend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class InstagramDetailsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private LocalServer mServer;
	private Account mAccount;
	private InstagramMedia mMedia;
	private InstagramDetailsActivity_ mActivity;

	@Before
	public void openDetailsOfTheNewestPost() throws Exception {
		mServer = LocalServer.start();
		// Signing in and syncing first fills the feed table, so the cursor below has a row to
		// open.
		mAccount = InstagramHost.signIn();
		InstagramHost.sync(mAccount);
		Cursor feed = MediaDAO.queryFeed(mContext.getContentResolver());
		// The result of moveToFirst is not checked, so the setup relies on the sync having stored
		// at least one post.
		feed.moveToFirst();
		mMedia = MediaDAO.readCursor(feed, null);
		feed.close();

		// The image pool is bound before the activity is built, so the screen can reach it when it
		// loads the post's images.
		InstagramHost.bindImagesPool();
		// The link carries the local row id (mMedia.id), not the server id.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("details://com.tellerix.android.instagram/" + mMedia.id));
		ResolveInfo target = mContext.getPackageManager().resolveActivity(view, 0);
		// This checks the manifest's intent filter, not only the class: the screen is then built
		// with the same intent.
		assertEquals(InstagramDetailsActivity_.class.getName(), target.activityInfo.name);
		mActivity = Robolectric.buildActivity(InstagramDetailsActivity_.class, view).setup().get();
		// Seeing the creator's name in the header shows that the screen has loaded the post before
		// any test taps it.
		InstagramHost.idleUntil(() -> mMedia.creatorName.equals(
				((TextView) mActivity.findViewById(R.id.user_name)).getText().toString()));
	}

	@After
	public void stopServer() {
		// mServer may have been replaced by a restart in the test, so this stops the latest
		// instance.
		mServer.stop();
	}

	// Queries the provider again on each call, so assertions see the row as the commands left it
	// rather than the mMedia snapshot taken in setup.
	private InstagramMedia stored() {
		Cursor c = MediaDAO.selectMediaById(mContext.getContentResolver(), mMedia.id);
		try {
			c.moveToFirst();
			return MediaDAO.readCursor(c, null);
		} finally {
			c.close();
		}
	}

	// Scans only the direct children of the comments container and casts each one. It returns null
	// while the comment is not shown yet, and the wait conditions test for that.
	private InstagramCommentsItem shownComment(String text) {
		ViewGroup list = (ViewGroup) mActivity.findViewById(R.id.comments_container);
		for (int i = 0; i < list.getChildCount(); i++) {
			InstagramCommentsItem item = (InstagramCommentsItem) list.getChildAt(i);
			if (text.equals(item.getText())) {
				return item;
			}
		}
		return null;
	}

	/** Taps the like action and waits for the command's two writes: the pending state, then the outcome. */
	private void like(final boolean expected) throws Exception {
		final AtomicInteger writes = new AtomicInteger();
		// With a null handler, onChange runs on the thread that sends the notification, hence the
		// atomic counter.
		ContentObserver observer = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				writes.incrementAndGet();
			}
		};
		// With descendants off, only notifications on exactly the self-like URI are counted.
		mContext.getContentResolver().registerContentObserver(InstagramContract.MediaSelfLike.CONTENT_URI, false, observer);
		shadowOf(mActivity).clickMenuItem(R.id.menu_like);
		// The wait ends once two notifications are counted, one for the pending write and one for
		// the outcome.
		InstagramHost.idleUntil(() -> writes.get() == 2);
		// Unregistering before the asserts keeps this observer from counting the next like call's
		// writes.
		mContext.getContentResolver().unregisterContentObserver(observer);
		// expected is the final state: true after a like, false after an unlike or after a failed
		// like has been taken back.
		assertEquals(expected, stored().selfLiked);
		assertFalse(stored().likeInProgress);
	}

	private void comment(String text) throws Exception {
		TextView edit = (TextView) mActivity.findViewById(R.id.comment_edit_text);
		edit.setText(text);
		View post = mActivity.findViewById(R.id.post_button);
		assertTrue(post.isEnabled());
		post.performClick();
		// The field is checked right after the click, before any service has been delivered.
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void likeUnlikeAndACommentReachTheServerAndShow() throws Exception {
		// The post starts unliked, so the first tap likes it and the second unlikes it.
		assertFalse(mMedia.selfLiked);
		like(true);
		// A sync reads the post back from the server: the like is there.
		InstagramHost.sync(mAccount);
		assertTrue(stored().selfLiked);
		// The count is compared with the snapshot taken before the like, so exactly one like was
		// added on the server.
		assertEquals(mMedia.likeCount + 1, stored().likeCount);

		like(false);
		InstagramHost.sync(mAccount);
		assertFalse(stored().selfLiked);
		assertEquals(mMedia.likeCount, stored().likeCount);

		comment("What a view");
		InstagramHost.runServicesUntil("the comment", () -> shownComment("What a view") != null
				&& shownComment("What a view").findViewById(R.id.pending_comment_cover).getVisibility() == View.GONE);
		InstagramHost.sync(mAccount);
		// One more comment after the sync shows that the post reached the server, not only the
		// local store.
		assertEquals(mMedia.commentCount + 1, stored().commentCount);
		InstagramHost.idleUntil(() -> shownComment("What a view") != null);
	}

	@Test
	public void withTheServerDownALikeIsTakenBackAndAFailedCommentCanBeResent() throws Exception {
		// The server stops before the first tap, so the like command fails and like(false) expects
		// the row to end unliked and no longer in progress.
		mServer.stop();
		like(false);
		comment("Second try");
		InstagramHost.runServicesUntil("the failed comment", () -> shownComment("Second try") != null
				&& shownComment("Second try").findViewById(R.id.resend_comment_btn).getVisibility() == View.VISIBLE);

		// The new instance is stored in mServer so that the after hook stops it.
		mServer = LocalServer.start();
		shownComment("Second try").findViewById(R.id.resend_comment_btn).performClick();
		InstagramHost.runServicesUntil("the resent comment", () -> shownComment("Second try") != null
				&& shownComment("Second try").findViewById(R.id.resend_comment_btn).getVisibility() == View.GONE
				&& shownComment("Second try").findViewById(R.id.pending_comment_cover).getVisibility() == View.GONE);
		InstagramHost.sync(mAccount);
		// Only one extra comment is on the server, so the failed attempt did not also land.
		assertEquals(mMedia.commentCount + 1, stored().commentCount);
	}
}
