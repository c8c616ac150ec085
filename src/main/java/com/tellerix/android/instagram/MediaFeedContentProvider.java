/*
 * Exposes the stored Instagram media feed as a read-only cursor with fixed columns. query reads
 * all rows through MediaDAO, copies each row into a MatrixCursor, and closes the source cursor.
 * Writes are rejected with UnsupportedOperationException.
 */
package com.tellerix.android.instagram;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;

public class MediaFeedContentProvider extends ContentProvider {
    private static final String TAG = "MediaFeedContentProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor feedCursor = null;
        try {
            feedCursor = MediaDAO.queryFeed(getContext().getContentResolver());
            // The MatrixCursor holds copies of the row values, so closing feedCursor in finally
            // leaves the returned cursor usable.
            return wrapInCursor(feedCursor);

        } catch (Exception e) {
            Log.w(TAG, "Failed to query feed", e);
        } finally {
            if (feedCursor != null) {
                feedCursor.close();
            }
        }

        // Any failure while reading is logged and produces a null cursor instead of an exception.
        return null;
    }

    private Cursor wrapInCursor(Cursor feedCursor) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "author", "image_url", "width", "height", "created_time", "type", "intent_data"
        });

        if (feedCursor.moveToFirst()) {
            // One media object is reused for every row; addRow copies its field values out before
            // the next row overwrites them.
            InstagramMedia media = new InstagramMedia();
            do {
                MediaDAO.readCursor(feedCursor, media);
                if (media.borderlessImageWidth > 0 && media.borderlessImageHeight > 0
                        && InstagramSettings.ENABLE_BORDER_CROPPING) {
                    // Borderless variants are not served; the standard image is always used.
                }
                // Every row reports the fixed standard size from InstagramSettings, not per-item
                // dimensions.
                int width = InstagramSettings.INSTAGRAM_IMAGE_WIDTH;
                int height = InstagramSettings.INSTAGRAM_IMAGE_HEIGHT;
                String imageLink = media.imageStandard;
                cursor.addRow(new Object[] {
                        media.creatorName,
                        imageLink,
                        width,
                        height,
                        media.createdTime * 1000L,
                        media.getMediaType() == InstagramMedia.Type.IMAGE ? "photo" : "video",
                        "details://com.tellerix.android.instagram/" + media.id
                });
            } while (feedCursor.moveToNext());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "media_feed/instagram";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
