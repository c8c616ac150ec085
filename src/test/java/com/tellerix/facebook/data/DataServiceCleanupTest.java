package com.tellerix.facebook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store keeps the newest 250 visible posts; invisible (hashtag) posts it keeps while fresh. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceCleanupTest {

	@Test
	public void cleanupDropsTheOldestVisiblePostsButKeepsFreshInvisibleOnes() {
		DataService store = FacebookHost.dataService();
		store.clearData();
		for (int i = 0; i < 260; i++) {
			store.insertPost(post("v_" + i, i), true);
		}
		for (int i = 0; i < 310; i++) {
			store.insertPost(post("h_" + i, i), false);
		}

		assertEquals(10, store.cleanup());
		assertNull(store.getDraftPostById("v_9"));
		assertNotNull(store.getDraftPostById("v_10"));
		// All 310 invisible posts were inserted within the last minute, so none goes yet.
		assertNotNull(store.getDraftPostById("h_0"));
	}

	private static BasicFacebookPost post(String id, long timestamp) {
		BasicFacebookPost.Builder builder = new BasicFacebookPost.Builder();
		builder.postId = id;
		builder.message = "post " + id;
		builder.timestamp = timestamp;
		return NewsFeedType.STATUS.createPost(builder);
	}
}
