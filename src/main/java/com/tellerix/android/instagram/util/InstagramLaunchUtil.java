/*
 * Opens the Instagram app, either on its share screen for images or on a given link. When the app
 * has no launch intent, it shows a toast and opens its store page through a market URI instead.
 * Activity start failures are logged and not rethrown.
 */
package com.tellerix.android.instagram.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.tellerix.android.instagram.R;

public final class InstagramLaunchUtil {
	private static final String TAG = InstagramLaunchUtil.class.getSimpleName();

	private static final String INSTAGRAM_APP_PACKAGE = "com.instagram.android";

	private InstagramLaunchUtil() {
	}

	private static boolean checkInstagramInstalled(Context context) {
		final PackageManager packageManager = context.getPackageManager();

		try {
			// A null launch intent is turned into NameNotFoundException so both cases share the
			// false path.
			Intent intent = packageManager.getLaunchIntentForPackage(INSTAGRAM_APP_PACKAGE);
			if (intent == null) {
				throw new PackageManager.NameNotFoundException();
			}

			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void launchPlayStoreForInstagram(Context context) {
		Toast.makeText(context, R.string.instagram_not_installed, Toast.LENGTH_LONG).show();

		// The market scheme needs a store app; without one the ActivityNotFoundException below is
		// logged.
		Uri uri = Uri.parse("market://details?id=" + INSTAGRAM_APP_PACKAGE);

		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Failed to launch Play Store, uri=" + uri.toString(), e);
		}
	}

	public static void launchInstagramApp(Context context) {
		if (!checkInstagramInstalled(context)) {
			launchPlayStoreForInstagram(context);
			return;
		}

		// Restricting the package makes only Instagram resolve the intent; no stream extra is
		// attached, so the share screen opens empty.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setPackage(INSTAGRAM_APP_PACKAGE);
		shareIntent.setType("image/*");

		try {
			context.startActivity(shareIntent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Failed to open instagram app", e);
		}
	}

	public static void launchInstagramApp(Context context, String link) {
		if (!checkInstagramInstalled(context)) {
			launchPlayStoreForInstagram(context);
			return;
		}

		// The link is used as given; if Instagram cannot handle it, the ActivityNotFoundException
		// is logged.
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(INSTAGRAM_APP_PACKAGE);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Failed to open feed item by external app, uri=" + uri.toString(), e);
		}
	}
}
