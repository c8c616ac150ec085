/*
 * Defines the provider's authority and URIs, the path, match code and MIME type of each route, the
 * table and column names with their CREATE and ALTER statements, and a way to tag ContentValues
 * with a content type. Callers build values with newTypedContentValues. The provider reads the tag
 * with getContentValuesType to sort a mixed array into users, media, likes and comments, and
 * removes it with getUntypedContentValues before writing, so the tag key never reaches a table.
 * Each table name reuses its URI path string.
 */
package com.tellerix.android.instagram.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class InstagramContract
{
	public static final String AUTHORITY          = "com.tellerix.android.instagram.provider";
	public static final String HASHTAG_AUTHORITY  = "com.tellerix.android.soho.hashtag.instagram";
	
	/**
	 * Root URI: bulkInsert treats an exact match as a mixed typed array, and applyBatch notifies
	 * it after each non-empty batch.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Has a separate authority; the provider notifies it alongside the request URI after its
	 * writes.
	 */
	public static final Uri MEDIA_FEED_CONTENT_URI = Uri.parse("content://com.tellerix.android.soho.media_feed.instagram");
	public static final Uri HASHTAG_CONTENT_URI = Uri.parse("content://" + HASHTAG_AUTHORITY);
	
	public static final String TAGS_DELIMITER     = ",";

	public static final class Likes
	{
		public static final String PATH = "likes";

		/**
		 * Codes 2 to 8 are distinct from each other and from UriMatcher.NO_MATCH (-1), which the
		 * provider's switch statements rely on.
		 */
		public static final int CODE = 2;

		/**
		 * Example: CURSOR_DIR_BASE_TYPE is vnd.android.cursor.dir, giving
		 * vnd.android.cursor.dir/vnd.com.tellerix.android.instagram.provider.likes.
		 */
		public static final String MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
				+ AUTHORITY + "." + PATH;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI,
				PATH);

		private Likes()
		{
		}
	}

	public static final class Comments
	{
		public static final String PATH = "comments";

		public static final int CODE = 3;

		public static final String MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
				+ AUTHORITY + "." + PATH;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI, PATH);

		private Comments()
		{
		}
	}

	public static final class Media
	{
		public static final String PATH = "media";

		public static final int CODE = 4;

		public static final String MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
				+ AUTHORITY + "." + PATH;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI, PATH);

		private Media()
		{
		}
	}

	public static final class Users
	{
		public static final String PATH = "users";

		public static final int CODE = 5;

		public static final String MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
				+ AUTHORITY + "." + PATH;

		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI, PATH);

		private Users()
		{

		}
	}
	
	public static final class MediaSelfLike
	{
		/**
		 * The path sits under media, but UriMatcher compares whole paths, so it gets its own code
		 * without clashing with the media path; it has no MIME type, and getType returns null for
		 * it.
		 */
		public static final String PATH = "media/self_like";
		
		public static final int CODE = 6;
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI, PATH);
		private MediaSelfLike()
		{
			
		}
	}
	
	
	public static final class MediaIncreaseCommentCount
	{		
		public static final String PATH = "media/increase_comment_count";
		
		public static final int CODE = 7;
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI, PATH);
		private MediaIncreaseCommentCount()
		{

		}
	}
	public static final class MediaDecreaseCommentCount
	{		
		public static final String PATH = "media/decrease_comment_count";

		public static final int CODE = 8;
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(InstagramContract.CONTENT_URI, PATH);
		private MediaDecreaseCommentCount()
		{
			
		}
	}

	/**
	 * The tag is stored under this key inside the values themselves, so it must not equal a real
	 * column name, which would be stripped along with it.
	 */
	private final static String KEY_TYPE = "CONTENT_VALUES_TYPE";
	
	/**
	 * The provider's users pass takes 40, 11, 21 and 31; its media pass takes 10 as a new parent
	 * media, and 21 and 30 as that media's likes and comments.
	 */
	public static final int CONTENT_TYPE_USER = 40;
	public static final int CONTENT_TYPE_MEDIA = 10;
	
	public static final int CONTENT_TYPE_MEDIA_AUTHOR = 11;
	
	public static final int CONTENT_TYPE_LIKE_AUTHOR = 21;
	
	public static final int CONTENT_TYPE_COMMENT = 30;
	public static final int CONTENT_TYPE_COMMENT_AUTHOR = 31;
	
	/**
	 * Returned for values with no tag; both provider passes skip them.
	 */
	public static final int CONTENT_TYPE_UNTYPED = -1;
	
	public final static ContentValues newTypedContentValues(int type)
	{
		ContentValues result = new ContentValues();
		
		result.put(KEY_TYPE, type);
		
		return result;
	}
	
	public final static int getContentValuesType(ContentValues contentValues)
	{
		return contentValues.containsKey(KEY_TYPE)?contentValues.getAsInteger(KEY_TYPE):CONTENT_TYPE_UNTYPED;
	}
	
	/**
	 * When the buffer is null a new copy is returned, so callers must use the return value;
	 * otherwise the buffer is cleared and refilled, letting one object be reused across a loop. In
	 * both cases the typed input keeps its tag.
	 */
	public final static ContentValues getUntypedContentValues(ContentValues typedContentValues, ContentValues untypedContentValues)
	{
		if(untypedContentValues==null)
		{
			untypedContentValues = new ContentValues(typedContentValues);
		}
		else
		{
			untypedContentValues.clear();
			untypedContentValues.putAll(typedContentValues);
		}
		
		untypedContentValues.remove(KEY_TYPE);
		
		return untypedContentValues;
	}
	
	/**
	 * Note: BaseColumns has a field named _ID whose value
	 * is "_id".
	 *
	 */
	public static final class MediaTable implements BaseColumns
	{
		public static final String TABLE_NAME = Media.PATH;

		public static final String ID = _ID;
		/**
		 * Table-qualified id such as media._id, used in joins and projection maps where users._id
		 * is also present.
		 */
		public static final String FULL_ID = TABLE_NAME + "." + ID;
		public static final String TAGS = "tags";
		public static final String TYPE = "type";
		public static final String USER_ID = "user_id";
		public static final String LOCATION = "location";
		public static final String COMMENT_COUNT = "comment_count";
		public static final String LIKE_COUNT = "like_count";
		public static final String CREATED_TIME = "created_time";
		public static final String LINK = "link";
		public static final String IMAGE_STANDARD = "image_standard";
		public static final String CAPTION_TEXT = "caption_text";
		public static final String SERVER_ID = "server_id";
		
		public static final String SELF_LIKED = "self_liked";
		public static final String LIKE_IN_PROGRESS = "like_in_progress";
		
		public static final String LAST_UPDATE = "last_update";
		
		public static final String USERS_IN_PHOTO = "users_in_photo";
		
		public static final String BORDERLESS_IMAGE_WIDTH = "borderless_image_width";
		public static final String BORDERLESS_IMAGE_HEIGHT = "borderless_image_height";
		
		public static final String IS_FEED_MEDIA = "is_feed_media";
		
		//Canges for likes.
		public final static String UPDATE_STATEMENT_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SELF_LIKED + " INTEGER";
		/**
		 * Each ALTER adds one column that CREATE_STATEMENT already defines with the same type and
		 * default, so an upgraded table ends up with the same columns as a new one, in a different
		 * order.
		 */
		public final static String UPDATE_STATEMENT_2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LIKE_IN_PROGRESS + " INTEGER DEFAULT 0";
		public final static String UPDATE_STATEMENT_3 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LAST_UPDATE + " INTEGER";
		
		public final static String UPDATE_STATEMENT_4 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USERS_IN_PHOTO + " TEXT";
		public final static String UPDATE_STATEMENT_5 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + BORDERLESS_IMAGE_WIDTH + " INTEGER";
		public final static String UPDATE_STATEMENT_6 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + BORDERLESS_IMAGE_HEIGHT + " INTEGER";
		
		public final static String UPDATE_STATEMENT_7 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IS_FEED_MEDIA + " INTEGER DEFAULT 0";

		/**
		 * UNIQUE(server_id) ON CONFLICT REPLACE means a plain insert of a known server id deletes
		 * the old row and creates one with a new _id; insertMediasAndDependentInfo updates found
		 * rows instead, which keeps the _id that likes and comments point to.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + Media.PATH + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + SERVER_ID
				+ " TEXT," + TAGS + " TEXT," + TYPE + " TEXT," + LOCATION + " TEXT," + COMMENT_COUNT + " INTEGER,"
				+ LIKE_COUNT + " INTEGER," + CREATED_TIME + " INTEGER," + SELF_LIKED + " INTEGER," + LINK + " TEXT," + IMAGE_STANDARD + " TEXT,"
				+ CAPTION_TEXT + " TEXT," + USER_ID + " INTEGER," + LIKE_IN_PROGRESS + " INTEGER DEFAULT 0," + LAST_UPDATE + " INTEGER," + USERS_IN_PHOTO + " TEXT,"
				+ BORDERLESS_IMAGE_HEIGHT + " INTEGER," + BORDERLESS_IMAGE_WIDTH + " INTEGER," + IS_FEED_MEDIA + " INTEGER DEFAULT 0,"
				+ "FOREIGN KEY (" + USER_ID + ") REFERENCES " + UsersTable.TABLE_NAME + "(" + UsersTable._ID + "),"
				+ "UNIQUE (" + SERVER_ID + ") ON CONFLICT REPLACE" + ");";
	}

	public static final class UsersTable implements BaseColumns
	{
		public static final String TABLE_NAME = Users.PATH;

		public static final String ID = _ID;
		public static final String FULL_ID = TABLE_NAME + "." + ID;
		public static final String USER_NAME = "user_name";
		public static final String PROFILE_PICTURE = "profile_picture";
		public static final String FULL_NAME = "full_name";

		/**
		 * _id has no AUTOINCREMENT and comes from the caller; like and comment rows store it as
		 * user_id, and replacing a user with the same _id overwrites its row.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + Users.PATH + " (" + ID + " INTEGER PRIMARY KEY," + USER_NAME + " TEXT,"
				+ PROFILE_PICTURE + " TEXT," + FULL_NAME + " TEXT" + ");";
	}

	public static final class LikesTable implements BaseColumns
	{
		public static final String TABLE_NAME = Likes.PATH;

		public static final String ID = _ID;
		public static final String FULL_ID = TABLE_NAME + "." + ID;
		public static final String MEDIA_ID = "media_id";
		public static final String USER_ID = "user_id";

		/**
		 * A second like by the same user on the same media replaces the first row. The ON DELETE
		 * CASCADE clauses take effect only when SQLite foreign key enforcement is on for the
		 * connection.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + Likes.PATH + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MEDIA_ID + " INTEGER," + USER_ID + " INTEGER," +

				"FOREIGN KEY (" + MEDIA_ID + ") REFERENCES " + MediaTable.TABLE_NAME + "(" + MediaTable._ID + ") ON DELETE CASCADE,"
				+ "FOREIGN KEY (" + USER_ID + ") REFERENCES " + UsersTable.TABLE_NAME + "(" + UsersTable._ID + ")," + "UNIQUE (" +
				MEDIA_ID + ", " + USER_ID + ") ON CONFLICT REPLACE" + ");";
	}

	public static final class CommentsTable implements BaseColumns
	{
		public static final String TABLE_NAME = Comments.PATH;

		public static final String ID = _ID;
		public static final String FULL_ID = TABLE_NAME + "." + ID;
		public static final String MEDIA_ID = "media_id";
		public static final String CREATED_TIME = "created_time";
		public static final String TEXT = "text_";
		public static final String USER_ID = "user_id";
		public static final String IS_PENDING = "is_pending";
		
		/**
		 * Adds the column that CREATE_STATEMENT defines as is_pending INTEGER DEFAULT 0.
		 */
		public final static String UPDATE_STATEMENT_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IS_PENDING + " INTEGER DEFAULT 0;";

		/**
		 * _id carries no AUTOINCREMENT, so comments keep the id supplied in their values, and
		 * under the provider's CONFLICT_REPLACE inserts a later comment with that id replaces the
		 * stored one.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + Comments.PATH + " (" + ID + " INTEGER PRIMARY KEY,"
				+ MEDIA_ID + " INTEGER," + CREATED_TIME + " INTEGER," + TEXT + " TEXT," + USER_ID + " INTEGER," + IS_PENDING + " INTEGER DEFAULT 0," +

				"FOREIGN KEY (" + MEDIA_ID + ") REFERENCES " + MediaTable.TABLE_NAME + "(" + MediaTable._ID + ") ON DELETE CASCADE,"
				+ "FOREIGN KEY (" + USER_ID + ") REFERENCES " + UsersTable.TABLE_NAME + "(" + UsersTable._ID + ")" + ");";
	}
}
