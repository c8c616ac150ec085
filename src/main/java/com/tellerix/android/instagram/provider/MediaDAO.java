package com.tellerix.android.instagram.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Performs db queries related to media table
 * 
 */
public final class MediaDAO {

    private MediaDAO() {
    }

    /**
     * The table name is part of the column so the name stays unambiguous if the query joins tables
     * that each have an _id.
     */
    private static final String BY_FULL_ID = "media._id = ?";
    private static final String BY_SERVER_ID = "server_id IN (%s)";
    private static final String BY_IS_FEED_MEDIA = "is_feed_media = ?";
    private static final String BY_CREATED_TIME_DESC = "created_time DESC";

    /**
     * The value is bound as the text "1". INTEGER affinity on is_feed_media converts it, so it
     * matches the stored 1.
     */
    private static final String[] FEED_FILTER = new String[] {
        "1"
    };

    /**
     * readCursor reads these by position, so adding, removing or reordering entries here must be
     * mirrored there.
     */
    private static final String[] sProjection = new String[] {
            "_id",
            "server_id",
            "tags",
            "type",
            "location",
            "comment_count",
            "like_count",
            "self_liked",
            "like_in_progress",
            "created_time",
            "link",
            "image_standard",
            "caption_text",
            "users_in_photo",
            "user_name",
            "profile_picture",
            "borderless_image_width",
            "borderless_image_height",
            "is_feed_media"
    };

    /**
     * Returns all media
     * 
     * @param resolver contentResolver
     * @return cursor
     */
    public static Cursor queryMedia(ContentResolver resolver) {
        return resolver.query(
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                null,
                null,
                BY_CREATED_TIME_DESC);
    }

    /**
     * Returns media, given by array of serverIds
     * 
     * @param resolver contentResolver
     * @param serverIds array of serverIds
     * @return cursor
     */
    public static Cursor queryMediaByServedIds(ContentResolver resolver, Iterable<String> serverIds) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        boolean firstTime = true;
        for (String serverId : serverIds) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(',');
            }
            // server ids are bound as arguments instead of being quoted into the SQL
            sb.append('?');
            // A null id becomes the text "null" here and is bound as that string.
            selectionArgs.add(String.valueOf(serverId));
        }
        // For three ids the clause is "server_id IN (?,?,?)". For no ids it becomes "server_id IN
        // ()".
        String inQuery = String.format(BY_SERVER_ID, sb.toString());
        return resolver.query(
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                inQuery,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null);
    }

    /**
     * Returns cursor for feed fragment
     * 
     * @param resolver contentResolver
     * @return cursor
     */
    public static Cursor queryFeed(ContentResolver resolver) {
        return resolver.query(
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                BY_IS_FEED_MEDIA,
                FEED_FILTER,
                BY_CREATED_TIME_DESC);
    }
    
    /**
     * Returns images that have undefined sizes
     * 
     * @param resolver contentResolver
     * @return cursor
     */
    public static Cursor selectImagesWithoutSizes(ContentResolver resolver) {
        return resolver.query(
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                "borderless_image_width is null or borderless_image_height is null",
                null,
                null);
    }

    /**
     * Returns feed loader
     * 
     * @param ctx Context
     * @return cursorLoader
     */
    public static Loader<Cursor> createFeedLoader(Context ctx) {
        return new CursorLoader(ctx,
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                BY_IS_FEED_MEDIA,
                FEED_FILTER,
                BY_CREATED_TIME_DESC);
    }

    /**
     * Returns media by id
     * 
     * @param resolver ContentResolver
     * @param id of wanted media
     * @return cursor
     */
    public static Cursor selectMediaById(ContentResolver resolver, long id) {
        String[] selectionArgs = new String[] {
                Long.toString(id)
        };
        return resolver.query(
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                BY_FULL_ID,
                selectionArgs,
                null);
    }
    
    /**
     * Returns the server id of the media stored under the local row id, or null when no such row
     * exists. The API addresses media by server id only.
     */
    public static String selectServerIdById(Context ctx, long id) {
        Cursor c = selectMediaById(ctx.getContentResolver(), id);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? readCursor(c, null).serverId : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns item loader by id
     * 
     * @param ctx Context
     * @param feedId feed id
     * @return loader
     */
    public static Loader<Cursor> createFeedItemLoader(Context ctx, long feedId) {
        String[] selectionArgs = new String[] {
                    Long.toString(feedId)
            };
            return new CursorLoader(ctx,
                    InstagramContract.Media.CONTENT_URI,
                    sProjection,
                    BY_FULL_ID,
                    selectionArgs,
                    null
                    );
    }

    /**
     * Searches media by Instagram server serverId
     * 
     * @param resolver contentResolver
     * @param serverId server serverId of wanted media
     * @return media object or null if no such media was found
     */
    public static InstagramMedia selectMediaByServerId(ContentResolver resolver, String serverId) {
        String selection = "server_id = ?";
        String[] selectionArgs = new String[] { serverId };

        Cursor c = resolver.query(
                InstagramContract.Media.CONTENT_URI,
                sProjection,
                selection,
                selectionArgs,
                null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first row is read. The UNIQUE constraint on server_id leaves at most one
            // match.
            if (c.moveToFirst()) {
                return readCursor(c, null);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Returns latest server serverId of posted photo/video
     * 
     * @param ctx Context
     * @return serialId, null if no photo/video in the DB
     */
    public static String selectLatestPostServerId(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();

        // server_id is TEXT, so this ordering compares strings character by character, not
        // numerically. LIMIT rides in the sort-order string and takes effect only if the provider
        // puts that string into ORDER BY as it is.
        Cursor c = resolver.query(
                InstagramContract.Media.CONTENT_URI,
                new String[] { "server_id" },
                null,
                null,
                "server_id DESC " + "LIMIT 1");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * Adds like/dislike to photo/video
     * 
     * @param ctx Context
     * @param mediaId media id
     * @param userId user id
     * @param selfLiked value of self_laiked
     * @param likeInProgress value of like_in_progress
     * @throws RemoteException RemoteException
     * @throws OperationApplicationException OperationApplicationException
     */
    public static void updateSelfLike(Context ctx,
            long mediaId,
            long userId,
            boolean selfLiked,
            boolean likeInProgress) throws RemoteException, OperationApplicationException {
        ContentResolver resolver = ctx.getContentResolver();
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Both flags are written on every call, so a caller must pass likeInProgress explicitly to
        // clear it.
        ContentProviderOperation op = ContentProviderOperation.newUpdate(InstagramContract.MediaSelfLike.CONTENT_URI)
                .withValue("self_liked", selfLiked)
                .withValue("like_in_progress", likeInProgress)
                .withSelection("_id= ?", new String[] {
                    Long.toString(mediaId)
                })
                .build();
        ops.add(op);
        // A like inserts a likes row, and the UNIQUE constraint keeps it single. An unlike deletes
        // that user's row for the media.
        if (selfLiked) {
            op = ContentProviderOperation.newInsert(InstagramContract.Likes.CONTENT_URI)
                    .withValue("media_id", mediaId)
                    .withValue("user_id", userId)
                    .build();
        } else {
            op = ContentProviderOperation.newDelete(InstagramContract.Likes.CONTENT_URI)
                    .withSelection(
                            "media_id = ? AND user_id = ?",
                            new String[] {
                                    Long.toString(mediaId),
                                    Long.toString(userId)
                            })
                    .build();
        }
        ops.add(op);
        // The two operations run in list order: first the media row update, then the likes change.
        resolver.applyBatch("com.tellerix.android.instagram.provider", ops);
    }

    /**
     * Returns oldest server serverId of posted photo/video
     * 
     * @param ctx Context
     * @return oldest serialId, null if no photo/video in the DB
     */
    public static String selectOldestPostServerId(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();

        // Same string ordering and LIMIT-in-sort-order rule as selectLatestPostServerId, ascending
        // here.
        Cursor c = resolver.query(
                InstagramContract.Media.CONTENT_URI,
                new String[] { "server_id" },
                null,
                null,
                "server_id ASC " + "LIMIT 1");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * Clear media and users data from DB
     * 
     * @param ctx Context
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public static void clearDB(Context ctx) throws RemoteException,
            OperationApplicationException {
        ContentResolver resolver = ctx.getContentResolver();
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Media goes before users because media rows reference users. Comments and likes rows are
        // removed with it only if SQLite foreign key enforcement is on for the connection, since
        // their ON DELETE CASCADE depends on it.
        ops.add(ContentProviderOperation.newDelete(
                InstagramContract.Media.CONTENT_URI)
                .build());
        ops.add(ContentProviderOperation.newDelete(
                InstagramContract.Users.CONTENT_URI)
                .build());
        resolver.applyBatch("com.tellerix.android.instagram.provider", ops);
    }

    /**
     * Removes all media marked as feed element with lastUpdate value less than given value
     * 
     * @param ctx Context
     * @param lastUpdate current update counter
     * @return number of removed rows
     */
    public static int cleanupFeed(Context ctx, long lastUpdate) {
        ContentResolver resolver = ctx.getContentResolver();
        // Only feed rows with a last_update below the given counter are deleted. Rows whose
        // last_update is NULL never match the comparison and stay.
        return resolver.delete(InstagramContract.Media.CONTENT_URI,
                "last_update < ? AND is_feed_media = 1",
                new String[] { Long.toString(lastUpdate) });
    }

    /**
     * Creates operation for updating image bounds.
     * 
     * @param mediaId media id
     * @param width image width
     * @param height image height
     * @return ContentProviderOperation
     */
    public static ContentProviderOperation mkUpdateImageBounds(long mediaId, int width, int height) {
        // This only builds the operation; the caller must apply it, for example in a batch for
        // rows found by selectImagesWithoutSizes.
        return ContentProviderOperation.newUpdate(InstagramContract.Media.CONTENT_URI)
                                .withValue("borderless_image_width", width)
                                .withValue("borderless_image_height", height)
                                .withSelection("_id= ?", new String[] {Long.toString(mediaId)})
                                .build();
    }

    /**
     * Read Media object from cursor.
     * 
     * @param c cursor
     * @param out output
     * @return same object as output, but not null. If passed null out, creates new object
     */
    public static InstagramMedia readCursor(Cursor c, InstagramMedia out) {
        if (out == null) {
            out = new InstagramMedia();
        }
        // Values are read by position in sProjection order. is_feed_media, the last projected
        // column, is not read into the object.
        int idx = 0;
        out.id = c.getLong(idx++);
        out.serverId = c.getString(idx++);
        out.tags = c.getString(idx++);
        out.type = c.getString(idx++);
        out.location = c.getString(idx++);
        out.commentCount = c.getInt(idx++);
        out.likeCount = c.getInt(idx++);
        // Any stored value above zero counts as true. 0 and NULL both give false.
        out.selfLiked = c.getInt(idx++) > 0;
        out.likeInProgress = c.getInt(idx++) > 0;
        out.createdTime = c.getLong(idx++);
        out.link = c.getString(idx++);
        out.imageStandard = c.getString(idx++);
        out.captionText = c.getString(idx++);
        out.taggedUsers = c.getString(idx++);
        out.creatorName = c.getString(idx++);
        out.creatorAvatarUrl = c.getString(idx++);
        out.borderlessImageWidth = c.getInt(idx++);
        out.borderlessImageHeight = c.getInt(idx++);
        return out;
    }
}
