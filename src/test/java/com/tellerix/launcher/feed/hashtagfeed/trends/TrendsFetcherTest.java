/*
 * Checks the trends that are fetched when no Twitter account is set up, against the local server.
 * A receiver counts CommandService's completed broadcasts, and each fetch then runs the hosted
 * services until one more completion arrives. After that the stored trends are compared. A second
 * server run, with one trend renamed, shows that the stored list is replaced by the newer data.
 */
package com.tellerix.launcher.feed.hashtagfeed.trends;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellerix.android.commons.ServiceHost;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.localserver.LocalServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trends without a Twitter account: the third-party trends feed, read from the local server, fills the stored trends. */
@RunWith(RobolectricTestRunner.class)
public class TrendsFetcherTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ServiceHost mHost = new ServiceHost(mApp);
	/**
	 * Counts completed broadcasts across the whole test; fetch compares against a snapshot instead
	 * of resetting it.
	 */
	private final AtomicInteger mCompleted = new AtomicInteger();
	private LocalServer mServer;

	@Before
	public void setUp() {
		// Registered before any fetch so that no completion broadcast is missed.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mCompleted.incrementAndGet();
			}
		}, CommandService.getCompletedIntentFilter());
	}

	@After
	public void tearDown() {
		mHost.destroyAll();
		mServer.stop();
	}

	@Test
	public void thirdPartyTrendsAreStoredAndFollowTheServersData() throws Exception {
		InputStream in = LocalServer.class.getResourceAsStream("/localserver/data.json");
		String data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();

		// The feed holds "#android", "music", "World Cup", "#soho", "travel": the one with a space is
		// dropped and one leading '#' is stripped.
		mServer = LocalServer.start(data);
		fetch("android", "music", "soho", "travel");

		mServer.stop();
		// Only "#soho" changes, so the expected list differs in exactly that place, with its '#'
		// stripped.
		mServer = LocalServer.start(data.replace("\"#soho\"", "\"#launcher\""));
		fetch("android", "music", "launcher", "travel");
	}

	private void fetch(String... expected) throws Exception {
		// Snapshot taken before the fetch starts, so a completion from an earlier fetch cannot
		// satisfy the wait.
		int completed = mCompleted.get();
		TrendsFetcher.enforceTrendsFetch(mApp);
		// Waits for at most 10000 ms.
		mHost.runUntil(() -> mCompleted.get() > completed, 10000);
		assertArrayEquals(expected, HashtagDAO.getTrends(mApp));
	}
}
