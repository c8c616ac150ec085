/*
 * Round-trips hashtag data through HashtagDAO and the provider. Tags and trends written as arrays
 * come back in the same order. The trends' last-updated time is no earlier than a time read before
 * the update.
 */
package com.tellerix.feedcommon.hashtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

/** Tags and trends go through the manifest's HashtagContentProvider and come back. */
@RunWith(RobolectricTestRunner.class)
public class HashtagDAOTest {

	@Test
	public void tagsAndTrendsRoundTripThroughTheProvider() {
		Context ctx = RuntimeEnvironment.getApplication();
		HashtagDAO.updateTags(ctx, new String[] { "android", "soho" });
		assertArrayEquals(new String[] { "android", "soho" }, HashtagDAO.getTags(ctx));

		// Read before updateTrends, so any timestamp recorded by that update must be at least this
		// value.
		long before = System.currentTimeMillis();
		HashtagDAO.updateTrends(ctx, new String[] { "music", "news" });
		assertArrayEquals(new String[] { "music", "news" }, HashtagDAO.getTrends(ctx));
		assertTrue(HashtagDAO.getTrendsLastUpdated(ctx) >= before);
	}
}
