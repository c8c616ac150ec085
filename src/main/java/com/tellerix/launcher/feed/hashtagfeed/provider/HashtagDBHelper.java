package com.tellerix.launcher.feed.hashtagfeed.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades hashtag.db. Raising DATABASE_VERSION makes onUpgrade run on existing
 * databases.
 */
public class HashtagDBHelper extends SQLiteOpenHelper {
	
    /**
     * helper to construct this provider and create/upgrade underlying DB if necessary
     */
    public HashtagDBHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

	/**
	 * version of the database. Used to check if it matches the current version
	 * of the app and perform update if necessary. Database version can be
	 * incremented by the developer
	 */
	public static final int DATABASE_VERSION = 3;
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE (feed, post_id) pair makes a repeated post fail to insert, which the provider
		// turns into a hashtag merge.
		db.execSQL("CREATE TABLE " + HashtagContentProvider.ITEMS_TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
				+ "title TEXT," 
				+ "hashtags TEXT NOT NULL," 
				+ "author_name TEXT," 
				+ "message TEXT,"
				+ "intent_data TEXT,"
				+ "image_width INTEGER,"
				+ "image_height INTEGER,"
				+ "image_url TEXT,"
				+ "feed TEXT NOT NULL,"
				+ "post_id TEXT NOT NULL,"
				+ "create_time INTEGER," 
				+ "is_video INTEGER DEFAULT 0,"
				+ "fetch_time INTEGER,"
				+ "UNIQUE (feed"
				+ ", post_id));"
				);
		// execSQL runs a single statement, so each index is created separately
		db.execSQL("CREATE INDEX post_id_index ON " + HashtagContentProvider.ITEMS_TABLE_NAME + "(post_id);");
		db.execSQL("CREATE INDEX create_time_index ON " + HashtagContentProvider.ITEMS_TABLE_NAME + "(create_time);");
		db.execSQL("CREATE INDEX fetch_time_index ON " + HashtagContentProvider.ITEMS_TABLE_NAME + "(fetch_time);");
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative, so a version 1 database gets both columns in order. onCreate
		// must produce the same schema as the full upgrade path.
		if (oldVersion < 2) {
			// version 2 adds the is_video column
			db.execSQL("ALTER TABLE " + HashtagContentProvider.ITEMS_TABLE_NAME + " ADD COLUMN is_video INTEGER DEFAULT 0");
		}
		if (oldVersion < 3) {
			// version 3 adds the fetch_time column
			db.execSQL("ALTER TABLE " + HashtagContentProvider.ITEMS_TABLE_NAME + " ADD COLUMN fetch_time INTEGER;");
		}
	}

}
