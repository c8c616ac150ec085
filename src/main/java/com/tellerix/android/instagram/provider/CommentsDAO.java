package com.tellerix.android.instagram.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class provides insert, select, update and delete methods for {@link InstagramContract.Comments} operations.
 */
public final class CommentsDAO {

    private static final Uri URI = InstagramContract.Comments.CONTENT_URI;
    
    private static final String BY_MEDIA_ID = "media_id = ?";

    /**
     * The table name qualifies _id, so the column is not ambiguous if this URI's query reads more
     * than one table.
     */
    private static final String BY_FULL_COMMENT_ID = "comments._id = ?";

    /**
     * Newest comments first.
     */
    private static final String BY_CREATED_TIME_DESC = "created_time DESC";

    /**
     * readCursor reads columns by position, so this order must match the order of its reads.
     */
    private static final String[] sProjection = new String[] {
            "_id",
            "media_id",
            "created_time",
            "text_", 
            "is_pending",
            "user_name",
            "profile_picture"
    };
    
    private CommentsDAO() {
    }

    public static Loader<Cursor> createCommentsLoader(Context context, long id) {
        String[] where = new String[] {Long.toString(id)};
        return new CursorLoader(context, URI, sProjection, BY_MEDIA_ID, where, BY_CREATED_TIME_DESC);
    }
    
    /**
     * Query comments from DB for given media.
     * 
     * @param resolver can't be null.
     * @param id of media to load comments for.
     * @return {@link Cursor} of loaded data.
     */
    public static Cursor queryComments(ContentResolver resolver, long id) {
        String[] where = new String[] {Long.toString(id)};
        return resolver.query(URI, sProjection, BY_MEDIA_ID, where, BY_CREATED_TIME_DESC);
    }

    /**
     * Generate new unique id for pending comment, insert it into DB, and return a generated Id.
     * 
     * @param context can't be null.
     * @param mediaId id of media to which comment has been added to.
     * @param text comment text.
     * @param userId id of user who posted comment.
     * @return id of inserted comment.
     */
    public static long insertPendingComment(Context context, long mediaId, String text, long userId) {
        ContentValues cv = new ContentValues(5);
        // Pending comments always get a negative id, never 0 or positive.
        long commentId = getNegativeRandomUniqueId();
        cv.put("_id", commentId);
        cv.put("media_id", mediaId);
        cv.put("created_time", System.currentTimeMillis() / 1000L);
        cv.put("text_", text);
        cv.put("user_id", userId);
        // The stored value is the status's state id, which Status.getById maps back.
        cv.put("is_pending", InstagramComment.Status.PENDING.getStateId());
        context.getContentResolver().insert(URI, cv);
        return commentId;
    }
    
    private static long getNegativeRandomUniqueId() {
        UUID uuid = UUID.randomUUID();
        // Clearing the sign bit gives 0 to Long.MAX_VALUE. Then -value - 1 maps 0 to -1 and
        // Long.MAX_VALUE to Long.MIN_VALUE, with no overflow.
        long value = uuid.getLeastSignificantBits() & 0x7fffffffffffffffL;
        return -value - 1L;
    }

    /**
     * Sets status of temporary comment.
     *  
     * @param context can't be null.
     * @param contentUri where status to be set.
     * @param status new status of the temporary comment.
     */
    public static void setPendingCommentStatus(Context context, Uri contentUri, InstagramComment.Status status) {
    	ContentValues cv = new ContentValues(1);
    	cv.put("is_pending", status.getStateId());
		// With no selection, every row the URI addresses is updated, so contentUri must point at
		// the one comment.
		context.getContentResolver().update(contentUri, cv, null, null);
    }

    public static void updateCommentStatusById(Context context, long commentId, InstagramComment.Status status) {
        ContentValues cv = new ContentValues(1);
        cv.put("is_pending", status.getStateId());
        String[] args = new String[] {Long.toString(commentId)};
        context.getContentResolver().update(URI, cv, BY_FULL_COMMENT_ID, args);
    }
    
    /**
     * Read {@link InstagramComment} by specified id.
     * 
     * @param context can't be null.
     * @param commentId id of comment.
     * @param output if not null then It is an object where comment data is filled. It can be null.
     * @return not null if comment was found.
     */
    public static InstagramComment selectSingleCommentById(Context context, long commentId, InstagramComment output) {
        // Stays null when no row matches; output is then left untouched.
        InstagramComment comment = null;
        String[] where = new String[] {Long.toString(commentId)};
        Cursor cursor = context.getContentResolver().query(URI, sProjection, BY_FULL_COMMENT_ID, where, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    comment = readCursor(cursor, output);
                }
            } finally {
                cursor.close();
            }
        }
        return comment;
    }
    
    /**
     * Confirm pending (temporary) comment from server.
     * 
     * @param context can't be null.
     * @param userId id of user who posted comment.
     * @param mediaId id of media to which comment is added to.
     * @param commentId id of temporary comment.
     * @param comment data of comment. 
     * @throws RemoteException when save confirmation failed.
     * @throws OperationApplicationException when save confirmation failed.
     */
    public static void confirmPendingComment(Context context,
            long userId, 
            long mediaId,
            long commentId,
            ContentValues comment)
            throws RemoteException, OperationApplicationException {
        // These puts change the caller's ContentValues.
        comment.put("media_id", mediaId);
        comment.put("is_pending", InstagramComment.Status.FROM_SERVER.getStateId());
        comment.put("user_id", userId);
        
        // Order: insert the server copy, delete the pending row by its temporary id, then update
        // the media's comment count.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(InstagramContract.Comments.CONTENT_URI)
                .withValues(comment)
                .build());
        String[] where = new String[] {Long.toString(commentId)};
        ops.add(ContentProviderOperation.newDelete(InstagramContract.Comments.CONTENT_URI)
                .withSelection(BY_FULL_COMMENT_ID, where)
                .build());
        // The provider adds one to comment_count and ignores the values, but the builder refuses an
        // update that has none, so the step is passed. The media table keys the row by _id.
        ops.add(ContentProviderOperation.newUpdate(InstagramContract.MediaIncreaseCommentCount.CONTENT_URI)
                .withValue("comment_count", 1)
                .withSelection("_id = ?", new String[] {Long.toString(mediaId)})
                .build());
        // The authority has to match the one serving these content URIs.
        context.getContentResolver().applyBatch("com.tellerix.android.instagram.provider", ops);
    }

    /**
     * Read cursor data and fill data in {@link InstagramComment} object.
     *
     * @param cursor can't be null.
     * @param output if set then used to fill data and set to result. If null then new object will be created. Can be null.
     * @return {@link InstagramComment}.
     */
    public static InstagramComment readCursor(Cursor cursor, InstagramComment output) {
        // Fills output when given, so callers can reuse one object across rows.
        InstagramComment comment = output;
        if (comment == null) {
            comment = new InstagramComment();
        }
        // Reads by position, so the cursor must have been queried with sProjection.
        int i = 0;
        comment.id = cursor.getLong(i++);
        comment.mediaId = cursor.getLong(i++);
        comment.createdTime = cursor.getLong(i++);
        comment.text = cursor.getString(i++);
        // getById returns null for a state id with no matching Status.
        comment.status = InstagramComment.Status.getById(cursor.getInt(i++));
        comment.creatorName = cursor.getString(i++);
        comment.creatorAvatarUrl = cursor.getString(i++);
        return comment;
    }

}
