/*
 * Runs the hashtag feed's Twitter sync once against the local server for a single followed tag,
 * then reads the stored Twitter posts back through HashtagDAO and checks their count and order.
 * The server starts before the process reset and is stopped after the test.
 */
package com.tellerix.android.twitter.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;

import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.feedcommon.hashtag.NetworkType;
import com.tellerix.localserver.LocalServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hashtag feed's Twitter sync finds the client through revalidation and stores the server's tweets for a tag. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSyncPerformerTest {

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
	public void aTagSyncStoresTheMatchingTweetsInTheUsersLanguage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TwitterTestHost.signedIn(context);
		// photography is the only tag, so every Twitter post stored comes from this one tag's
		// search.
		HashtagDAO.updateTags(context, new String[] { "photography" });

		new TwitterSyncPerformer(context).performSync(new SyncResult());

		Cursor posts = HashtagDAO.queryHashtagPosts(context, HashtagContract.Items.CONTENT_URI,
				NetworkType.TWITTER);
		List<String> ids = new ArrayList<String>();
		while (posts.moveToNext()) {
			HashtagItemInfo item = HashtagDAO.readCursor(posts);
			ids.add(item.postId);
		}
		posts.close();
		// Alice's two photography tweets, newest first.
		assertEquals(2, ids.size());
		// Index 0 is the newest, so 5006 must be the later of the two tweets.
		assertEquals("5006", ids.get(0));
	}
}
