/*
 * Constants shared by clients and the hashtag content provider: the authority, content URIs, MIME
 * types and codes for items, tag list and trends, plus the call method names, bundle keys and the
 * SQL schema of the posts table. Posts are read as cursors through the Items URI. Tags and trends
 * instead travel in Bundles through ContentResolver.call, keyed by the EXTRA_* names.
 */
package com.tellerix.feedcommon.hashtag;

import android.net.Uri;
import android.provider.BaseColumns;

public class HashtagContract {

	/**
	 * HashtagDAO passes the same authority to applyBatch, so batched inserts and deletes reach the
	 * same provider as the URIs below.
	 */
	public static final String AUTHORITY = "com.tellerix.android.soho.hashtag.provider";
	/**
	 * Tags delimiter to store tags as one text row in database (concat tags
	 * with delimiter) and to pass into the provider
	 */
	public static final String TAGS_DELIMITER = " ";

	/**
	 * HashtagDAO sends name() as the method string to ContentResolver.call. Renaming a constant
	 * changes the string the provider receives.
	 */
	public static enum CallMethod {
		GET_TAGS,
		SET_TAGS,
		CLEANUP,
		GET_TRENDS,
		SET_TRENDS,
		GET_TRENDS_LAST_UPDATED
	}

	/**
	 * Private base URI; each nested class appends its PATH, so Items.CONTENT_URI is this base
	 * followed by "/items".
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY);

	public static final class TagsList {

		public static final String MIME_TYPE =
				// The type name for data tags
				"vnd.android.cursor.dir/vnd.com.tellerix.android.soho.hashtag.provider.list";

		public static final String EXTRA_TAGS_KEY = "tags_values";

		public static final String PATH = "list";

		public static final int CODE = 3;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				HashtagContract.CONTENT_URI, PATH);

		private TagsList() {
		}
	}

	public static final class Items {

		public static final String MIME_TYPE =
				// The type name for data items
				"vnd.android.cursor.dir/vnd.com.tellerix.android.soho.hashtag.provider.items";

		public static final String PATH = "items";

		public static final int CODE = 2;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				HashtagContract.CONTENT_URI, PATH);

		private Items() {
		}
	}

	public static final class TrendsList {

		public static final String MIME_TYPE =
				// The type name for trends
				"vnd.android.cursor.dir/vnd.com.tellerix.android.soho.hashtag.provider.trends";

		public static final String PATH = "trends";

		public static final String EXTRA_TRENDS_KEY = "trends_values";

		public static final String EXTRA_TRENDS_LAST_UPDATED_KEY = "trends_last_updated";

		public static final int CODE = 4;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				HashtagContract.CONTENT_URI, PATH);

		private TrendsList() {
		}
	}

	/**
	 * BaseColumns supplies _ID, which ID and FULL_ID reuse.
	 */
	public static final class HashtagItemsTable implements BaseColumns {

		/**
		 * Yields "hashtag_items._id". TABLE_NAME is a compile-time constant, so using it before
		 * its declaration still gives the full value.
		 */
		public static final String FULL_ID = HashtagItemsTable.TABLE_NAME + "."
				+ _ID;

		public static final String TABLE_NAME = "hashtag_items";

		public static final String ID = _ID;

		public static final String TITLE = "title";

		public static final String HASHTAGS = "hashtags";

		public static final String AUTHOR_NAME = "author_name";

		public static final String MESSAGE = "message";

		public static final String INTENT_DATA = "intent_data";

		public static final String IMAGE_WIDTH = "image_width";

		public static final String IMAGE_HEIGHT = "image_height";

		public static final String IMAGE_URL = "image_url";

		public static final String FEED = "feed";

		public static final String POST_ID = "post_id";

		public static final String CREATE_TIME = "create_time";
		
		public static final String IS_VIDEO = "is_video";
		
		public static final String FETCH_TIME = "fetch_time";

		/**
		 * These add the is_video and fetch_time columns to an older table. Running either on a
		 * table built by CREATE_STATEMENT fails in SQLite, because both columns already exist
		 * there.
		 */
		public static final String UPDATE_STATEMENT_1 = "ALTER TABLE "
				+ TABLE_NAME + " ADD COLUMN " + IS_VIDEO + " INTEGER DEFAULT 0";
		
		public static final String UPDATE_STATEMENT_2 = "ALTER TABLE "
				+ TABLE_NAME + " ADD COLUMN " + FETCH_TIME + " INTEGER;";
		
		private static final String INDEX_SUFFIX = "_index";

		/**
		 * One string holding a CREATE TABLE and three CREATE INDEX statements, separated by
		 * semicolons. UNIQUE(feed, post_id) makes a second row with the same post from the same
		 * feed conflict, and hashtags, feed and post_id must be non-null.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE "
				+ TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY," + TITLE
				+ " TEXT," + HASHTAGS + " TEXT NOT NULL," + AUTHOR_NAME
				+ " TEXT," + MESSAGE + " TEXT," + INTENT_DATA + " TEXT,"
				+ IMAGE_WIDTH + " INTEGER," + IMAGE_HEIGHT + " INTEGER,"
				+ IMAGE_URL + " TEXT," + FEED + " TEXT NOT NULL," + POST_ID
				+ " TEXT NOT NULL," + CREATE_TIME + " INTEGER,"+ IS_VIDEO+" INTEGER DEFAULT 0,"+ FETCH_TIME+" INTEGER," + "UNIQUE (" + FEED + ", "
				+ POST_ID + ")" + ");" + "CREATE INDEX " + POST_ID
				+ INDEX_SUFFIX + " ON " + TABLE_NAME + "(" + POST_ID + ");"
				+ "CREATE INDEX " + CREATE_TIME + INDEX_SUFFIX + " ON "
				+ TABLE_NAME + "(" + CREATE_TIME + ");"
				+ "CREATE INDEX " + FETCH_TIME + INDEX_SUFFIX + " ON "
				+ TABLE_NAME + "(" + FETCH_TIME + ");";

	}
}
