/*
 * Read-only content provider that exposes posts from DataService as a seven-column MatrixCursor.
 * Each query opens its own DataServiceConnection, reads the posts, converts the supported post
 * kinds into rows and unbinds in finally, whether or not the query succeeded. The URI, projection,
 * selection and sort arguments are ignored, so every query returns the whole feed. Any exception
 * while binding or converting is logged and yields a null cursor. Insert, delete and update all
 * throw, and getType returns one fixed string.
 */
package com.tellerix.android.newsfeed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.facebook.model.posts.PhotoPost;
import com.tellerix.facebook.model.posts.VideoPost;

import java.util.List;

public class MediaFeedContentProvider extends ContentProvider {

    private static final String TAG = "MediaFeedContentProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        // A new connection is made per query; the finally block unbinds it even when bind() itself
        // throws.
        DataService.DataServiceConnection conn = new DataService.DataServiceConnection(context);
        try {
            return wrapInCursor(conn.bind().getPosts());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to bind to DataService", ex);
            // Callers must handle a null cursor, which stands for any failure, including a failed
            // conversion in wrapInCursor.
            return null;
        } finally {
            conn.unbind();
        }
    }

    private Cursor wrapInCursor(List<BasicFacebookPost> posts) {
        // Every addRow array below must keep this column order: author, image URL, width, height,
        // time, kind, details URI.
        MatrixCursor result = new MatrixCursor(new String[]{"author", "image_url", "width", "height",
                "created_time", "type", "intent_data"});
        // Posts matching none of the four kinds add no row, and because the instanceof checks run
        // in order, the first matching kind decides the row.
        for (BasicFacebookPost basePost : posts) {
            if (basePost instanceof AlbumPost) {
                AlbumPost post = (AlbumPost) basePost;
                // An album is shown by its first photo's URL and size; albums with a null or empty
                // photo list add no row.
                if (post.listAlbumPhotos() == null || post.listAlbumPhotos().length == 0) {
                    continue;
                }
                result.addRow(new Object[]{post.getUser().getFullName(), post.listAlbumPhotos()[0].url,
                        post.listAlbumPhotos()[0].width, post.listAlbumPhotos()[0].height,
                        post.getTimestamp(), "album", "details://com.tellerix.android.facebook/" + post.getPostId()});
            }
            else if (basePost instanceof PhotoPost) {
                PhotoPost post = (PhotoPost) basePost;
                // The URL comes from getImageUrl but the size from getPhoto, so a photo post
                // without a photo object is skipped.
                if (post.getPhoto() == null) {
                    continue;
                }
                result.addRow(new Object[]{post.getUser().getFullName(), post.getImageUrl(),
                        post.getPhoto().width, post.getPhoto().height, post.getTimestamp(), "photo",
                        "details://com.tellerix.android.facebook/" + post.getPostId()});
            }
            else if (basePost instanceof VideoPost) {
                VideoPost post = (VideoPost) basePost;
                // Video posts are never filtered out; their size is that of the snapshot image.
                result.addRow(new Object[]{post.getUser().getFullName(), post.getImageUrl(),
                        post.getSnapshotWidth(), post.getSnapshotHeight(), post.getTimestamp(), "video",
                        "details://com.tellerix.android.facebook/" + post.getPostId()});
            }
            else if (basePost instanceof LinkPost) {
                LinkPost post = (LinkPost) basePost;
                // ignore posts without images
                String imageUrl = post.getImageUrl();
                // A zero width or height is treated the same as a missing URL, so rows always
                // carry a non-zero size.
                if (imageUrl == null || post.getImageWidth() == 0 || post.getImageHeight() == 0) {
                    continue;
                }
                result.addRow(new Object[]{post.getUser().getFullName(), post.getImageUrl(),
                        post.getImageWidth(), post.getImageHeight(), post.getTimestamp(), "link",
                        "details://com.tellerix.android.facebook/" + post.getPostId()});
            }
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, matching query ignoring its URI.
        return "media_feed/facebook";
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
