/*
 * Shows and edits which feed types are enabled, each stored as a boolean under its type's
 * enabledPrefName key in the default shared preferences. showInDialog snapshots those flags before
 * it opens a dialog around the settings layout. Cancelling, by back or by the negative button,
 * writes the snapshot back, while saving keeps the current values and notifies a change on
 * PREFERENCES_APPLIED_URI. On dismissal, any fragment tagged "hashtagfeed_prefs" is removed from
 * the activity. When the fragment itself is created, it disables the toggle of each feed type
 * whose hasAccount check fails.
 */
package com.tellerix.launcher.feed.hashtagfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.tellerix.soho.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hashtag feed settings controller
 */
public class HashtagfeedSettings extends PreferenceFragment {

    /**
     * Content URI that observers can watch; a change is notified on it only when the dialog's save
     * button is pressed, never on cancel.
     */
    public static final Uri PREFERENCES_APPLIED_URI = Uri.parse("content://com.tellerix.android.soho.hashtagfeed.settings");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference XML must hold a preference for every FeedType key, because the loop below
        // calls setEnabled on the result of findPreference without a null check.
        addPreferencesFromResource(R.xml.prefs_hashtagfeed_settings);

        // only feeds with an account can be toggled
        for (FeedType ft : FeedType.values()) {
            findPreference(ft.enabledPrefName).setEnabled(ft.hasAccount(getActivity()));
        }
    }

    public static void showInDialog(final Activity ctx) {
        // Snapshot taken before the dialog shows, so cancel can write back the values as they were
        // on opening, whatever was stored while the dialog was up.
        final Map<FeedType, Boolean> settingsMemento = readSettings(ctx);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Zero clears the icon resource, so the dialog has no icon.
        builder.setIcon(0);
        builder.setTitle(ctx.getString(R.string.view_settings));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restoreSettings(ctx, settingsMemento);
            }
        });
        builder.setNegativeButton(ctx.getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreSettings(ctx, settingsMemento);
            }
        });
        builder.setPositiveButton(ctx.getString(R.string.save_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // notify listeners
                ctx.getContentResolver().notifyChange(PREFERENCES_APPLIED_URI, null);
            }
        });

        // The parent is null, so the layout is inflated detached and the dialog's own container
        // holds it.
        builder.setView(LayoutInflater.from(ctx).inflate(R.layout.hashtagfeed_settings, null));

        AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                cleanupFragmentInstance(ctx);
            }

            private void cleanupFragmentInstance(Activity ctx) {
                FragmentManager fragManager = ctx.getFragmentManager();
                Fragment frag = fragManager.findFragmentByTag("hashtagfeed_prefs");
                if (frag != null) {
                    // commitAllowingStateLoss lets the removal go through even when dismissal
                    // happens after the activity's state was saved.
                    fragManager.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }
        });

        dialog.show();
        // Runs after show() so the width change applies to the window already displayed.
        growDialogWidth(dialog);
    }

    private static void growDialogWidth(AlertDialog dialog) {
        // Copies the window's current attributes so only the size changes: width fills the screen
        // and height follows the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

    }

    private static Map<FeedType, Boolean> readSettings(Activity ctx) {
        Map<FeedType, Boolean> result = new HashMap<FeedType, Boolean>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        for (FeedType ft : FeedType.values()) {
            // A missing key reads as true, so feed types that were never toggled count as enabled.
            result.put(ft, prefs.getBoolean(ft.enabledPrefName, true));
        }
        return result;
    }

    protected static void restoreSettings(Activity ctx, Map<FeedType, Boolean> settingsMemento) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes every key in the snapshot, so each feed type present at snapshot time is reset,
        // including those the user did not touch.
        for (FeedType ft : settingsMemento.keySet()) {
            editor.putBoolean(ft.enabledPrefName, settingsMemento.get(ft).booleanValue());
        }
        // commit writes synchronously, so the restored values are stored before the listener
        // returns.
        editor.commit();
    }
}
