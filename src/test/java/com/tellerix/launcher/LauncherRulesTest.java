/*
 * Checks the rules the launcher is built on, each through a Launcher started by LauncherHost.
 * These are the fallback of the default feed when it is turned off or unknown, the expired build
 * locking the feed entries of the add menu, the one panel that panels.xml defines, and how the
 * panel's stored screen follows pages that are inserted or removed. Tests write default
 * preferences before launch, because launch reads them. They then check the panel, LauncherModel's
 * stored rows and the preferences written back. mTag is read from resources once per test and is
 * the key both the panel manager and LauncherModel use for the grouped panel.
 */
package com.tellerix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.tellerix.android.util.InqBuildConfig;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.soho.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the launcher's jobs rest on: which feeds the panel shows and opens on, the build's
 * expiry, the panel definitions in panels.xml and the stored places of the panels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.tellerix.host.ShadowSyncStatusContentResolver.class, com.tellerix.android.commons.ShadowPreLollipopContextImpl.class})
public class LauncherRulesTest {

    // The grouped panel's tag, used as the key both by the panel manager and by LauncherModel's
    // stored panel rows.
    private String mTag;

    @Before
    public void newProcess() {
        INQTermsAndConditions.mDismissed = true;
        mTag = LauncherHost.app().getString(R.string.facebook_and_twitter_group_fragment);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(LauncherHost.app());
    }

    @Test
    public void aDisabledOrUnknownDefaultFeedFallsBackToTheFirstEnabledOne() {
        // Turns off two of the five feeds before launch, including the Facebook feed, which is the
        // default otherwise.
        prefs().edit().putBoolean("facebook_feed_on", false).putBoolean("media_feed_on", false).commit();
        Launcher launcher = LauncherHost.launch().get();
        FeedsGroupView panel = (FeedsGroupView) launcher.getPanelManager().getPanelView(mTag);
        // The first feed still on after Facebook is Twitter, so the panel opens there.
        assertEquals(FeedType.TWITTER, panel.getCurrentPanel());
        // The fallback is also written back as the stored default.
        assertEquals("twitter", prefs().getString("default_feed", null));
        // Five feed types with two turned off leaves three.
        assertEquals(3, panel.getEnabledPanelTypes().size());
        assertEquals(3, FeedsPreferencesFragment.enabledFeedCount(launcher));
        // A feed that is turned off keeps its title view, but hidden.
        assertEquals(View.GONE, panel.getTitleView(FeedType.FACEBOOK).getVisibility());

        // A stored default the panel does not know is replaced the same way.
        prefs().edit().putString("default_feed", "unknown").putBoolean("facebook_feed_on", true).commit();
        // Makes the panel re-read the preferences without a new launch; Facebook is on again and
        // is the first enabled feed, so it replaces the unknown default.
        launcher.getPanelManager().panelPreferencesUpdated(mTag);
        assertEquals("facebook", prefs().getString("default_feed", null));
        assertTrue(panel.getEnabledPanelTypes().contains(FeedType.FACEBOOK));
    }

    @Test
    public void theBuildIsExpiredSoItsFeedSettingsStayLocked() {
        // Precondition: the test build's config is expired, and the locked rows below depend on
        // that.
        assertTrue(InqBuildConfig.getConfig().isExpired());
        Launcher launcher = LauncherHost.launch().get();
        // The same adapter the long-press menu uses, built here without opening the menu.
        AddAdapter adapter = new AddAdapter(launcher);
        // Header "Configure social home", Manage feeds, Default feed: off even with five feeds on.
        assertEquals(5, FeedsPreferencesFragment.enabledFeedCount(launcher));
        // Rows 4 to 6 are the feed entries and stay disabled even though feeds are on; row 7 comes
        // after them and stays enabled.
        assertFalse(adapter.isEnabled(4));
        assertFalse(adapter.isEnabled(5));
        assertFalse(adapter.isEnabled(6));
        assertTrue(adapter.isEnabled(7));
    }

    @Test
    public void panelsXmlDefinesTheGroupedFeedsPanel() {
        Launcher launcher = LauncherHost.launch().get();
        List<PanelManager.Panel> panels = launcher.getPanelManager().getAllAvailablePanels();
        // panels.xml defines exactly one panel.
        assertEquals(1, panels.size());
        PanelManager.Panel panel = panels.get(0);
        assertEquals(mTag, panel.tagName);
        assertEquals(launcher.getString(R.string.dialog_facebook_and_twitter_group_title), panel.title);
        assertEquals(R.layout.workspace_panel_grouped_feeds, panel.layout);
        assertNotNull(panel.icon);
    }

    @Test
    public void panelsKeepTheirStoredPageAcrossStartsAndMoveWithInsertedPages() {
        Launcher first = LauncherHost.launch().get();
        // The first launch stores the panel on screen 1.
        assertEquals(1, LauncherModel.getPanelInfos(mTag).screen);
        // The stored row follows pages inserted and removed before it.
        LauncherModel.increaseNextScreensItemsValueInDatabase(first, 0);
        // Traced: screen 1 becomes 2 after a page is inserted after 0. Removing a page after 2
        // leaves it at 2, since the panel is not past that page.
        LauncherModel.decreaseNextScreensItemsValueInDatabase(first, 2);
        assertEquals(2, LauncherModel.getPanelInfos(mTag).screen);
        // Removing a page after 0 moves the panel back to screen 1, which the second launch reads.
        LauncherModel.decreaseNextScreensItemsValueInDatabase(first, 0);
        // Makes the panel's page the default, so the next launch opens on it.
        first.getWorkspace().setDefaultPage(1);

        // A new start reads the row back and binds the panel on its page, the default one.
        Launcher second = LauncherHost.launch().get();
        assertEquals(1, LauncherModel.getPanelInfos(mTag).screen);
        // The panel view is bound as workspace child 1, matching its stored screen.
        assertEquals(1, second.getWorkspace().indexOfChild(second.getPanelManager().getPanelView(mTag)));
        assertEquals(1, second.getWorkspace().getCurrentPage());
        assertTrue(second.isCurrentPagePanel());
        assertTrue(second.isCurrentPageSamePanel(mTag));

        // Removing the panel deletes its stored row and its page, so the workspace goes from three
        // pages to two.
        second.getPanelManager().remove(mTag);
        assertNull(LauncherModel.getPanelInfos(mTag));
        assertEquals(2, second.getWorkspace().getChildCount());
        assertTrue(LauncherModel.loadPanels(second).isEmpty());
    }
}
