package com.tellerix.android.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.Session;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.android.social.lib.SocialImage;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService;
import com.tellerix.localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Facebook rows of the media feed and of the hashtag feed, read through their providers, and a
 * picture fetched through the Facebook store's downloader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class FacebookProvidersTest {

	private LocalServer mServer;
	private DataService mStore;
	private Account mAccount;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		mStore = FacebookHost.dataService();
		mStore.clearData();
		mAccount = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
	}

	@Test
	public void mediaFeedRowsArePhotosAndAlbumsOfTheFeed() throws Exception {
		FacebookHost.sync(mAccount);
		// intent_data, author, width, height, type
		List<String> rows = rows(Uri.parse("content://com.tellerix.android.soho.media_feed.facebook"), 6, 0, 2, 3, 5);

		assertTrue(rows.toString(), rows.contains("details://com.tellerix.android.facebook/100004_103 Carla Diaz 640 480 photo"));
		assertTrue(rows.toString(), rows.contains("details://com.tellerix.android.facebook/100002_104 Alice Walker 640 480 album"));
		assertEquals(rows.toString(), 0, count(rows, "status"));
	}

	@Test
	public void hashtagRowsArePostsCarryingTheTags() throws Exception {
		HashtagDAO.updateTags(FacebookHost.app(), new String[] { "#music" });
		HashtagFeedSyncService.startFacebookSync(FacebookHost.app());
		Uri hashtagRows = Uri.parse("content://" + FacebookSettings.HASHTAG_AUTHORITY);
		// The sync service runs its sync, then its cleanup, on threads of its own.
		// The row id is the post id after its author: 100003_102 and 100003_110 carry #music.
		FacebookHost.idleUntil(() -> {
			FacebookHost.runStartedServices();
			List<String> rows = rows(hashtagRows, cursorColumn("_id"));
			return rows.contains("102") && rows.contains("110");
		});
		assertEquals(2, rows(hashtagRows, cursorColumn("_id")).size());
		assertTrue(mStore.getPosts().isEmpty());
	}

	@Test
	public void aPictureDownloadsThroughTheStoresDownloader() throws Exception {
		// The store's downloader/ URIs schedule the URL and start its DownloaderService, which fetches and stores it.
		AtomicReference<Bitmap[]> answer = new AtomicReference<Bitmap[]>();
		SocialImage.loadBitmap(FacebookHost.app(), mServer.url() + "/pictures/avatar-32x32.jpg", null,
				(bitmap, url, tag) -> answer.set(new Bitmap[] { bitmap }), 0);
		FacebookHost.runStartedServices();
		FacebookHost.idleUntil(() -> answer.get() != null);
		assertEquals(32, answer.get()[0].getWidth());
	}

	private static int cursorColumn(String name) {
		for (int i = 0; i < HashtagDAO.sPostsProjection.length; i++) {
			if (HashtagDAO.sPostsProjection[i].equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/** The rows of a provider, queried off the main thread as the feeds' loaders do; the given columns joined. */
	private static List<String> rows(Uri uri, int... columns) throws Exception {
		return FacebookHost.inBackground(() -> {
			List<String> rows = new ArrayList<String>();
			try (Cursor cursor = FacebookHost.app().getContentResolver().query(uri, null, null, null, null)) {
				while (cursor.moveToNext()) {
					StringBuilder row = new StringBuilder();
					for (int column : columns) {
						row.append(row.length() > 0 ? " " : "").append(cursor.getString(column));
					}
					rows.add(row.toString());
				}
			}
			return rows;
		});
	}

	private static int count(List<String> rows, String word) {
		int n = 0;
		for (String row : rows) {
			n += row.endsWith(" " + word) ? 1 : 0;
		}
		return n;
	}
}
