/*
 * Checks the hashtag feed's tag editor from start to finish. The launcher starts on the hashtag
 * feed with one stored tag, and a click on the feed's tag box opens the editor. The test then
 * types three more tags into it and confirms with the keyboard's Go action. It checks that only
 * three tags are saved, in the order they were typed, and that the feed shows the new tags and
 * their posts once the started sync has run.
 */
package com.tellerix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.tellerix.android.inqtwitterfeedlib.TwitterTestHost;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.hashtagfeed.HashtagFeed;
import com.tellerix.launcher.feed.hashtagfeed.tag_edit.TagEditActivity_;
import com.tellerix.launcher.feed.hashtagfeed.tag_edit.TagEditor;
import com.tellerix.localserver.LocalServer;
import com.tellerix.soho.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tag editor opened from the hashtag feed's tag box keeps at most three tags, saves them,
 * syncs, and the feed follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.tellerix.host.ShadowSyncStatusContentResolver.class, com.tellerix.android.commons.ShadowPreLollipopContextImpl.class})
public class TagEditTest {

    // Started fresh for each test in setUp and stopped in tearDown, so every test reads the
    // server's default data.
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

    @Test
    public void theEditorKeepsThreeTagsSavesThemAndTheFeedFollows() throws Exception {
        // Twitter is signed in before the launcher starts, so the hashtag feed has an account to
        // sync with.
        TwitterTestHost.signedIn(LauncherHost.app());
        // A single stored tag before launch, which is why the editor is waited on until it holds
        // exactly one tag.
        HashtagDAO.updateTags(LauncherHost.app(), new String[] {"football"});
        PreferenceManager.getDefaultSharedPreferences(LauncherHost.app()).edit().putString("default_feed", "hashtag").commit();
        Launcher launcher = LauncherHost.launch().get();
        final HashtagFeed feed = (HashtagFeed) launcher.getFragmentManager().findFragmentByTag(FeedType.HASHTAG_FEED.id);

        feed.getView().findViewById(R.id.tag_box).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TagEditActivity_.class.getName(), open.getComponent().getClassName());
        final TagEditActivity_ editor = Robolectric.buildActivity(TagEditActivity_.class, LauncherHost.copy(open)).setup().get();
        final TagEditor tags = (TagEditor) editor.findViewById(R.id.tag_edit);
        // The editor loads the stored tags asynchronously; typing before "football" appears would
        // count differently against the limit.
        LauncherHost.idleUntil(() -> tags.getTagCount() == 1);

        // Typing past the limit of three tags keeps the first three.
        for (char c : " music food travel ".toCharArray()) {
            // One character at a time, as a keyboard sends them, so each space closes a tag:
            // "football" plus music and food reach three, and travel is refused.
            tags.append(String.valueOf(c));
        }
        assertEquals(3, tags.getTagCount());
        // Go saves the tags and finishes the editor; the next line waits for isFinishing rather
        // than assuming it happens at once.
        tags.onEditorAction(EditorInfo.IME_ACTION_GO);
        LauncherHost.idleUntil(() -> editor.isFinishing());
        assertArrayEquals(new String[] {"football", "music", "food"}, HashtagDAO.getTags(launcher));

        // The editor started the sync; the feed shows the new tags and their posts.
        LauncherHost.runStartedServices();
        LauncherHost.idleUntil(() -> ((TextView) feed.getView().findViewById(R.id.tag_list)).getText().toString().contains("#food"));
        LauncherHost.idleUntil(() -> HashtagFeedTest.rows(feed.getListView()).contains("New album out today #music"));
        // The football post still shows, so the feed added the new tags' posts to the old tag's
        // posts rather than replacing them.
        assertTrue(HashtagFeedTest.rows(feed.getListView()).contains("What a match! #WorldCup #football"));
    }
}
