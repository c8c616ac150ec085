/*
 * Checks two readers of synced Instagram data against the local server. The first is the
 * media-feed content URI, whose rows must match the feed table row for row. The second is the
 * hashtag items, which InstagramHashtagSyncPerformer fills for the tags stored through HashtagDAO.
 * Setup signs in fresh for each test, and a restart replaces mServer so the after hook stops the
 * running instance.
 */
package com.tellerix.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.tellerix.android.instagram.hashtag.InstagramHashtagSyncPerformer;
import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.feedcommon.hashtag.NetworkType;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;

/** The Instagram media-feed provider and the Instagram part of the hashtag feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class InstagramMediaAndHashtagTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private LocalServer mServer;
	private Account mAccount;

	@Before
	public void signIn() throws Exception {
		mServer = LocalServer.start();
		mAccount = InstagramHost.signIn();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void theMediaFeedProviderListsTheSyncedFeedAsDetailsLinks() throws Exception {
		InstagramHost.sync(mAccount);
		Cursor feed = MediaDAO.queryFeed(mContext.getContentResolver());
		Cursor media = mContext.getContentResolver().query(InstagramContract.MEDIA_FEED_CONTENT_URI, null, null, null, null);
		try {
			assertTrue(feed.getCount() > 0);
			// The counts are equal, so the paired walk below covers every row of both cursors.
			assertEquals(feed.getCount(), media.getCount());
			while (feed.moveToNext() && media.moveToNext()) {
				InstagramMedia item = MediaDAO.readCursor(feed, null);
				// The link carries the local row id of the matching feed row.
				assertEquals("details://com.tellerix.android.instagram/" + item.id,
						media.getString(media.getColumnIndexOrThrow("intent_data")));
				// Any type other than IMAGE must be reported as "video".
				assertEquals(item.getMediaType() == InstagramMedia.Type.IMAGE ? "photo" : "video",
						media.getString(media.getColumnIndexOrThrow("type")));
				// The feed stores seconds and the provider reports milliseconds: 5 becomes 5000.
				assertEquals(item.createdTime * 1000L, media.getLong(media.getColumnIndexOrThrow("created_time")));
			}
		} finally {
			feed.close();
			media.close();
		}
		assertEquals("media_feed/instagram", mContext.getContentResolver().getType(InstagramContract.MEDIA_FEED_CONTENT_URI));
	}

	/**
	 * Collects the post ids of INSTAGRAM hashtag items and checks each one's link. Set.add returns
	 * false on a repeat, so the assert rejects any post stored twice.
	 */
	private Set<String> hashtagPosts() {
		Set<String> ids = new HashSet<String>();
		Cursor c = HashtagDAO.queryHashtagPosts(mContext, com.tellerix.feedcommon.hashtag.HashtagContract.Items.CONTENT_URI,
				NetworkType.INSTAGRAM);
		try {
			while (c.moveToNext()) {
				HashtagItemInfo item = HashtagDAO.readCursor(c);
				assertTrue(item.intentData, item.intentData.startsWith("details://com.tellerix.android.instagram/"));
				assertTrue(ids.add(item.postId));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	@Test
	public void theHashtagSyncStoresTaggedMediaOnceAndAddsNewerOnTheNextSync() throws Exception {
		// "music" is the only stored tag, so the performer fetches just that tag's media.
		HashtagDAO.updateTags(mContext, new String[] { "music" });
		// The performer is run directly, not through the sync service, and is given the current
		// time.
		new InstagramHashtagSyncPerformer(mContext, mAccount, System.currentTimeMillis()).performSync(new SyncResult());
		Set<String> first = hashtagPosts();
		assertFalse(first.isEmpty());
		// The stored set must equal the server's tag listing across all its pages. The page count
		// is not needed, so a throwaway array takes it.
		assertEquals(new HashSet<String>(InstagramHost.listOnServer("tags/music/media/recent", mAccount, new int[1])), first);

		// The added post's caption carries #music, so the next hashtag sync should pick it up.
		mServer = InstagramHost.restartWithPost("9100_100005", "100005", "Late set #music");
		new InstagramHashtagSyncPerformer(mContext, mAccount, System.currentTimeMillis()).performSync(new SyncResult());
		Set<String> second = hashtagPosts();
		// Exactly one more means the second sync kept the earlier posts without storing any of
		// them again.
		assertEquals(first.size() + 1, second.size());
		assertTrue(second.contains("9100_100005"));
	}
}
