package com.tellerix.android.newsfeed.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.tellerix.fbnewsfeed.R;

/**
 * Own click listener because:
 * <li>Easy to re-use</li>
 * <li>We need something to store user id -> setTag(userId)</li>
 */
public class AvatarClickListener implements View.OnClickListener {
    /**
     * Tag used for the warning logged when no app can open the profile.
     */
    private static final String TAG = AvatarClickListener.class.getSimpleName();

    /**
     * One shared instance serves every avatar; it keeps no per-view state, because the user id
     * travels on each view's tag.
     */
    private static final AvatarClickListener instance = new AvatarClickListener();

    public static AvatarClickListener getInstance() {
        return instance;
    }

    /**
     * Store user id so we can use in later in onClick() method
     *
     * @param view
     * @param userId
     */
    public static void bindUser(View view, long userId) {
        // Keyed by a resource id so it does not clash with the view's plain setTag; the id is
        // boxed as a Long, which onClick checks for.
        view.setTag(R.id.facebook_account_id_tag, userId);
    }

    /**
     * Extract user id from the tag and opens facebook
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag(R.id.facebook_account_id_tag) ;
        // Views that were never bound, or that carry another type under this key, are ignored
        // silently.
        if (tag instanceof Long) {
            openUserProfile(view.getContext(), (Long) tag);
        }
    }

    /**
     * Same function but can be used by different classes
     * @param context
     * @param id
     */
    public static void openUserProfile(Context context, long id) {
        try {
            Intent intent = KatanaIntentBuilder.buildUserIntent(id);
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) { // Facebook is not installed on device
            Uri uri = Uri.parse("http://www.facebook.com/" + id);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                // no browser available on this device, nothing more can be done
                Log.w(TAG, "Unable to open "+uri);
            }
        }
    }
}
