/*
 * Opens the Twitter app with a plain-text share intent when the package manager gives it a launch
 * intent. Otherwise it shows a toast and opens the app's Play Store page.
 */
package com.tellerix.android.inqtwitterfeedlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public final class TwitterLaunchUtil {

    private static final String TWITTER_APP_PACKAGE = "com.twitter.android";
    private static final String TAG = TwitterLaunchUtil.class.getSimpleName();

    private TwitterLaunchUtil() {
        // utility class, not meant to be instantiated
    }

    /**
     * A null launch intent goes to the catch, so false means the package manager offers no
     * launchable Twitter app.
     */
    private static boolean checkTwitterInstalled(Context context) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            Intent intent = pm.getLaunchIntentForPackage(TWITTER_APP_PACKAGE);
            if (intent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed
        }
        return installed;
    }

    private static void launchPlayStoreForTwitter(Context context) {
        // The toast is shown before the store is opened; when no activity handles the market URI,
        // the failure is only logged.
        Toast.makeText(context, R.string.twitter_not_installed, Toast.LENGTH_LONG).show();
        Uri uri = Uri.parse("market://details?id=" + TWITTER_APP_PACKAGE);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Failed to launch Play Store, uri=" + uri.toString(), e);
        }
    }

    public static void launchTwitterApp(Context context) {
        if (!checkTwitterInstalled(context)) {
            launchPlayStoreForTwitter(context);
        } else {
            // setPackage limits the share to the Twitter app; no text extra is added, and a failed
            // start is only logged.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(TWITTER_APP_PACKAGE);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Failed to open twitter app", e);
            }
        }
    }
}
