package com.tellerix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Trends with Twitter signed in: the sign-in broadcast fetches Twitter's trends for where the user is,
 * through CommandService and the local server's trends API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.tellerix.android.commons.ShadowPreLollipopContextImpl.class)
public class TwitterTrendsTest {

    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        TwitterTestHost.freshProcess();
        mServer = LocalServer.start();
        TwitterTestHost.signedIn(LauncherHost.app());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void signedInBroadcast() throws Exception {
        LauncherHost.app().sendBroadcast(new Intent("com.tellerix.twitter.ACTION_SIGNED_IN"));
        LauncherHost.idle();
        LauncherHost.runStartedServices();
    }

    @Test
    public void trendsFollowTheNetworkLocationElseTheLocalesCountry() throws Exception {
        // No location fix: the locale's country (US) picks the trends place.
        signedInBroadcast();
        assertArrayEquals(new String[] {"nba", "android", "thanksgiving"}, HashtagDAO.getTrends(LauncherHost.app()));

        // A network fix in London: the closest trends place; trends with a space are left out.
        shadowOf(LauncherHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        LocationManager locations = (LocationManager) LauncherHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
        signedInBroadcast();
        assertArrayEquals(new String[] {"london", "soho"}, HashtagDAO.getTrends(LauncherHost.app()));
    }
}
