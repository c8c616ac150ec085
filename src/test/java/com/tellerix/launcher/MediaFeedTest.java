package com.tellerix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.android.instagram.InstagramDetailsActivity_;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.sync.FacebookSyncService;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.mediafeed.MediaFeedFragment;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The media feed in the launcher's panel, refreshed with the three networks signed in, shows
 * the synced photos of the three networks in time sections; a photo new on the server comes after a
 * refresh behind the new-data banner, and a tap on it opens it.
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

    /** Taps the banner and runs its fade-out to the end, as the frames a device draws do. */
    private static void tap(View banner) {
        banner.performClick();
        Animation fade = banner.getAnimation();
        Transformation frame = new Transformation();
        fade.getTransformation(0, frame);
        fade.getTransformation(fade.getDuration(), frame);
    }

    @Test
    public void theMediaFeedShowsTheNetworksPhotosInTimeSectionsAndNewOnesBehindTheBanner() throws Exception {
        TwitterTestHost.signedIn(LauncherHost.app());
        Account instagram = com.tellerix.android.instagram.util.AccountHelper.insertAccount(LauncherHost.app(), "100001.ig.1");
        Account facebook = AccountHelper.insertAccount(LauncherHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
        // The user has seen the feeds' first-use hints: shown on a hidden feed one waits for a layout that never comes.
        LauncherHost.app().getSharedPreferences("com.tellerix.launcher.mediafeed", Context.MODE_PRIVATE).edit().putBoolean("first_time_shown", true).commit();
        LauncherHost.app().getSharedPreferences("com.tellerix.launcher.hashtagfeed", Context.MODE_PRIVATE).edit().putBoolean("hashtag_feed_is_shown", true).commit();
        PreferenceManager.getDefaultSharedPreferences(LauncherHost.app()).edit().putString("default_feed", "media").commit();
        Launcher launcher = LauncherHost.launch().get();
        // The user pulls once the launcher has started: the Twitter panel has checked its account.
        TwitterTestHost.settle();
        final MediaFeedFragment feed = (MediaFeedFragment) launcher.getFragmentManager().findFragmentByTag(FeedType.MEDIA_FEED.id);

        // The networks' photos arrive one sync after another; those that would change the rows on
        // screen wait behind the new-data banner until the user taps it.
        final View banner = feed.getView().findViewById(R.id.new_data_banner);
        refresh(feed.getListView(), facebook, instagram);
        TwitterTestHost.until(() -> {
            if ("visible".equals(banner.getTag())) {
                tap(banner);
            }
            String rows = HashtagFeedTest.rows(feed.getListView());
            return rows.contains("@alicew") && rows.contains("Alice Walker") && rows.matches("(?s).*(^|\n|\\| )bobstone \\| .*");
        });
        // The photos sit under their time sections: a section row, then the photos' rows with their authors.
        String rows = HashtagFeedTest.rows(feed.getListView());
        String[] lines = rows.split("\n");
        assertEquals(rows, "Recent | ", lines[0]);
        assertTrue(rows, rows.contains("Earlier today | \n"));
        assertTrue(rows, rows.contains("@alicew | ") && rows.contains("Alice Walker | ") && rows.matches("(?s).*(^|\n|\\| )bobstone \\| .*"));

        // A photo new on the server: after a refresh the banner tells of it, and a tap shows it on top.
        JSONObject data = new JSONObject(new String(LocalServer.class.getResourceAsStream("/localserver/data.json").readAllBytes(), StandardCharsets.UTF_8));
        data.getJSONObject("instagram").getJSONArray("media").put(new JSONObject().put("id", "9100_100004").put("user", "100004")
                .put("ago", 1).put("picture", "ig-new").put("caption", "Just now"));
        mServer = LocalServer.start(data.toString());
        refresh(feed.getListView(), facebook, instagram);
        TwitterTestHost.until(() -> "visible".equals(banner.getTag()));
        assertEquals("visible", banner.getTag());
        assertEquals(rows, HashtagFeedTest.rows(feed.getListView()));
        tap(banner);
        LauncherHost.idle();
        assertTrue(HashtagFeedTest.rows(feed.getListView()), HashtagFeedTest.rows(feed.getListView()).startsWith("Recent | \ncarlad | "));

        // A tap on the new photo opens it in the Instagram details screen.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) feed.getListView().getAdapter();
        adapter.getView(adapter.getHeadersCount() + 1, null, feed.getListView()).performClick();
        Intent open = shadowOf(LauncherHost.app()).getNextStartedActivity();
        assertEquals(InstagramDetailsActivity_.class.getName(), LauncherHost.app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        final TextView author = (TextView) Robolectric.buildActivity(InstagramDetailsActivity_.class, open).setup().get().findViewById(R.id.user_name);
        TwitterTestHost.until(() -> "carlad".equals(author.getText().toString()));
        assertEquals("carlad", author.getText().toString());
    }
}
