/*
 * Settings for which media sources feed the list, shown either as a preference fragment or inside
 * a dialog. Before the dialog opens it takes a snapshot of the current enabled flags. Cancel or
 * back writes that snapshot back. Save keeps the edited values and notifies
 * PREFERENCES_APPLIED_URI, which the loader observes so that it reloads. When the dialog closes,
 * the fragment tagged mediafeed_prefs is removed from the activity.
 */
package com.tellerix.launcher.feed.mediafeed;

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
import android.view.View;
import android.view.WindowManager;

import com.tellerix.soho.R;

import java.util.HashMap;
import java.util.Map;

public class MediafeedSettings extends PreferenceFragment {

    /**
     * Used only with notifyChange and content observers in this code, as a signal that settings
     * were saved.
     */
    public static final Uri PREFERENCES_APPLIED_URI = Uri.parse("content://com.tellerix.android.soho.media_feed.settings");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_mediafeed_settings);

        for (FeedType ft : FeedType.values()) {
            // A source's switch is disabled while its account is not logged in; every
            // enabledPrefName must exist in the XML, or findPreference returns null.
            findPreference(ft.enabledPrefName).setEnabled(ft.hasAccount(getActivity()));
        }
    }

    public static void showInDialog(final Activity ctx) {
    	
    	// The snapshot is taken before any edits, because the preference UI writes changes as they
    	// happen; cancelling therefore has to write these values back.
    	final Map<FeedType, Boolean> settingsMemento = readSettings(ctx);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setIcon(0);
        builder.setTitle(ctx.getString(R.string.view_settings));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restoreSettings(ctx, settingsMemento);
            }
        });
        builder.setNegativeButton(ctx.getString(R.string.cancel_action),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	restoreSettings(ctx, settingsMemento);
                    }


                });
        builder.setPositiveButton(ctx.getString(R.string.save_action),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Save writes nothing here; it only signals observers so the loader
                        // reloads with the new values.
                        ctx.getContentResolver().notifyChange(
                                PREFERENCES_APPLIED_URI, null);
                    }
                });

        View preferenceFragment = LayoutInflater.from(ctx).inflate(
                R.layout.mediafeed_settings, null);
        builder.setView(preferenceFragment);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                cleanupFragmentInstance(ctx);
            }

            // Removes the settings fragment by tag when the dialog closes and skips this when none
            // is found; commitAllowingStateLoss lets the removal run even after the activity has
            // saved its state.
            private void cleanupFragmentInstance(Activity ctx) {
                FragmentManager fragManager = ctx.getFragmentManager();
                Fragment frag = fragManager.findFragmentByTag("mediafeed_prefs");
                if (frag != null) {
                    fragManager.beginTransaction().remove(frag)
                            .commitAllowingStateLoss();
                }
            }
        });

        dialog.show();
        // The window attributes are changed after show() so that the dialog spans the full width.
        growDialogWidth(dialog);
    }

    private static void growDialogWidth(AlertDialog dialog) {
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
    		// A missing value defaults to true, matching the loader's default.
    		result.put(ft, prefs.getBoolean(ft.enabledPrefName, true));
    	}
    	return result;
	}

	/**
	 * No change notification is sent, since the stored values end up as they were before the
	 * dialog opened.
	 */
	protected static void restoreSettings(final Activity ctx,
			final Map<FeedType, Boolean> settingsMemento) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		for (FeedType ft : settingsMemento.keySet()) {
			editor.putBoolean(ft.enabledPrefName, settingsMemento.get(ft));
		}
		// commit writes synchronously, so the restored values are in place when the dialog
		// finishes closing.
		editor.commit();
	}
}
