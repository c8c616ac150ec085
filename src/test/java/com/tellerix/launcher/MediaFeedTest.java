package com.tellerix.launcher;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.preference.PreferenceManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.sync.FacebookSyncService;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.mediafeed.MediaFeedFragment;
import com.tellerix.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * M1: the media feed in the launcher's panel, refreshed with the three networks signed in, shows
 * the synced photos in time sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.tellerix.host.ShadowSyncStatusContentResolver.class, com.tellerix.android.commons.ShadowPreLollipopContextImpl.class})
public class MediaFeedTest {

    private static final String INSTAGRAM_AUTHORITY = "com.tellerix.android.instagram.provider";

    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        INQTermsAndConditions.mDismissed = true;
        TwitterTestHost.freshProcess();
        mServer = LocalServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Pull to refresh, as a tap on the list's refresh header does it; the host runs what it asks for. */
    private static void refresh(ListView list, Account facebook, Account instagram) throws Exception {
        ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
        LauncherHost.runRequestedSyncs(facebook, FacebookSettings.INSTANCE.authority, FacebookSyncService.class);
        LauncherHost.runRequestedSyncs(instagram, INSTAGRAM_AUTHORITY, com.tellerix.android.instagram.sync.SyncService.class);
        TwitterTestHost.settle();
        LauncherHost.runStartedServices();
    }

    @Test
    public void theMediaFeedShowsSyncedPhotosInTimeSections() throws Exception {
        TwitterTestHost.signedIn(LauncherHost.app());
        Account instagram = com.tellerix.android.instagram.util.AccountHelper.insertAccount(LauncherHost.app(), "100001.ig.1");
        Account facebook = AccountHelper.insertAccount(LauncherHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
        // The user has seen the feeds' first-use hints: shown on a hidden feed one waits for a layout that never comes.
        LauncherHost.app().getSharedPreferences("com.tellerix.launcher.mediafeed", 0).edit().putBoolean("first_time_shown", true).commit();
        LauncherHost.app().getSharedPreferences("com.tellerix.launcher.hashtagfeed", 0).edit().putBoolean("hashtag_feed_is_shown", true).commit();
        PreferenceManager.getDefaultSharedPreferences(LauncherHost.app()).edit().putString("default_feed", "media").commit();
        Launcher launcher = LauncherHost.launch().get();
        final MediaFeedFragment feed = (MediaFeedFragment) launcher.getFragmentManager().findFragmentByTag(FeedType.MEDIA_FEED.id);

        refresh(feed.getListView(), facebook, instagram);
        LauncherHost.idleUntil(() -> HashtagFeedTest.rows(feed.getListView()).contains("Earlier today"));
        String rows = HashtagFeedTest.rows(feed.getListView());
        // The photos sit under their time sections: a section row, then the photos' rows with their authors.
        String[] lines = rows.split("\n");
        int section = java.util.Arrays.asList(lines).indexOf("Earlier today | ");
        assertTrue(rows, section >= 0 && section + 1 < lines.length);
        assertTrue(rows, lines[section + 1].matches(".*[A-Za-z]+.*"));
    }
}
