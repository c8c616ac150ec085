package com.tellerix.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.tellerix.launcher.feed.FeedType;
import com.tellerix.soho.R;

/**
 * One switch per panel feed (its turnOnSetting); the panel shows only the feeds switched on.
 */
public class FeedsPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_manage_feeds);
    }

    /**
     * A feed without a stored setting counts as on, as FeedsGroupView reads it.
     */
    public static int enabledFeedCount(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int count = 0;
        for (FeedType type : FeedType.AVAILABLE_FEEDS) {
            if (prefs.getBoolean(type.turnOnSetting, true)) {
                count++;
            }
        }
        return count;
    }
}
