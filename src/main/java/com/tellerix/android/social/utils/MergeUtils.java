/*
 * Picks, among the social user rows linked to one contact id, the row to treat as that contact's
 * main user, and returns its uid and network type. It reads every row from the provider's
 * social/users path filtered by cid. For each row it decides whether the picture URL counts as a
 * real image. It keeps a running best row in a local holder that each later row may replace.
 */
package com.tellerix.android.social.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.tellerix.android.facebook.provider.INQFacebookContract;

public final class MergeUtils {
    private MergeUtils() {

    }

    /**
     * Returns null when the query gives no cursor or no rows. A row with a real image beats one
     * without. With equal image status, the higher NETWORK_PREFERENCE value wins, and on a tie the
     * earlier row stays. Example: rows (uid 5, TW, no image) then (uid 9, FB, image) return (9,
     * "FB").
     */
    public static Pair<Long, String> getPerferredMainUserForContact(Context context, long cid) {
        class PreferredUserDesc {
            public String networkType;
            public long id = 0;
            public boolean hasImage = false;
        };

        PreferredUserDesc preferredUser = new PreferredUserDesc();

        String[] projection = null;
        String selection = "cid=" + cid;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/users/"), projection,
                selection, selectionArgs, sortOrder);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long uid = cursor.getLong(cursor.getColumnIndex("uid"));
                String networkType = cursor.getString(cursor.getColumnIndex("ntype"));
                boolean hasImage = false;
                String picUrl = cursor.getString(cursor
                        .getColumnIndex("pic"));
                // default/placeholder avatars of each network do not count as a real image
                if (!TextUtils.isEmpty(picUrl)) {
                    // Only these three network types are checked; any other type keeps hasImage
                    // false.
                    if ("FB".equals(networkType)) {
                        if (!picUrl.contains("static-ak")) {
                            hasImage = true;
                        }
                    } else if ("TW".equals(networkType)) {
                        if (!picUrl.contains("default_profile_images")) {
                            hasImage = true;
                        }
                    } else if ("FS".equals(networkType)) {
                        if (!picUrl.contains("blank_")) {
                            hasImage = true;
                        }
                    }
                }

                // An id of 0 means no row has been kept yet, so the first row is always taken. A
                // row whose uid is 0 leaves the slot open for the next row.
                if (preferredUser.id == 0) {
                    preferredUser.id = uid;
                    preferredUser.networkType = networkType;
                    preferredUser.hasImage = hasImage;
                } else if (!preferredUser.hasImage && hasImage) {
                    preferredUser.id = uid;
                    preferredUser.networkType = networkType;
                    preferredUser.hasImage = hasImage;
                } else if (preferredUser.hasImage == hasImage) {
                    if (INQFacebookContract.NETWORK_PREFERENCE.get(networkType) > INQFacebookContract.NETWORK_PREFERENCE
                            .get(preferredUser.networkType)) {
                        preferredUser.id = uid;
                        preferredUser.networkType = networkType;
                        preferredUser.hasImage = hasImage;
                    }
                }

            }
            cursor.close();
        }
        if (preferredUser.id != 0) {
            return new Pair<Long, String>(preferredUser.id, preferredUser.networkType);
        }
        return null;
    }
}
