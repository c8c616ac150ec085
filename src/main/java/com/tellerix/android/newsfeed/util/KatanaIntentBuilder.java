/*
 * Builds custom-scheme view intents and URIs for a post's feedback, a post's place and a user
 * profile. Both intent methods go through buildIntent, which sets the data URI and a fixed flag
 * value. A null post or place gives null rather than throwing.
 */
package com.tellerix.android.newsfeed.util;

import android.content.Intent;
import android.net.Uri;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.FacebookPlace;

public class KatanaIntentBuilder {

    private static final String PAGE_KATANA_URI_TEMPLATE = "fb://page/%s";
    private static final String USER_KATANA_URI_TEMPLATE = "fb://profile/%d";

    private static final int ACTION_VIEW_FLAGS = 342360064;

    /**
     * Intent for viewing a post's feedback.
     */
    public static Intent buildFeedbackIntent(BasicFacebookPost post) {
        return post == null ? null : buildIntent(post.buildFeedbackUri());
    }

    /**
     * Build an intent for the uri
     */
    private static Intent buildIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // setFlags replaces any flags already on the intent.
        intent.setFlags(ACTION_VIEW_FLAGS);
        return intent;
    }

    /**
     * Uri for viewing a place.
     */
    public static Uri buildPlaceUri(BasicFacebookPost post) {
        Uri uri = null;
        if (post != null) {
            FacebookPlace place = post.getPlace();
            if (place != null) {
                uri = Uri.parse(String.format(PAGE_KATANA_URI_TEMPLATE, place.getId()));
            }
        }

        return uri;
    }

    /**
     * Intent for viewing a user's wall.
     */
    public static Intent buildUserIntent(long userId) {
        return buildIntent(Uri.parse(String.format(USER_KATANA_URI_TEMPLATE, userId)));
    }
}
