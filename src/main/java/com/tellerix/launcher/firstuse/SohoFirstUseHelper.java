/*
 * Keeps first-use state as boolean flags in a private SharedPreferences file and decides when to
 * launch the first-use tutorial and the launcher tip overlays. The tutorial is started for a
 * result only when the feeds tip has not been dismissed, no social account is logged in, and
 * neither the "shown" nor the "just introduced" flag is set. FirstUseTutorialActivity sets those
 * flags through this class. Showing a tip fades its view in and wires its dismiss button;
 * dismissing fades it out, hides it and then saves its dismissed flag. A tip that is disabled or
 * already dismissed is removed from its parent instead.
 */
package com.tellerix.launcher.firstuse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.launcher.Launcher;
import com.tellerix.launcher.LauncherApplication;
import com.tellerix.soho.R;

public class SohoFirstUseHelper {

    /**
     * Soho shared preferences file name
     */
    private static final String PREFS_NAME = "com.tellerix.soho.prefs";

    private static final String PREF_FIRST_USE_TUTORIAL_JUST_INTRODUCED = "firstUseTutorialJustIntroduced";
    private static final String PREF_FIRST_USE_TUTORIAL_SHOWN = "firstUseTutorialShown";
    /**
     * Durations are in milliseconds.
     */
    private static final int SHOW_CLING_DURATION = 550;
    private static final int DISMISS_CLING_DURATION = 250;

    /**
     * Computed once in the constructor, so a helper keeps the answer it got when it was built.
     */
    private final boolean mIsClingsEnabled;

    private Activity mActivity;
    private SharedPreferences mPrefs;

    public SohoFirstUseHelper(Activity activity) {
        mActivity = activity;
        mPrefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mIsClingsEnabled = isClingsEnabled();
    }

    public void showFirstUseTutorailIfNeeded(int activityResultCode) {
        // The argument is passed on as the request code of the tutorial launch. The feeds-tip flag
        // is read here but is not written anywhere in this class.
        if (!mPrefs.getBoolean("cling.feeds.dismissed", false) && !isLoggedIntoAnySocialAccount() && !isFirstUseTutorialShown() && !isFirstUseTutorialJustIntroduced()) {
            FirstUseTutorialActivity_.intent(mActivity).startForResult(activityResultCode);
        }
    }

    private boolean isLoggedIntoAnySocialAccount() {
        // True as soon as any one of Facebook, Instagram or Twitter reports a login.
        return AccountHelper.isLogged(mActivity, FacebookSettings.INSTANCE)
                || com.tellerix.android.instagram.util.AccountHelper.isLogged(mActivity)
                || AccountHelper.isLogged(mActivity, "com.tellerix.android.social.twitter");
    }

    public void setFirstUseTutorialJustIntroduced() {
        // commit writes synchronously, so the flag is saved before the tutorial activity closes.
        mPrefs.edit().putBoolean(PREF_FIRST_USE_TUTORIAL_JUST_INTRODUCED, true).commit();
    }

    public void setFirstUseTutorialShown() {
        // Both flags are set in one edit, so "shown" and "just introduced" are never both true
        // after this call. Nothing in this class clears "shown", so from then on the tutorial is
        // not launched again.
        mPrefs.edit().putBoolean(PREF_FIRST_USE_TUTORIAL_SHOWN, true).putBoolean(PREF_FIRST_USE_TUTORIAL_JUST_INTRODUCED, false).commit();
    }

    public void invalidateFirstUseTutorialJustIntroducedFlag() {
        // Clearing the flag lets showFirstUseTutorailIfNeeded launch the tutorial again if its
        // other conditions still hold.
        mPrefs.edit().putBoolean(PREF_FIRST_USE_TUTORIAL_JUST_INTRODUCED, false).commit();
    }

    private boolean isFirstUseTutorialShown() {
        return mPrefs.getBoolean(PREF_FIRST_USE_TUTORIAL_SHOWN, false);
    }

    private boolean isFirstUseTutorialJustIntroduced() {
        return mPrefs.getBoolean(PREF_FIRST_USE_TUTORIAL_JUST_INTRODUCED, false);
    }

    public void showAllAppsTipIfNeeded(int[] position) {
        // The tip is shown only when tips are enabled and its dismissed flag is unset; in every
        // other case its view is removed.
        if (mIsClingsEnabled && !mPrefs.getBoolean("cling.allapps.dismissed", false)) {
            initLauncherCling(R.id.all_apps_cling, position, true, 0);
            // The dismiss button is looked up across the whole activity, not inside the cling, so
            // the first view in the hierarchy with that id gets the listener.
            mActivity.findViewById(R.id.cling_dismiss).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissAllAppsTip();
                }
            });
        } else {
            removeCling(R.id.all_apps_cling);
        }
    }

    public void dismissAllAppsTip() {
        // A null result from findViewById is passed on, and dismissCling then does nothing.
        Cling cling = (Cling)mActivity.findViewById(R.id.all_apps_cling);
        dismissCling(cling, "cling.allapps.dismissed", DISMISS_CLING_DURATION);
    }

    /**
     * Returns null when the tip is disabled, already dismissed, or its view is not in the layout.
     */
    public Cling showFoldersTipIfNeeded() {
        Cling cling = null;
        if (mIsClingsEnabled && !mPrefs.getBoolean("cling.folder.dismissed", false)) {
            cling = initLauncherCling(R.id.folder_cling, null, true, 0);
            mActivity.findViewById(R.id.cling_dismiss).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissFolderTip();
                }
            });
        } else {
            removeCling(R.id.folder_cling);
        }
        return cling;
    }

    public void dismissFolderTip() {
        Cling cling = (Cling)mActivity.findViewById(R.id.folder_cling);
        dismissCling(cling, "cling.folder.dismissed", DISMISS_CLING_DURATION);
    }

    public boolean isFolderClingVisible() {
        Cling cling = (Cling)mActivity.findViewById(R.id.folder_cling);
        // Returns false once the cling has been removed from the hierarchy or hidden by dismissal.
        return cling != null && cling.getVisibility() == View.VISIBLE;
    }

    public void dismissWorkspaceCling(View v) {
        Cling cling = (Cling)mActivity.findViewById(R.id.workspace_cling);
        // Saves the workspace flag only after the fade-out completes.
        dismissCling(cling, "cling.workspace.dismissed", DISMISS_CLING_DURATION);
    }

    /**
     * Tips are shown only on non-large screens and outside a test harness
     */
    private boolean isClingsEnabled() {
        return !LauncherApplication.isScreenLarge() && !ActivityManager.isRunningInTestHarness();
    }

    /**
     * Initializes an in-app cling so that it is ready for animating to the screen.
     */
    private Cling initLauncherCling(int clingId, int[] positionData, boolean animate, int delay) {
        // Checked before any view lookup, so a helper built for any other activity throws on every
        // tip that is shown.
        if (!(mActivity instanceof Launcher)) {
            throw new IllegalStateException("This cling is only for Launcher!");
        }

        Cling cling = (Cling)mActivity.findViewById(clingId);
        if (cling != null) {
            cling.init((Launcher)mActivity, positionData);
            cling.setVisibility(View.VISIBLE);
            // A hardware layer lets the alpha fade run on a cached layer; buildLayer creates it
            // before the first animated frame.
            cling.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (animate) {
                cling.buildLayer();
                // Starts fully transparent so the fade-in begins from invisible.
                cling.setAlpha(0f);
                cling.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(SHOW_CLING_DURATION)
                        .setStartDelay(delay).start();
            } else {
                cling.setAlpha(1f);
            }
        }
        return cling;
    }

    /**
     * Animates the dismissal of an in-app cling.
     */
    private void dismissCling(final View cling, final String flag, int duration) {
        if (cling != null) {
            // Fades from the view's current alpha down to 0.
            ObjectAnimator anim = ObjectAnimator.ofFloat(cling, "alpha", 0f);
            anim.setDuration(duration);
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is hidden and its dismissed flag saved only when the animation
                    // ends, so a dismissed tip stays visible until the fade has run.
                    cling.setVisibility(View.GONE);
                    if (cling instanceof Cling) {
                        ((Cling)cling).cleanup();
                    }

                    // save status to global state
                    mPrefs.edit().putBoolean(flag, true).commit();
                }
            });
            anim.start();
        }
    }

    private void removeCling(int id) {
        final View cling = mActivity.findViewById(id);
        if (cling != null) {
            final ViewGroup parent = (ViewGroup)cling.getParent();
            // The removal is posted to the parent's message queue, so it happens later rather than
            // during this call. The cling must be attached to a parent.
            parent.post(new Runnable() {

                @Override
                public void run() {
                    parent.removeView(cling);
                }
            });
        }
    }
}
