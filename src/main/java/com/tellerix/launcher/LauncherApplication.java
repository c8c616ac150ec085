package com.tellerix.launcher;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Application-wide facts the launcher records when it starts: whether the device has a large
 * screen, which turns the first-use tips off.
 */
public class LauncherApplication {

    private static boolean sIsScreenLarge;

    /**
     * Called by Launcher.onCreate, before the first-use helper asks.
     */
    static void init(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        sIsScreenLarge = size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isScreenLarge() {
        return sIsScreenLarge;
    }
}
