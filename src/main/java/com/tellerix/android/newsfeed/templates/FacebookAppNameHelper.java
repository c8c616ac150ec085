/*
 * Chooses the source name to show for a post, either its caption or the name of the app that
 * posted it.
 */
package com.tellerix.android.newsfeed.templates;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class FacebookAppNameHelper {

    private static final List<String> ALWAYS_REPLACE_CAPTIONS = Arrays.asList(
            "apps.facebook.com");
    private static final List<String> ALWAYS_SHOW_APP_NAMES = Arrays.asList(
            "Instagram");

    /**
     * Returns appName instead of the caption when appName is non-empty and either the caption is
     * in the replace list or the app is in the always-show list. Otherwise the caption is returned
     * unchanged, even when it is null.
     */
    public static String chooseString(final String string, final String appName) {
        String sourceName = string;
        if (TextUtils.isEmpty(appName) == false) {
            if (ALWAYS_REPLACE_CAPTIONS.contains(sourceName)) {
                sourceName = appName;
            } else if (ALWAYS_SHOW_APP_NAMES.contains(appName)) {
                sourceName = appName;
            }
        }
        return sourceName;
    }

}
