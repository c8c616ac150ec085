/*
 * Runs the hashtag feed inside a launcher started through LauncherHost, against a local server
 * that answers the networks' requests. Each test first stores three signed-in accounts and the
 * feed's first-use preference, then launches. It then drives the feed by a refresh tap, a tag
 * change or a hashtag-selected message. Each of these starts sync services, which
 * LauncherHost.runStartedServices delivers, and the test idles until the expected post texts show
 * in the list rows. setUp has to run before any launch so the server is already up, and tearDown
 * stops the server.
 */
package com.tellerix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagsOpenHelper;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.hashtagfeed.HashtagFeed;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hashtag feed in the launcher's panel, with the three networks signed in to the
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.tellerix.host.ShadowSyncStatusContentResolver.class, com.tellerix.android.commons.ShadowPreLollipopContextImpl.class})
public class HashtagFeedTest {

    // One server per test: started in setUp, stopped in tearDown.
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        // A static flag, set before each launch in the same way every test class here sets it.
        INQTermsAndConditions.mDismissed = true;
        TwitterTestHost.freshProcess();
        // Started before the launcher, so the syncs a test starts already have the server to talk
        // to.
        mServer = LocalServer.start();
    }

    @After
    public void tearDown() {
        // @After also runs when a test fails, so a failing test still stops its server.
        mServer.stop();
    }

    /**
     * The accounts the three sign-ins leave, with the local server's tokens. The user has seen the
     * feed's first-use hint: shown on a hidden feed it waits for a layout that never comes.
     */
    private static void signInEverywhere() {
        // commit() writes synchronously, so the hint flag is already stored when the launcher and
        // its feed start.
        LauncherHost.app().getSharedPreferences("com.tellerix.launcher.hashtagfeed", Context.MODE_PRIVATE).edit()
                .putBoolean("hashtag_feed_is_shown", true).commit();
        TwitterTestHost.signedIn(LauncherHost.app());
        // Written fully qualified because the imported AccountHelper is the other one, used on the
        // next line for the third network.
        com.tellerix.android.instagram.util.AccountHelper.insertAccount(LauncherHost.app(), "100001.ig.1");
        AccountHelper.insertAccount(LauncherHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
    }

    private static HashtagFeed hashtagFeed(Launcher launcher) {
        // The feed fragment's tag is its FeedType id; this returns null if the panel has not added
        // the fragment yet.
        return (HashtagFeed) launcher.getFragmentManager().findFragmentByTag(FeedType.HASHTAG_FEED.id);
    }

    /** The texts each row of the feed's list shows, one string a row. */
    static String rows(ListView list) {
        // Skips the header and footer views, so only post rows are read. With one refresh header,
        // three posts and one footer, the count is 5 and i runs from 1 to 3. A list with no posts
        // gives "".
        StringBuilder rows = new StringBuilder();
        // The cast needs a list with header or footer views, because ListView only wraps its
        // adapter in a HeaderViewListAdapter in that case.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = adapter.getHeadersCount(); i < adapter.getCount() - adapter.getFootersCount(); i++) {
            // collectTexts joins the texts of one row's views with " | ".
            LauncherHost.collectTexts(adapter.getView(i, null, list), " | ", rows);
            rows.append('\n');
        }
        return rows.toString();
    }

    /** Pull to refresh, as a tap on the list's refresh header does it; then the host runs the syncs. */
    private static void refresh(ListView list) throws Exception {
        ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
        // The click only queues the syncs as started services; nothing syncs until the host
        // delivers them.
        LauncherHost.runStartedServices();
    }

    @Test
    public void theFeedShowsEachNetworksPostsForTheTagsAndTrendsWhenThereAreNone() throws Exception {
        signInEverywhere();
        // Followed tags are replaced by this single tag before launch.
        HashtagDAO.updateTags(LauncherHost.app(), new String[] {"football"});
        // Makes the panel open on the hashtag feed, so its fragment and views exist right after
        // launch.
        PreferenceManager.getDefaultSharedPreferences(LauncherHost.app()).edit().putString("default_feed", "hashtag").commit();
        Launcher launcher = LauncherHost.launch().get();
        final HashtagFeed feed = hashtagFeed(launcher);
        final ViewFlipper views = (ViewFlipper) feed.getView().findViewById(R.id.hashtag_feed_switcher);
        // The tag bar shows each followed tag with a leading '#'.
        assertEquals("#football", ((TextView) feed.getView().findViewById(R.id.tag_list)).getText().toString().trim());

        refresh(feed.getListView());
        // The networks' posts arrive one sync after another.
        LauncherHost.idleUntil(() -> rows(feed.getListView()).contains("Not a friend of Sam"));
        // Read once, after the last network's post has arrived, so every network's rows are
        // present.
        String rows = rows(feed.getListView());
        assertTrue(rows, rows.contains("What a match! #WorldCup #football"));
        assertTrue(rows, rows.contains("Match day #football"));
        // A post without the followed tag must not show.
        assertTrue(rows, !rows.contains("#music"));
        // With posts to show, the switcher stays on its posts page.
        assertEquals(HashtagFeed.FEED_SWITCHER_VIEW_INDEX_POSTS, views.getDisplayedChild());

        // A tag no post carries: the feed shows the trends, and a tap on one follows it.
        HashtagDAO.updateTags(LauncherHost.app(), new String[] {"nothinghere"});
        // Changing the tags starts another sync, which is delivered here.
        LauncherHost.runStartedServices();
        // With no post for the tag, the switcher flips to its trends page.
        LauncherHost.idleUntil(() -> views.getDisplayedChild() == HashtagFeed.FEED_SWITCHER_VIEW_INDEX_TRENDS);
        ListView trends = (ListView) feed.getView().findViewById(R.id.trending_tags_list);
        // The count includes any header views, so waiting for more than two items leaves at least
        // one trend row past the headers.
        LauncherHost.idleUntil(() -> trends.getAdapter().getCount() > 2);
        int first = trends.getHeaderViewsCount();
        // The trend text is captured before the tap, which replaces the followed tags.
        String trend = trends.getAdapter().getItem(first).toString();
        shadowOf(trends).performItemClick(first);
        LauncherHost.runStartedServices();
        // The tapped trend becomes the only followed tag.
        assertArrayEquals(new String[] {trend}, HashtagDAO.getTags(launcher));
    }

    @Test
    public void aHashtagPickedInAPostOpensTheHashtagFeedOnIt() throws Exception {
        signInEverywhere();
        Launcher launcher = LauncherHost.launch().get();
        // Workspace child 1 is the grouped feeds panel, the middle one of the three pages.
        FeedsGroupView panel = (FeedsGroupView) launcher.getWorkspace().getChildAt(1);
        // With no default_feed stored, the panel opens on the Facebook feed.
        assertEquals(FeedType.FACEBOOK, panel.getCurrentPanel());

        HashtagsOpenHelper.sendHashtagSelected(launcher, "photography");
        // The hashtag-selected message is only handled once the looper runs.
        LauncherHost.idle();
        assertEquals(FeedType.HASHTAG_FEED, panel.getCurrentPanel());
        assertArrayEquals(new String[] {"photography"}, HashtagDAO.getTags(launcher));

        final HashtagFeed feed = hashtagFeed(launcher);
        // Switching to the picked tag started a sync for it.
        LauncherHost.runStartedServices();
        LauncherHost.idleUntil(() -> rows(feed.getListView()).contains("Top of the ridge"));
        String rows = rows(feed.getListView());
        assertTrue(rows, rows.contains("Morning walk along the river #photography"));
        assertTrue(rows, rows.contains("Top of the ridge #hiking #photography"));

        // A tap on a post opens it.
        View row = ((HeaderViewListAdapter) feed.getListView().getAdapter()).getView(feed.getListView().getHeaderViewsCount(), null, feed.getListView());
        // The row is built at the first position past the headers, so it is the first post.
        clickFirstPost(row);
        // Opening a post starts a VIEW activity, which the shadow records instead of starting it.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }

    // A row that is a view group with no click listener of its own passes the tap to its first
    // child; otherwise the row itself is tapped.
    private static void clickFirstPost(View row) {
        View post = row instanceof ViewGroup && !(row.hasOnClickListeners()) ? ((ViewGroup) row).getChildAt(0) : row;
        post.performClick();
    }
}
