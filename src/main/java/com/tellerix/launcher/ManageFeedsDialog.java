/*
 * Shows the feed-switch preferences in a dialog and keeps a snapshot of their values from when it
 * opened. Both ways of cancelling write that snapshot back. Save compares the stored values with
 * the snapshot and passes the listener the number of feeds that went from off to on. On every
 * dismissal the embedded fragment is removed.
 */
package com.tellerix.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.tellerix.launcher.feed.FeedType;
import com.tellerix.soho.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Dialog around FeedsPreferencesFragment. The switches store their values as they change, so
 * Cancel writes back the values from before the dialog opened, and Save reports how many feeds
 * were switched on.
 */
public class ManageFeedsDialog {

    public interface OnPreferencesUpdatedListener {
        void onPreferencesUpdated(int numberOfAddedFeeds);
    }

    /** The tag the dialog_manage_feeds layout gives its fragment. */
    private static final String FRAGMENT_TAG = "manage_feeds_prefs";

    public static void show(final Activity ctx, final OnPreferencesUpdatedListener listener) {
        // The snapshot is read before the dialog exists, so none of the switches has written
        // anything yet.
        final Map<FeedType, Boolean> settingsMemento = readSettings(ctx);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.dialog_manage_feeds);
        builder.setCancelable(true);
        // The back key or a touch outside the dialog comes here rather than through the negative
        // button, so it needs the same restore.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restoreSettings(ctx, settingsMemento);
            }
        });
        builder.setView(LayoutInflater.from(ctx).inflate(R.layout.dialog_manage_feeds, null));
        builder.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                restoreSettings(ctx, settingsMemento);
            }
        });
        builder.setPositiveButton(R.string.save_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only switches that went from off to on count, and turning a feed off subtracts
                // nothing. For example, a snapshot of A on, B off, C on followed by A off, B on, C
                // on gives 1.
                int added = 0;
                for (Map.Entry<FeedType, Boolean> entry : readSettings(ctx).entrySet()) {
                    // Both maps are filled from AVAILABLE_FEEDS, so every current key has a
                    // snapshot value.
                    if (entry.getValue() && !settingsMemento.get(entry.getKey())) {
                        added++;
                    }
                }
                // With no listener, Save still keeps the values the switches already stored.
                if (listener != null) {
                    listener.onPreferencesUpdated(added);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A later show inflates the layout again, which must not meet the old fragment.
                FragmentManager fragManager = ctx.getFragmentManager();
                Fragment frag = fragManager.findFragmentByTag(FRAGMENT_TAG);
                if (frag != null) {
                    // The dismissal can come after the activity has saved its state, where a plain
                    // commit throws an IllegalStateException.
                    fragManager.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }
        });
        dialog.show();
    }

    private static Map<FeedType, Boolean> readSettings(Activity ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<FeedType, Boolean> result = new EnumMap<FeedType, Boolean>(FeedType.class);
        for (FeedType type : FeedType.AVAILABLE_FEEDS) {
            // A feed with no stored value counts as on.
            result.put(type, prefs.getBoolean(type.turnOnSetting, true));
        }
        return result;
    }

    private static void restoreSettings(Activity ctx, Map<FeedType, Boolean> settingsMemento) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // Every snapshot value is written, which overwrites whatever the switches stored in the
        // meantime.
        for (Map.Entry<FeedType, Boolean> entry : settingsMemento.entrySet()) {
            editor.putBoolean(entry.getKey().turnOnSetting, entry.getValue());
        }
        // commit writes to storage before it returns.
        editor.commit();
    }
}
