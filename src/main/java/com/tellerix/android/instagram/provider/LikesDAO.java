package com.tellerix.android.instagram.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

/**
 * Performs db queries related to likes table
 * 
 */
public final class LikesDAO {

    private LikesDAO() {
    }

    /**
     * With AUTOINCREMENT on likes._id, the most recently inserted like comes first.
     */
    private static final String BY_FULL_ID_DESC = "likes._id DESC";

    private static final String BY_MEDIA_ID = "media_id = ?";

    private static final String[] sProjection = new String[] {
            "_id",
            "user_name",
            "profile_picture",
            "full_name"
    };

    /**
     * Creates loader for likes of given media
     * 
     * @param ctx Context
     * @param mediaId media id
     * @return Likes loader
     */
    public static Loader<Cursor> createLikesLoader(Context ctx, long mediaId) {
        String[] selectionArgs = new String[] {
                    Long.toString(mediaId)
            };
            return new CursorLoader(ctx,
                    InstagramContract.Likes.CONTENT_URI,
                    sProjection,
                    BY_MEDIA_ID,
                    selectionArgs,
                    BY_FULL_ID_DESC);
    }

    /**
     * Queries all likes for given mediaId
     * 
     * @param resolver contentResolver
     * @param mediaId id of required media
     * @return cursor;
     */
    public static Cursor queryLikes(ContentResolver resolver, long mediaId) {
        String[] selectionArgs = new String[] {
                Long.toString(mediaId)
        };
        return resolver.query(
                InstagramContract.Likes.CONTENT_URI,
                sProjection,
                BY_MEDIA_ID,
                selectionArgs,
                BY_FULL_ID_DESC);
    }

    /**
     * Reads given cursor to InstagramUser object
     * 
     * @param c cursor
     * @param out output
     * @return InstagramUser
     */
    public static InstagramUser readCursor(Cursor c, InstagramUser out) {
        // Passing an existing object lets a caller reuse it across rows; passing null allocates a
        // new one.
        if (out == null) {
            out = new InstagramUser();
        }
        // Columns are read by position, so they must follow sProjection: _id, user_name,
        // profile_picture, full_name.
        int idx = 0;
        out.id = c.getLong(idx++);
        out.userName = c.getString(idx++);
        out.profilePicture = c.getString(idx++);
        out.fullName = c.getString(idx++);

        return out;
    }
}
