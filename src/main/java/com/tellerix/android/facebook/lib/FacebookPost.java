/*
 * Holds one stream post as a plain data object, filled either from a few given values or from the
 * current row of a database cursor through set(). The cursor path copies each named column into
 * its field and builds the attachment from the same cursor; everything else is unchecked getters
 * and setters. FacebookPosts creates its elements through the cursor constructor.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;
import android.util.Log;

/**
 * Database model class for the FacebookPost.
 */
public class FacebookPost {


    // TAG

    private static final String TAG = FacebookPost.class.getSimpleName();


    // DECLARATIONS

    private FacebookAttachment attachment;

    /**
     * These columns are kept as text, including is_read and target_id, while source_id and
     * actor_id are numeric.
     */
    private String filter_key;
    private String post_id;
    private String viewer_id;
    private String app_id;
    private String attribution;
    private String message;
    private String permalink;
    private String tagged_ids;
    private String tagged_names;
    private String actor_name;
    private String source_name;
    private String target_name;
    private String is_read;

    private String target_id;

    /**
     * Local row key from the "_id" column, separate from the post_id string.
     */
    private long _id;

    private long source_id;
    private long updated_time;
    private long created_time;
    private long actor_id;

    private int likes_dot_count;
    private int comments_dot_count;
    /**
     * No column feeds this count, so it stays 0 unless setAttachmentMediaCount is called.
     */
    private int attachment_media_count;

    // CONSTRUCTORS

    public FacebookPost (String post_id, long actor_id, String target_id, String message, int created_time) {

        // Only these five fields are set; attachment stays null and every other field null or 0.
        this.post_id = post_id;
        this.actor_id = actor_id;
        this.target_id = target_id;
        this.message = message;
        // The int argument widens to the long field without loss.
        this.created_time = created_time;
    }

    /**
     * Delegates to set(), so a failed read still yields an object, partly filled.
     */
    public FacebookPost (Cursor cursor) {
        set(cursor);
    }


    // GETTERS AND SETTERS

    public void set(Cursor cursor) {
        // Columns are read in this fixed order; if one read throws, fields before it already hold
        // new values and the rest keep what they had (null or 0 on a fresh object).
        try {
            _id = cursor.getLong(cursor.getColumnIndex("_id"));
            post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            viewer_id = cursor.getString(cursor.getColumnIndex("viewer_id"));
            app_id = cursor.getString(cursor.getColumnIndex("app_id"));
            source_id = cursor.getLong(cursor.getColumnIndex("source_id"));
            updated_time = cursor.getLong(cursor.getColumnIndex("updated_time"));
            created_time = cursor.getLong(cursor.getColumnIndex("created_time"));
            attribution = cursor.getString(cursor.getColumnIndex("attribution"));
            actor_id = cursor.getLong(cursor.getColumnIndex("actor_id"));
            target_id = cursor.getString(cursor.getColumnIndex("target_id"));
            message = cursor.getString(cursor.getColumnIndex("message"));
            permalink = cursor.getString(cursor.getColumnIndex("permalink"));
            // The attachment is built from the same cursor at the same row, since set() never
            // moves the cursor.
            attachment = new FacebookAttachment(cursor);
            // The counts come from columns named with "_dot_" but are exposed as getLikesCount and
            // getCommentsCount.
            likes_dot_count = cursor.getInt(cursor.getColumnIndex("likes_dot_count"));
            comments_dot_count = cursor.getInt(cursor.getColumnIndex("comments_dot_count"));
            tagged_ids = cursor.getString(cursor.getColumnIndex("tagged_ids"));
            tagged_names = cursor.getString(cursor.getColumnIndex("tagged_names"));
            actor_name = cursor.getString(cursor.getColumnIndex("actor_name"));
            source_name = cursor.getString(cursor.getColumnIndex("source_name"));
            target_name = cursor.getString(cursor.getColumnIndex("target_name"));
            filter_key = cursor.getString(cursor.getColumnIndex("filter_key"));
            is_read = cursor.getString(cursor.getColumnIndex("is_read"));
        } catch (Exception ex) {
            // The failure is only logged and not rethrown, so callers get no signal that the post
            // is incomplete.
            Log.d(TAG, "Creating a post from cursor has failed");
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Returns the local row key, not the post_id string.
     */
    public long getId() {
        return _id;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public String getPostId() {
        return post_id;
    }

    public void setPostId(String post_id) {
        this.post_id = post_id;
    }

    public String getViewerId() {
        return viewer_id;
    }

    public void setViewerId(String viewer_id) {
        this.viewer_id = viewer_id;
    }

    public String getAppId() {
        return app_id;
    }

    public void setAppId(String app_id) {
        this.app_id = app_id;
    }

    public long getSourceId() {
        return source_id;
    }

    public void setSourceId(long source_id) {
        this.source_id = source_id;
    }

    public long getUpdatedTime() {
        return updated_time;
    }

    public void setUpdatedTime(long updated_time) {
        this.updated_time = updated_time;
    }

    public long getCreatedTime() {
        return created_time;
    }

    public void setCreatedTime(long created_time) {
        this.created_time = created_time;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public long getActorId() {
        return actor_id;
    }

    public void setActorId(long actor_id) {
        this.actor_id = actor_id;
    }

    public String getTargetId() {
        return target_id;
    }

    public void setTargetId(String target_id) {
        this.target_id = target_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public int getLikesCount() {
        return likes_dot_count;
    }

    public void setLikesCount(int likes_dot_count) {
        this.likes_dot_count = likes_dot_count;
    }

    public int getCommentsCount() {
        return comments_dot_count;
    }

    public void setCommentsCount(int comments_dot_count) {
        this.comments_dot_count = comments_dot_count;
    }

    public String getTaggedIds() {
        return tagged_ids;
    }

    public void setTaggedIds(String tagged_ids) {
        this.tagged_ids = tagged_ids;
    }

    public String getTaggedNames() {
        return tagged_names;
    }

    public void setTaggedNames(String tagged_names) {
        this.tagged_names = tagged_names;
    }

    /**
     * Reads back only what setAttachmentMediaCount stored, since set() never fills it.
     */
    public int getAttachmentMediaCount() {
        return attachment_media_count;
    }

    public void setAttachmentMediaCount(int attachment_media_count) {
        this.attachment_media_count = attachment_media_count;
    }

    public String getActorName() {
        return actor_name;
    }

    public void setActorName(String actor_name) {
        this.actor_name = actor_name;
    }

    public String getSourceName() {
        return source_name;
    }

    public void setSourceName(String source_name) {
        this.source_name = source_name;
    }

    public String getTargetName() {
        return target_name;
    }

    public void setTargetName(String target_name) {
        this.target_name = target_name;
    }

    public String getFilterKey() {
        return filter_key;
    }

    public void setFilterKey(String filter_key) {
        this.filter_key = filter_key;
    }

    /**
     * Null for posts made with the five-value constructor until setAttachment is called.
     */
    public FacebookAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(FacebookAttachment attachment) {
        this.attachment = attachment;
    }

    /**
     * Returned as the raw string read from the cursor, with no conversion to a boolean.
     */
    public String getIsRead() {
        return is_read;
    }

    public void setIsRead(String is_read) {
        this.is_read = is_read;
    }
}
