/*
 * Sends the user to the app in FACEBOOK_APP_PACKAGE when the package manager has a launch intent
 * for it, and otherwise shows a toast and opens that package's Play Store page. When the app is
 * present, a plain-text share intent limited to that package is started. If either activity cannot
 * be started, the failure is logged and nothing is thrown to the caller.
 */
package com.tellerix.android.newsfeed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.tellerix.fbnewsfeed.R;

public final class FacebookLaunchUtil {
    private static final String TAG = FacebookLaunchUtil.class.getSimpleName();

    private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

    private FacebookLaunchUtil() {
    }

    /**
     * A null launch intent is turned into NameNotFoundException so that one catch block sets the
     * false result for both cases.
     */
    private static boolean checkFacebookInstalled(Context context) {
        boolean result;
        PackageManager pm = context.getPackageManager();
        try {
            final Intent intent = pm.getLaunchIntentForPackage(FACEBOOK_APP_PACKAGE);
            if (intent == null)
                throw new PackageManager.NameNotFoundException();
            result = true;
        } catch (final PackageManager.NameNotFoundException unused) {
            result = false;
        }
        return result;
    }

    private static void launchPlayStoreForFacebook(final Context context) {
        Toast.makeText(context, R.string.facebook_not_installed, Toast.LENGTH_LONG).show();

        // The market scheme is resolved by a store app if one is installed; the toast above is
        // already showing either way.
        final Uri uri = Uri.parse("market://details?id=" + FACEBOOK_APP_PACKAGE);

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.w(TAG, "Failed to launch Play Store, uri=" + uri.toString(), ex);
        }
    }

    public static void launchFacebookApp(Context context) {
        if (!checkFacebookInstalled(context)) { launchPlayStoreForFacebook(context); }
        else {
            // setPackage stops a chooser from appearing and resolves only that package's
            // activities; if it has no text/plain share target, startActivity throws and the
            // failure is logged.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(FACEBOOK_APP_PACKAGE);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "Failed to open facebook app", ex);
            }
        }
    }

}
