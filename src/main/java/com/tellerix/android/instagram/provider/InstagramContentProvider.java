/*
 * Serves a SQLite store of media, users, likes and comments through the ContentProvider API,
 * choosing a table by the code sUriMatcher assigns to each URI. query joins likes, comments or
 * media to the users table and exposes only the columns in the projection maps. insert, update and
 * delete find their table through getTableNameFromCode, and update falls back to counter-adjusting
 * SQL for three extra paths. bulkInsert on the root CONTENT_URI takes one mixed array of typed
 * ContentValues and writes users first, then media with their likes and comments, in one
 * transaction. Single-row writes notify observers only outside a transaction, so applyBatch and
 * bulkInsert notify once after committing.
 */
package com.tellerix.android.instagram.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.googlecode.androidannotations.annotations.EProvider;
import com.tellerix.android.instagram.provider.InstagramContract.CommentsTable;
import com.tellerix.android.instagram.provider.InstagramContract.LikesTable;
import com.tellerix.android.instagram.provider.InstagramContract.MediaTable;
import com.tellerix.android.instagram.provider.InstagramContract.UsersTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@EProvider
public class InstagramContentProvider extends ContentProvider
{
	private static final String TAG = InstagramContentProvider.class.getSimpleName();
	public static final String DATABASE_NAME = "instagram.db";
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Keys are the column names a caller may request; values are the SQL that SQLiteQueryBuilder
	 * substitutes, so _id becomes a table-qualified name that stays unambiguous next to users._id
	 * in the joins.
	 */
	private static final Map<String, String> sMediaProjectionMap;
	private static final Map<String, String> sLikesProjectionMap;
	private static final Map<String, String> sCommentsProjectionMap;

	/**
	 * Created in onCreate; every request opens its database through this helper.
	 */
	private InstagramDBHelper mHelper;

	static
	{
		// Each path maps to one code; the three update paths below reach only update, so query and
		// getType treat them as unknown.
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.Likes.PATH, InstagramContract.Likes.CODE);
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.Comments.PATH, InstagramContract.Comments.CODE);
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.Media.PATH, InstagramContract.Media.CODE);
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.Users.PATH, InstagramContract.Users.CODE);
		
		//Uris for updates.
		
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.MediaSelfLike.PATH, InstagramContract.MediaSelfLike.CODE);
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.MediaIncreaseCommentCount.PATH, InstagramContract.MediaIncreaseCommentCount.CODE);
		sUriMatcher.addURI(InstagramContract.AUTHORITY, InstagramContract.MediaDecreaseCommentCount.PATH, InstagramContract.MediaDecreaseCommentCount.CODE);
		
		sMediaProjectionMap = new HashMap<String, String>();
		sLikesProjectionMap = new HashMap<String, String>();
		sCommentsProjectionMap = new HashMap<String, String>();

		sMediaProjectionMap.put(MediaTable.ID, MediaTable.FULL_ID);
		sMediaProjectionMap.put(MediaTable.TAGS, MediaTable.TAGS);
		sMediaProjectionMap.put(MediaTable.TYPE, MediaTable.TYPE);
		sMediaProjectionMap.put(MediaTable.LOCATION, MediaTable.LOCATION);
		sMediaProjectionMap.put(MediaTable.COMMENT_COUNT, MediaTable.COMMENT_COUNT);
		sMediaProjectionMap.put(MediaTable.LIKE_COUNT, MediaTable.LIKE_COUNT);
		sMediaProjectionMap.put(MediaTable.CREATED_TIME, MediaTable.CREATED_TIME);
		sMediaProjectionMap.put(MediaTable.LINK, MediaTable.LINK);
		sMediaProjectionMap.put(MediaTable.IMAGE_STANDARD, MediaTable.IMAGE_STANDARD);
		sMediaProjectionMap.put(MediaTable.CAPTION_TEXT, MediaTable.CAPTION_TEXT);
		sMediaProjectionMap.put(MediaTable.SERVER_ID, MediaTable.SERVER_ID);
		sMediaProjectionMap.put(MediaTable.SELF_LIKED, MediaTable.SELF_LIKED);
		sMediaProjectionMap.put(MediaTable.LIKE_IN_PROGRESS, MediaTable.LIKE_IN_PROGRESS);
		sMediaProjectionMap.put(MediaTable.USERS_IN_PHOTO, MediaTable.USERS_IN_PHOTO);
		sMediaProjectionMap.put(MediaTable.BORDERLESS_IMAGE_WIDTH, MediaTable.BORDERLESS_IMAGE_WIDTH);
		sMediaProjectionMap.put(MediaTable.BORDERLESS_IMAGE_HEIGHT, MediaTable.BORDERLESS_IMAGE_HEIGHT);
		sMediaProjectionMap.put(MediaTable.IS_FEED_MEDIA, MediaTable.IS_FEED_MEDIA);
		
		// Users columns are reachable because media rows are LEFT JOINed with users on user_id; a
		// media row whose user isn't stored gets nulls here.
		sMediaProjectionMap.put(UsersTable.USER_NAME, UsersTable.USER_NAME);
		sMediaProjectionMap.put(UsersTable.PROFILE_PICTURE, UsersTable.PROFILE_PICTURE);

		// A likes query yields the liking users, and _id here is the user's id, not the like
		// row's.
		sLikesProjectionMap.put(UsersTable.ID, UsersTable.FULL_ID);
		sLikesProjectionMap.put(UsersTable.USER_NAME, UsersTable.USER_NAME);
		sLikesProjectionMap.put(UsersTable.PROFILE_PICTURE, UsersTable.PROFILE_PICTURE);
		sLikesProjectionMap.put(UsersTable.FULL_NAME, UsersTable.FULL_NAME);

		sCommentsProjectionMap.put(CommentsTable.ID, CommentsTable.FULL_ID);
		sCommentsProjectionMap.put(CommentsTable.MEDIA_ID, CommentsTable.MEDIA_ID);
		sCommentsProjectionMap.put(CommentsTable.CREATED_TIME, CommentsTable.CREATED_TIME);
		sCommentsProjectionMap.put(CommentsTable.TEXT, CommentsTable.TEXT);
		sCommentsProjectionMap.put(CommentsTable.IS_PENDING, CommentsTable.IS_PENDING);

		sCommentsProjectionMap.put(UsersTable.USER_NAME, UsersTable.USER_NAME);
		sCommentsProjectionMap.put(UsersTable.PROFILE_PICTURE, UsersTable.PROFILE_PICTURE);
	}

	@Override
	public boolean onCreate()
	{
		mHelper = new InstagramDBHelper(getContext(), DATABASE_NAME);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor result = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		switch (sUriMatcher.match(uri))
		{
			case InstagramContract.Likes.CODE:
				qb.setProjectionMap(sLikesProjectionMap);
				// The LEFT JOIN keeps like rows whose user row is missing, with null user columns.
				qb.setTables(LikesTable.TABLE_NAME + " LEFT JOIN " + UsersTable.TABLE_NAME + " ON " + LikesTable.USER_ID + " = "
						+ UsersTable.FULL_ID);
				break;
			case InstagramContract.Comments.CODE:
				qb.setProjectionMap(sCommentsProjectionMap);
				qb.setTables(CommentsTable.TABLE_NAME + " LEFT JOIN " + UsersTable.TABLE_NAME + " ON " + CommentsTable.USER_ID + " = "
						+ UsersTable.FULL_ID);
				break;

			case InstagramContract.Media.CODE:
				qb.setProjectionMap(sMediaProjectionMap);
				qb.setTables(MediaTable.TABLE_NAME + " LEFT JOIN " + UsersTable.TABLE_NAME + " ON " + MediaTable.USER_ID + " = "
						+ UsersTable.FULL_ID);
				break;

			// No projection map is set for users, so requested columns go to the users table
			// unchanged.
			case InstagramContract.Users.CODE:
				qb.setTables(UsersTable.TABLE_NAME);
				break;

			default:
				// An unknown URI returns null without opening the database.
				return result;
		}

		SQLiteDatabase db = mHelper.getReadableDatabase();

		result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		if (result != null)
		{
			// Registers the request uri so a later notifyChange on it makes this cursor report a
			// change.
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return result;
	}

	@Override
	public String getType(Uri uri)
	{
		String result = null;
		// Only the four table codes have a MIME type; the update paths and unknown URIs give null.
		switch (sUriMatcher.match(uri))
		{
			case InstagramContract.Likes.CODE:
				result = InstagramContract.Likes.MIME_TYPE;
				break;

			case InstagramContract.Comments.CODE:
				result = InstagramContract.Comments.MIME_TYPE;
				break;

			case InstagramContract.Media.CODE:
				result = InstagramContract.Media.MIME_TYPE;
				break;

			case InstagramContract.Users.CODE:
				result = InstagramContract.Users.MIME_TYPE;
				break;
		}
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		// The base applyBatch calls insert, update or delete for each operation; because they run
		// while this transaction is open, they skip their own notifications. If any operation
		// throws, setTransactionSuccessful is skipped, endTransaction rolls everything back and no
		// change is notified.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		ContentProviderResult[] result;
		try
		{
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		// result has one entry per operation, so any non-empty batch notifies the root and media
		// feed URIs even if no row changed.
		if (result.length > 0)
		{
			getContext().getContentResolver().notifyChange(InstagramContract.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(InstagramContract.MEDIA_FEED_CONTENT_URI, null);
		}

		return result;
	}

	/**
	 * Writes every user-typed value (media, like and comment authors and plain users) into users,
	 * replacing any row with the same key, and counts each value passed to the insert whatever the
	 * insert returns.
	 */
	private int insertOrUdateAllUsers(SQLiteDatabase db, ContentValues[] values)
	{
		// One buffer is reused; getUntypedContentValues clears it before copying each value.
		ContentValues nutralizedContentValues = new ContentValues();

		int result = 0;

		for (ContentValues cv : values)
		{
			int cvType = InstagramContract.getContentValuesType(cv);
			
			if (!(cvType == InstagramContract.CONTENT_TYPE_COMMENT_AUTHOR ||
				  cvType == InstagramContract.CONTENT_TYPE_LIKE_AUTHOR   ||
				  cvType == InstagramContract.CONTENT_TYPE_MEDIA_AUTHOR  ||
				  cvType == InstagramContract.CONTENT_TYPE_USER))
			{
				//Not a user ContentValue type.
				continue;
			}

			InstagramContract.getUntypedContentValues(cv, nutralizedContentValues);

			db.insertWithOnConflict(UsersTable.TABLE_NAME, null, nutralizedContentValues, SQLiteDatabase.CONFLICT_REPLACE);

			result++;
		}

		return result;
	}

	private static SQLiteStatement buildSimpleGetIdStatement(SQLiteDatabase db, String tableName, String serverIdColumnName)
	{
		// MIN makes the lookup an aggregate that always returns one row, NULL when no row has that
		// server id, and simpleQueryForLong reads that NULL as 0; a plain SELECT _id would find no
		// row and make simpleQueryForLong throw.
		return db.compileStatement("SELECT " + "MIN(" + BaseColumns._ID + ") FROM " + tableName + " WHERE " + serverIdColumnName
				+ "=?");
	}

	private static SQLiteStatement buildDeleteByColumnStatement(SQLiteDatabase db, String tableName, String columnName)
	{
		return db.compileStatement("DELETE FROM " + tableName + " WHERE " + columnName + "=?");
	}

	/**
	 * Walks values in order: each media value sets mediaId, and the like-author and comment values
	 * after it attach to that media until the next media value. Other types are ignored, and likes
	 * or comments before the first media value are dropped because mediaId is still -1. Returns
	 * the number of media, like and comment rows written.
	 */
	private int insertMediasAndDependentInfo(SQLiteDatabase db, ContentValues[] values)
	{
		int result = 0;
		long mediaId = -1;

		SQLiteStatement getIdStatement = buildSimpleGetIdStatement(db, MediaTable.TABLE_NAME, MediaTable.SERVER_ID);
		SQLiteStatement deleteMediaLikes = buildDeleteByColumnStatement(db, LikesTable.TABLE_NAME, LikesTable.MEDIA_ID);
		SQLiteStatement deleteMediaComments = buildDeleteByColumnStatement(db, CommentsTable.TABLE_NAME, CommentsTable.MEDIA_ID);

		ContentValues nutralizedContentValues = new ContentValues();

		try
		{
		for (ContentValues cv : values)
		{
			int cvContentType = InstagramContract.getContentValuesType(cv);

			if(cvContentType==InstagramContract.CONTENT_TYPE_MEDIA)
			{
				InstagramContract.getUntypedContentValues(cv, nutralizedContentValues);

				// server_id is required: without it getAsString gives null and bindString throws.
				getIdStatement.bindString(1, nutralizedContentValues.getAsString(MediaTable.SERVER_ID));

				mediaId = getIdStatement.simpleQueryForLong();

				// Row ids start at 1, so 0 means no match. A known media is updated in place,
				// keeping its _id, and its stored likes and comments are deleted so the ones that
				// follow in the array replace them; for example, a server id found at _id 7
				// updates row 7 and clears likes and comments with media_id 7.
				if(mediaId>0)
				{
					final String[] whereArgs = new String[1];
					whereArgs[0] = Long.toString(mediaId);

					db.update(MediaTable.TABLE_NAME, nutralizedContentValues, MediaTable._ID + "=?", whereArgs);

					deleteMediaLikes.bindLong(1, mediaId);
					deleteMediaLikes.executeUpdateDelete();

					deleteMediaComments.bindLong(1, mediaId);
					deleteMediaComments.executeUpdateDelete();
				}
				else
				{
					// The new row id becomes the parent for the values that follow; a failed
					// insert throws and rolls back bulkInsert's transaction.
					mediaId = db.insertOrThrow(MediaTable.TABLE_NAME, null, nutralizedContentValues);
				}

				result++;
			}
			else if(mediaId>0)
			{
				switch (cvContentType)
				{
					case InstagramContract.CONTENT_TYPE_LIKE_AUTHOR:
						// A like row holds only media_id and the liker's _id from the like-author
						// value, which must be present or longValue throws; the liker itself was
						// written in bulkInsert's users pass. The UNIQUE(media_id, user_id) key
						// makes a repeated pair replace rather than duplicate.
						nutralizedContentValues.clear();
						nutralizedContentValues.put(LikesTable.MEDIA_ID, mediaId);
						nutralizedContentValues.put(LikesTable.USER_ID, cv.getAsLong(UsersTable._ID).longValue());

						db.insertWithOnConflict(LikesTable.TABLE_NAME, null, nutralizedContentValues, SQLiteDatabase.CONFLICT_REPLACE);
						result++;

						break;

					case InstagramContract.CONTENT_TYPE_COMMENT:
						// The comment keeps its own columns, including any _id it carries, and
						// media_id is overwritten with the current media; comment authors are
						// written only by the users pass.
						InstagramContract.getUntypedContentValues(cv, nutralizedContentValues);

						nutralizedContentValues.put(CommentsTable.MEDIA_ID, mediaId);
						db.insertWithOnConflict(CommentsTable.TABLE_NAME, null, nutralizedContentValues, SQLiteDatabase.CONFLICT_REPLACE);
						result++;

						break;
				}
			}
		}

		}
		finally
		{
			// Statements are closed even when an insert throws.
			getIdStatement.close();
			deleteMediaLikes.close();
			deleteMediaComments.close();
		}

		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		int result = 0;

		SQLiteDatabase db = mHelper.getWritableDatabase();

		db.beginTransaction();

		try
		{
			// Only the exact root URI takes the mixed-array path, which passes the same array
			// twice: users first, then media with likes and comments. Example: [media, media
			// author, like author, comment, comment author] counts 3 in the users pass and 3 in
			// the media pass, returning 6; the like author counts in both.
			if(uri.equals(InstagramContract.CONTENT_URI))
			{
				result += insertOrUdateAllUsers(db, values); 
				result += insertMediasAndDependentInfo(db, values);
			}
			else
			{
				// The base bulkInsert calls insert for each value; inside this transaction insert
				// skips its own notifications.
				result = super.bulkInsert(uri, values);
			}
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		if (result > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(InstagramContract.MEDIA_FEED_CONTENT_URI, null);
		}

		return result;
	}
	
	/**
	 * Gives null for the update-only codes and unmatched URIs; insert and delete then do nothing,
	 * while update tries the special paths.
	 */
	private final String getTableNameFromCode(int uriCode)
	{
		String result = null;

		switch (uriCode)
		{
			case InstagramContract.Likes.CODE:
				result = LikesTable.TABLE_NAME;
				break;
				
			case InstagramContract.Comments.CODE:
				result = CommentsTable.TABLE_NAME;
				break;
				
			case InstagramContract.Users.CODE:
				result = UsersTable.TABLE_NAME;
				break;
				
			case InstagramContract.Media.CODE:
				result = MediaTable.TABLE_NAME;
				break;
			default:
		}
		
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		long newId = -1;
		SQLiteDatabase db = mHelper.getWritableDatabase();

		String tableName = getTableNameFromCode(sUriMatcher.match(uri));
		
		if (tableName != null)
		{
			// CONFLICT_REPLACE deletes a row clashing on the primary key or a unique key (media
			// server_id, the likes media/user pair) and inserts the new one, so the returned id
			// may differ from the old row's.
			newId = db.insertWithOnConflict(tableName, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);

			if (newId != -1)
			{
				if (!db.inTransaction())
				{
					// We don't notify changed at here but after applying here, applyBatch will notify after all operation is
					// done.
					getContext().getContentResolver().notifyChange(uri, null);
					getContext().getContentResolver().notifyChange(InstagramContract.MEDIA_FEED_CONTENT_URI, null);
				}
			}
		}
		// The new id is appended to the request uri; null is returned when no row was written.
		return newId != -1 ? ContentUris.withAppendedId(uri, newId) : null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int count = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		String tableName = getTableNameFromCode(sUriMatcher.match(uri));
		
		if(tableName!=null)
		{
			count = db.delete(tableName, where, whereArgs);
			
			if (count > 0)
			{
				if (!db.inTransaction())
				{
					// We don't notify changed at here but after applying here, applyBatch will notify after all operation is
					// done.
					getContext().getContentResolver().notifyChange(uri, null);
					getContext().getContentResolver().notifyChange(InstagramContract.MEDIA_FEED_CONTENT_URI, null);
				}
			}
		}

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int count = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		int uriCode = sUriMatcher.match(uri);
		
		String tableName = getTableNameFromCode(uriCode);
		
		if(tableName!=null)
		{
			// Plain table paths run a normal update and report the rows affected.
			count = db.update(tableName, values, where, whereArgs);			
		}
		else
		{
			switch(uriCode)
			{
				// These paths report 1 however many rows the where clause matched, so observers
				// are always notified afterwards.
				case InstagramContract.MediaSelfLike.CODE:
					updateSelfLikeAndLikersCount(db, values, where, whereArgs);
				
					count = 1;
					
					break;
				case InstagramContract.MediaIncreaseCommentCount.CODE:
					updateCommentCount(db, where, whereArgs, " + 1");
					
					count = 1;
					
					break;
				case InstagramContract.MediaDecreaseCommentCount.CODE:
					updateCommentCount(db, where, whereArgs, " - 1");
				
					count = 1;
					
					break;
			}
		}

		if (count > 0)
		{
			if (!db.inTransaction())
			{
				// We don't notify changed at here but after applying here, applyBatch will notify after all operation is
				// done.
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(InstagramContract.MEDIA_FEED_CONTENT_URI, null);
			}
		}

		return count;
	}
	
	private void updateSelfLikeAndLikersCount(SQLiteDatabase db, ContentValues values, String where, String[] whereArgs)
	{
		// Both SELF_LIKED and LIKE_IN_PROGRESS must be present: a missing one gives null and
		// unboxing throws.
		final boolean selfLikedStatus = values.getAsBoolean(MediaTable.SELF_LIKED);
		
		final String likeCountOperator = selfLikedStatus==true?" + 1":" - 1";
		final String selfLikedValue = selfLikedStatus==true?"1":"0";		
		final String likeInProgressValue = values.getAsBoolean(MediaTable.LIKE_IN_PROGRESS)==true?"1":"0";
		
		// like_count moves only when the stored self_liked differs from the new value, so
		// repeating a like is not counted twice. Example: self_liked 0 and like_count 5 with
		// SELF_LIKED true gives 6 and 1; sending true again leaves 6.
		final String likeCountIncrement = "CASE WHEN " + MediaTable.SELF_LIKED + "<> " + selfLikedValue + " THEN " + MediaTable.LIKE_COUNT + likeCountOperator + " ELSE " + MediaTable.LIKE_COUNT + " END";
		
		db.execSQL("UPDATE " + MediaTable.TABLE_NAME + " SET " + MediaTable.LIKE_COUNT + " = " + likeCountIncrement + "," + MediaTable.SELF_LIKED + " = " + selfLikedValue + "," + MediaTable.LIKE_IN_PROGRESS + " = " + likeInProgressValue + " WHERE " + where,
				whereArgs);
	}
	
	private void updateCommentCount(SQLiteDatabase db, String where, String[] whereArgs, String operator)
	{
		// operator is spliced into the SQL literally; update passes only " + 1" or " - 1".
		db.execSQL("UPDATE " + MediaTable.TABLE_NAME + " SET " + MediaTable.COMMENT_COUNT + "=" + MediaTable.COMMENT_COUNT + operator + " WHERE " + where,
				whereArgs);
	}
}
