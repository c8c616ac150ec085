/*
 * Builds and migrates the SQLite schema for users, media, comments and likes. A fresh install runs
 * onCreate, which creates all four tables at the current version, while an existing database runs
 * onUpgrade, which adds the later columns step by step. Both methods must describe the same final
 * schema for DATABASE_VERSION.
 */
package com.tellerix.android.instagram.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates database for Instagram provider
 * 
 */
public class InstagramDBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the stored version to choose between onCreate and
     * onUpgrade, so raising it needs a matching onUpgrade step and the same column in onCreate.
     */
    public static final int DATABASE_VERSION = 8;

    /**
     * Creates InstagramDBHelper
     * 
     * @param context context
     * @param dbName database name
     */
    public InstagramDBHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY,"
                + "user_name TEXT,"
                + "profile_picture TEXT,"
                + "full_name TEXT);");

        // UNIQUE (server_id) ON CONFLICT REPLACE means inserting a media row with an existing
        // server_id removes the old row and inserts a new one, which gets a fresh AUTOINCREMENT
        // _id.
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id TEXT,"
                + "tags TEXT,"
                + "type TEXT,"
                + "location TEXT,"
                + "comment_count INTEGER,"
                + "like_count INTEGER,"
                + "created_time INTEGER,"
                + "self_liked INTEGER,"
                + "link TEXT,"
                + "image_standard TEXT,"
                + "caption_text TEXT,"
                + "user_id INTEGER,"
                + "like_in_progress INTEGER DEFAULT 0,"
                + "last_update INTEGER,"
                + "users_in_photo TEXT,"
                + "borderless_image_height INTEGER,"
                + "borderless_image_width INTEGER,"
                + "is_feed_media INTEGER DEFAULT 0,"
                + "FOREIGN KEY (user_id) REFERENCES users"
                + "(_id),"
                + "UNIQUE (server_id) ON CONFLICT REPLACE);");

        // ON DELETE CASCADE removes a media row's comments with it, but only when SQLite foreign
        // key enforcement is switched on for the connection.
        db.execSQL("CREATE TABLE comments (_id INTEGER PRIMARY KEY,"
                + "media_id INTEGER,"
                + "created_time INTEGER,"
                + "text_ TEXT,"
                + "user_id INTEGER,"
                + "is_pending INTEGER DEFAULT 0,"
                + "FOREIGN KEY (media_id) REFERENCES media"
                + "(_id) ON DELETE CASCADE,"
                + "FOREIGN KEY (user_id) REFERENCES users"
                + "(_id));");

        // The (media_id, user_id) uniqueness with REPLACE keeps at most one like per user per
        // media, so a repeated like overwrites the row instead of duplicating it.
        db.execSQL("CREATE TABLE likes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "media_id INTEGER,"
                + "user_id INTEGER,"
                + "FOREIGN KEY (media_id) REFERENCES media"
                + "(_id) ON DELETE CASCADE,"
                + "FOREIGN KEY (user_id) REFERENCES users"
                + "(_id),"
                + "UNIQUE (media_id, user_id) ON CONFLICT REPLACE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The guards are independent ifs with no else, so upgrading from version 3 runs steps 4,
        // 5, 6, 7 and 8 in that order.
        if (oldVersion < 2) {
            // There is no default here, so rows that already exist get NULL in self_liked.
            db.execSQL("ALTER TABLE media ADD COLUMN self_liked INTEGER");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE comments ADD COLUMN is_pending INTEGER DEFAULT 0;");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE media ADD COLUMN like_in_progress INTEGER DEFAULT 0");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE media ADD COLUMN last_update INTEGER");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE media ADD COLUMN users_in_photo TEXT");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE media ADD COLUMN borderless_image_width INTEGER");
            db.execSQL("ALTER TABLE media ADD COLUMN borderless_image_height INTEGER");
        }
        if (oldVersion < 8) {
            // The default of 0 keeps existing rows out of the feed after the upgrade.
            db.execSQL("ALTER TABLE media ADD COLUMN is_feed_media INTEGER DEFAULT 0");
        }
    }
}
