/*
 * Drives the real Launcher, started through LauncherHost as HOME starts it. Covered are the page
 * layout and the HOME key, swiping between pages, the feed switcher popup, the long-press and
 * settings menus under the expired build, the manage feeds and default feed dialogs, the terms
 * dialog, the tutorial result, the media feed settings, the shout button and the feedback mail.
 * Preferences written before launch decide which feed the panel opens on and which feeds are on.
 * After each tap or new intent, the tests advance the main looper with idleFor, so delayed work
 * such as page snapping, popup dismissal and dialog setup has run before the checks.
 */
package com.tellerix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tellerix.launcher.feed.FeedTitleView;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.mediafeed.MediafeedSettings;
import com.tellerix.launcher.firstuse.FirstUseTutorialActivity;
import com.tellerix.launcher.firstuse.FirstUseTutorialActivity_;
import com.tellerix.soho.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher's home screen, menus, dialogs and tutorial through the real Launcher, started as HOME starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.tellerix.host.ShadowSyncStatusContentResolver.class, com.tellerix.android.commons.ShadowPreLollipopContextImpl.class})
public class LauncherTest {

    @Before
    public void newProcess() {
        // Each test is a fresh start of the app: no terms dialog left open by an earlier one.
        INQTermsAndConditions.mDismissed = true;
    }

    private static FeedsGroupView panel(Launcher launcher) {
        // The panel is looked up by the same string resource tag that panels.xml gives the grouped
        // panel.
        return (FeedsGroupView) launcher.getPanelManager().getPanelView(launcher.getString(R.string.facebook_and_twitter_group_fragment));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(LauncherHost.app());
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every message due by then, including delayed
        // ones that a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger dragged across the view from one x to another, as the view's parent delivers it. */
    private static void swipe(View view, int fromX, int toX) {
        // All events share one down time; the four moves are 100 ms apart. For fromX 300 and toX
        // 50 the moves land at 238, 175, 113 and 50, with integer division truncating toward zero.
        long down = SystemClock.uptimeMillis();
        // Half the view's height, so every event lands inside the view.
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, toX, y, 0));
        // Gives the page scroll started by the fling time to settle before the page is read.
        idleFor(1000);
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the most recently shown dialog is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeScreenShowsFeedsPanelBetweenPagesAndHomeReturnsToIt() {
        ActivityController<Launcher> controller = LauncherHost.launch();
        Launcher launcher = controller.get();
        Workspace workspace = launcher.getWorkspace();
        FeedsGroupView panel = panel(launcher);

        // Three pages, with the panel in the middle as the default page.
        assertEquals(3, workspace.getChildCount());
        assertEquals(1, workspace.indexOfChild(panel));
        assertEquals(1, workspace.getCurrentPage());
        assertTrue(workspace.isOnDefaultPage());
        assertEquals(FeedType.FACEBOOK, panel.getCurrentPanel());
        TextView title = (TextView) panel.getTitleView(FeedType.FACEBOOK).findViewById(R.id.title_text);
        assertEquals("Facebook", title.getText().toString());
        assertTrue(title.isShown());
        assertTrue(launcher.findViewById(R.id.hotseat).isShown());

        // A leftward drag from three quarters to one eighth of the width moves to the next page.
        swipe(workspace, workspace.getWidth() * 3 / 4, workspace.getWidth() / 8);
        assertEquals(2, workspace.getCurrentPage());

        panel.setCurrentPanel(FeedType.TWITTER);
        // HOME arriving while the launcher is already running is delivered as a new intent.
        controller.newIntent(LauncherHost.homeIntent());
        idleFor(1000);
        assertEquals(1, workspace.getCurrentPage());
        // HOME returns to the panel page, and the panel goes back to its default feed.
        assertEquals(FeedType.FACEBOOK, panel.getCurrentPanel());
    }

    @Test
    public void titleTapOpensSwitcherOfEnabledFeedsAndPickingOneShowsIt() {
        // Instagram opens first, and the hashtag feed is turned off so it must be missing from the
        // switcher.
        prefs().edit().putString("default_feed", "instagram").putBoolean("hashtag_feed_on", false).commit();
        Launcher launcher = LauncherHost.launch().get();
        FeedsGroupView panel = panel(launcher);
        assertEquals(FeedType.INSTAGRAM, panel.getCurrentPanel());

        launcher.findViewById(R.id.title_bar).performClick();
        idleFor(1000);
        PopupWindow titles = shadowOf(LauncherHost.app()).getLatestPopupWindow();
        assertTrue(titles.isShowing());
        ViewGroup switcher = (ViewGroup) titles.getContentView();
        // Five feed types minus the turned-off one gives four titles.
        assertEquals(4, switcher.getChildCount());
        FeedTitleView twitter = null;
        for (int i = 0; i < switcher.getChildCount(); i++) {
            FeedTitleView title = (FeedTitleView) switcher.getChildAt(i);
            assertTrue(title.getFeedType() != FeedType.HASHTAG_FEED);
            if (title.getFeedType() == FeedType.TWITTER) {
                twitter = title;
            }
        }
        // Would throw if no Twitter title was found in the loop.
        twitter.performClick();
        idleFor(1000);

        assertEquals(FeedType.TWITTER, panel.getCurrentPanel());
        ViewFlipper feeds = (ViewFlipper) panel.getFeedContainer();
        // The flipper now shows the view of the fragment tagged "twitter".
        assertEquals(launcher.getFragmentManager().findFragmentByTag("twitter").getView(), feeds.getCurrentView());
        assertFalse(titles.isShowing());
    }

    @Test
    public void longPressMenuEnablesEntriesByItsRulesAndCarriesThemOut() {
        Launcher launcher = LauncherHost.launch().get();
        Workspace workspace = launcher.getWorkspace();
        // A long press on the panel reaches the workspace, which opens the menu.
        assertTrue(panel(launcher).performLongClick());
        AlertDialog menu = latestDialog();
        ListView list = menu.getListView();
        AddAdapter adapter = (AddAdapter) list.getAdapter();
        // Eight rows, header included; the enabled pattern below depends on this order.
        assertEquals(8, adapter.getCount());
        // On the default panel page: no widget, no "set default"; the expired build locks the feed entries.
        boolean[] enabled = {false, true, true, false, false, false, false, true};
        for (int i = 0; i < enabled.length; i++) {
            assertEquals("row " + i, enabled[i], adapter.isEnabled(i));
        }
        // a row scrolled off and reused for another entry shows that entry
        TextView reused = (TextView) adapter.getView(2, adapter.getView(1, null, list), list);
        assertEquals(launcher.getString(R.string.dialog_system_settings), reused.getText().toString());

        // Row 1 opens a chooser that wraps a set-wallpaper intent.
        shadowOf(list).performItemClick(1);
        Intent wallpaper = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, wallpaper.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) wallpaper.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Page 0 is not the default panel page, so rows 0 and 3 become enabled there.
        workspace.setCurrentPage(0);
        workspace.performLongClick();
        list = latestDialog().getListView();
        assertTrue(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(3));
        // Row 2 is the system settings entry.
        shadowOf(list).performItemClick(2);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        workspace.performLongClick();
        shadowOf(latestDialog().getListView()).performItemClick(3);
        // Row 3 made the current page, 0, the default.
        assertEquals(0, workspace.getDefaultPage());
    }

    @Test
    public void settingsMenuEntriesAreLockedByTheExpiredBuild() {
        Launcher launcher = LauncherHost.launch().get();
        assertTrue(shadowOf(launcher).clickMenuItem(Launcher.MENU_SETTINGS));
        idleFor(100);
        // The settings dialog fragment is tagged with its class name.
        DialogFragment settings = (DialogFragment) launcher.getFragmentManager().findFragmentByTag(SohoSettingsDialog.class.getName());
        ListView list = ((AlertDialog) settings.getDialog()).getListView();
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertFalse(list.getAdapter().isEnabled(i));
            // Both the adapter and each row's view report the entry as disabled, so a tap does
            // nothing.
            assertFalse(list.getAdapter().getView(i, null, list).isEnabled());
        }
    }

    @Test
    public void manageFeedsTurnsFeedsOffAndCancelPutsThemBack() {
        Launcher launcher = LauncherHost.launch().get();
        FeedsGroupView panel = panel(launcher);

        ManageFeedsDialog.show(launcher, launcher);
        idleFor(100);
        FeedsPreferencesFragment fragment = (FeedsPreferencesFragment) launcher.getFragmentManager().findFragmentByTag("manage_feeds_prefs");
        ((SwitchPreference) fragment.findPreference("twitter_feed_on")).performClick(fragment.getPreferenceScreen());
        // The positive button applies the switch, so the panel drops Twitter, going from five
        // feeds to four, and hides its title.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertFalse(panel.getEnabledPanelTypes().contains(FeedType.TWITTER));
        assertEquals(4, panel.getEnabledPanelTypes().size());
        assertEquals(View.GONE, panel.getTitleView(FeedType.TWITTER).getVisibility());

        ManageFeedsDialog.show(launcher, launcher);
        idleFor(100);
        fragment = (FeedsPreferencesFragment) launcher.getFragmentManager().findFragmentByTag("manage_feeds_prefs");
        ((SwitchPreference) fragment.findPreference("media_feed_on")).performClick(fragment.getPreferenceScreen());
        // The negative button throws away the switch of the second dialog.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        // A default of false means only a stored true passes, so media stayed on.
        assertTrue(prefs().getBoolean("media_feed_on", false));
        // A default of true means only a stored false passes, so the change saved earlier is kept.
        assertFalse(prefs().getBoolean("twitter_feed_on", true));
    }

    @Test
    public void defaultFeedIsTheFeedThePanelOpensOn() {
        ActivityController<Launcher> controller = LauncherHost.launch();
        Launcher launcher = controller.get();
        DefaultFeedDialog.show(launcher.getFragmentManager(), launcher);
        idleFor(100);
        ListView list = latestDialog().getListView();
        // One entry per feed type; position 2 is Twitter.
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        assertEquals("twitter", prefs().getString("default_feed", null));

        controller.newIntent(LauncherHost.homeIntent());
        // The panel goes back to its default feed on HOME, which is now Twitter.
        idleFor(1000);
        assertEquals(FeedType.TWITTER, panel(launcher).getCurrentPanel());
    }

    @Test
    public void termsDialogShowsUntilAccepted() {
        ActivityController<Launcher> controller = LauncherHost.launch();
        // Right after launch the terms dialog is the latest dialog, even with the flag set in
        // newProcess.
        AlertDialog terms = latestDialog();
        assertTrue(terms.isShowing());
        assertEquals(LauncherHost.app().getString(R.string.inq_terms_dialog),
                ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // Accepting writes a flag file in the app's files directory.
        assertTrue(new File(LauncherHost.app().getFilesDir(), "inq_terms_accepted.flag").exists());

        // Clears the record of the last dialog, so the null check only sees dialogs shown after
        // the resume.
        ShadowDialog.reset();
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstUseTutorialOpensAndItsChoiceSelectsTheFeed() {
        ActivityController<Launcher> controller = LauncherHost.launch();
        Launcher launcher = controller.get();
        // Launch starts the tutorial for a result; the shadow records the request instead of
        // running it.
        Intent tutorial = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(FirstUseTutorialActivity_.class.getName(), tutorial.getComponent().getClassName());

        FirstUseTutorialActivity activity = Robolectric.buildActivity(FirstUseTutorialActivity_.class, tutorial).setup().get();
        // The tutorial is built from the very intent the launcher sent; its pager holds three
        // pages.
        assertEquals(3, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.first_use_tutorial_pager)).getAdapter().getCount());

        Intent result = new Intent().putExtra(FirstUseTutorialActivity.EXTRA_SELECTED_SOCIAL_ACCOUNT_RES_ID, R.id.social_account_twitter);
        // The result carries the view id of the chosen account, and the launcher maps it to the
        // Twitter feed.
        shadowOf(launcher).receiveResult(tutorial, android.app.Activity.RESULT_OK, result);
        assertEquals(FeedType.TWITTER, panel(launcher).getCurrentPanel());

        // The all-apps button shows its tip until the tip is dismissed.
        launcher.findViewById(R.id.all_apps_button).performClick();
        View cling = launcher.findViewById(R.id.all_apps_cling);
        assertEquals(View.VISIBLE, cling.getVisibility());
        cling.findViewById(R.id.cling_dismiss).performClick();
        // The cling hides after its dismiss animation, which this idle lets finish.
        idleFor(1000);
        assertEquals(View.GONE, cling.getVisibility());
        assertTrue(launcher.getSharedPreferences("com.tellerix.soho.prefs", Context.MODE_PRIVATE).getBoolean("cling.allapps.dismissed", false));
    }

    @Test
    public void viewSettingsOfTheMediaFeedShowsItsNetworkSwitches() {
        // Opening on the media feed makes the view settings entry show that feed's settings.
        prefs().edit().putString("default_feed", "media").commit();
        Launcher launcher = LauncherHost.launch().get();
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(launcher).clickMenuItem(Launcher.MENU_VIEW_SETTINGS));
        idleFor(100);
        MediafeedSettings settings = (MediafeedSettings) launcher.getFragmentManager().findFragmentByTag("mediafeed_prefs");
        for (String key : new String[] {"facebook_media_feed_on", "instagram_media_feed_on", "twitter_media_feed_on"}) {
            // No network is signed in, so no switch can be turned.
            assertFalse(settings.findPreference(key).isEnabled());
        }
        // The media settings are shown inside a dialog.
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void shoutButtonOpensTheNetworksStorePageWhenItsAppIsMissing() {
        Launcher launcher = LauncherHost.launch().get();
        panel(launcher).setCurrentPanel(FeedType.TWITTER);
        panel(launcher).getTitleView(FeedType.TWITTER).findViewById(R.id.shout_button).performClick();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // No Twitter app is installed in the test package manager, so the button opens the app's
        // store page.
        assertEquals("market://details?id=com.twitter.android", store.getDataString());
    }

    @Test
    public void contactUsComposesAFeedbackMail() {
        Launcher launcher = LauncherHost.launch().get();
        Launcher.composeFeedbackMail(launcher);
        // With no activity answering the mailto intent, only a toast is shown.
        assertEquals(LauncherHost.app().getString(R.string.inq_feedback_no_mail_app), ShadowToast.getTextOfLatestToast());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // The registered intent has the same action and mailto data the launcher queries, so the
        // mail app is found.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + launcher.getString(R.string.inq_feedback_mailto))), mailApp);
        Launcher.composeFeedbackMail(launcher);
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(chooser);
        // The chooser wraps the compose intent, which carries the address and the subject.
        Intent compose = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + launcher.getString(R.string.inq_feedback_mailto), compose.getDataString());
        assertEquals(launcher.getString(R.string.inq_feedback_mail_subject), compose.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
