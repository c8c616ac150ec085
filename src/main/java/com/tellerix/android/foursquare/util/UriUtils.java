package com.tellerix.android.foursquare.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

/**
 * URIs of the Foursquare provider (INQFourSquareContentProvider).
 */
public class UriUtils {

	/**
	 * path under the provider's authority, with append as one more segment when given.
	 */
	public static Uri build(String path, String append) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.foursquare.provider");
		builder.path(path);
		if (!TextUtils.isEmpty(append)) {
			builder.appendPath(append);
		}
		return builder.build();
	}

	public static Uri buildNearbyUri() {
		return build("nearby/", null);
	}

	public static Uri buildNearbySpecialsUri() {
		return build("venue/specials/", null);
	}

	public static Uri buildNearbyHerenowUri() {
		return build("venue/herenow/", null);
	}
}
