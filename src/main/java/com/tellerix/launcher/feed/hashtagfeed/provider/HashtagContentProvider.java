/*
 * Serves hashtag feed items from a SQLite table, and keeps tag and trend word lists in shared
 * preferences that are reached through call(). onCreate sets up the database helper and the
 * preferences that every other method uses. When an insert collides on an existing (feed, post_id)
 * pair, the new hashtags are merged into the existing row, so a post found under several tags
 * stays one row. Single insert, update and delete calls notify observers only when no transaction
 * is open. applyBatch wraps the whole batch in one transaction and sends a single notification
 * when it ends.
 */
package com.tellerix.launcher.feed.hashtagfeed.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tellerix.feedcommon.hashtag.HashtagContract;

import java.util.ArrayList;

public class HashtagContentProvider extends ContentProvider {

	/**
	 * Preferences file that holds the tag list, the trend list and the time trends were last set.
	 */
	private static final String PREFS_TAGS_LIST_NAME = "hashtag_tags_list";
	
	/**
	 * Each list is stored as one string with its values joined by single spaces.
	 */
	private static final String PREFS_TAGS_LIST_KEY = "tags_plainlist";

	private static final String PREFS_TRENDS_LIST_KEY = "trends";

	/**
	 * Wall-clock milliseconds written by setTrends.
	 */
	private static final String PREFS_TRENDS_LAST_UPDATED_KEY = "trends.lastUpdated";
	
	/**
	 * Items table name
	 */
	static final String ITEMS_TABLE_NAME = "hashtag_items";
	
	/**
	 * Name of database for this provider
	 */
	public static final String DATABASE_NAME = "hashtag.db";
	
	/**
	 * Only the items path is registered, so any other URI matches NO_MATCH and getTableName
	 * returns null for it.
	 */
	private static final int ITEM = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH) {

		{
			addURI("com.tellerix.android.soho.hashtag.provider", "items", ITEM);
		}

	};

	
	private HashtagDBHelper mHelper;
	
	private SharedPreferences mPrefs;
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		mHelper = new HashtagDBHelper(getContext(), DATABASE_NAME);
		mPrefs = getContext().getSharedPreferences(PREFS_TAGS_LIST_NAME, Context.MODE_PRIVATE);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#applyBatch(java.util.ArrayList)
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		// The transaction is opened before the base applyBatch calls insert, update and delete on
		// this provider, so each of them sees inTransaction() as true and skips its own
		// notification.
		db.beginTransaction();
		ContentProviderResult[] result;
		try {
			result = super.applyBatch(operations);
			// If any operation throws, this line is skipped and endTransaction rolls back every
			// earlier operation in the batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// An empty batch gives an empty result and sends no notification.
		if(result != null && result.length > 0) {
			// tell who ever listens if all is done
			getContext().getContentResolver().notifyChange(HashtagContract.Items.CONTENT_URI, null);
		}
		
		return result;
	}
	
	/**
	 * Make a update to database.
	 * 
	 * @param db
	 * @param table
	 *            to update
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return number of rows updated.
	 */
	private int innerUpdate(SQLiteDatabase db, final String table, ContentValues values, String whereClause, String[] whereArgs) {
		int rowsUpdated = 0;
		// A null table means the URI was not recognised, so 0 is returned without touching the
		// database.
		if(table != null) {
			rowsUpdated = db.update(table, values, whereClause, whereArgs);
		}
		return rowsUpdated;
	}

	/**
	 * Make a insert to database.
	 * 
	 * @param db
	 * @param table
	 *            to insert into
	 * @param values
	 * @return true if insert was done.
	 */
	private boolean innerInsert(SQLiteDatabase db, final String table, ContentValues values) {
		long rowID = -1;
		if(table != null) {
			try {
				// insertOrThrow is used so that a constraint violation arrives as an exception and
				// can be told apart from other outcomes.
				rowID = db.insertOrThrow(table, null, values);
			} catch(SQLiteConstraintException e) {
				// Only a repeated (feed, post_id) pair is merged; a missing required column is an error.
				if (values.getAsString("feed") == null || values.getAsString("post_id") == null
						|| values.getAsString("hashtags") == null) {
					// A null in any of the three NOT NULL columns is a real error and is passed
					// back to the caller. Any other constraint failure is treated as a repeated
					// unique pair.
					throw e;
				}
				return false;
			}
		}
		// An unrecognised table leaves rowID at -1, which gives false. insert() merges only for
		// the items table, so nothing else happens for that URI.
		return rowID >= 0;
	}
	
	private final String getTableName(Uri uri) {
		switch(sUriMatcher.match(uri)) {
		
			case ITEM:
				return ITEMS_TABLE_NAME;				
				
			default:
				return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		switch(sUriMatcher.match(uri)) {
			
			case ITEM:
				return "vnd.android.cursor.dir/vnd.com.tellerix.android.soho.hashtag.provider.items";				
				
			default:
				return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		final String table = getTableName(uri);
		// query if Uri is recognised
		if(table != null) {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			// An unrecognised URI skips the query, and the method returns a null cursor.
			cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
			if(cursor != null) {
				// Loaders watching this cursor requery when notifyChange is called on this URI.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return cursor;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		final String table = getTableName(uri);
		int changesCount = innerUpdate(db, table, values, selection, selectionArgs);
		// Inside an outer transaction, the notification is left to applyBatch.
		if(changesCount > 0 && ! db.inTransaction()) {
			// we need to use outer transaction if user wants to make multiple operations
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return changesCount;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		final String table = getTableName(uri);
		boolean success = innerInsert(db, table, values);
		// For the items table, false means the (feed, post_id) pair already exists. The insert
		// counts as a success even when the merge adds no new tag.
		if(!success && ITEMS_TABLE_NAME.equals(table)) { // insert failed - now try to update hashtags field
			tryUpdateHashtags(db, table, values);
			success = true;
		}
		if(success && ! db.inTransaction()) {
			// we need to use outer transaction if user wants to make multiple operations
			getContext().getContentResolver().notifyChange(uri, null);
		}
		// The caller gets back the URI it passed in, not a URI for the new row.
		return uri;
	}
	
	/**
	 * When insert fails (i.e. because of duplicate post_id-feed pair), we should try to add new
	 * hashtag to existing item in database.
	 * 
	 * @param db
	 * @param table
	 * @param values
	 */
	private void tryUpdateHashtags(SQLiteDatabase db, final String table, ContentValues values) {
		final String post_id = values.getAsString("post_id");
		final String feed = values.getAsString("feed");
		final String[] tags = values.getAsString("hashtags").trim().split(" ");
		final StringBuilder sb = new StringBuilder();
		final ArrayList<String> args = new ArrayList<String>();
		// The statement grows by one CASE term per tag, for example "SET hashtags = hashtags ||
		// CASE ... || CASE ...".
		sb.append(String.format("UPDATE %1$s SET %2$s = %2$s", ITEMS_TABLE_NAME, "hashtags"));
		for(String tag : tags) {
			// append " tag " unless the field already contains it
			sb.append(String.format(" || CASE WHEN %1$s NOT LIKE ? ESCAPE '\\' THEN ? ELSE '' END", "hashtags"));
			// The backslash is escaped first so that the backslashes added for % and _ are not
			// doubled. For example, tag a_b becomes "% a\_b %", which matches only a literal
			// underscore.
			args.add("% " + tag.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + " %");
			// Each tag is appended padded with spaces so that later LIKE checks can find it. For
			// example, " cat " plus dog gives " cat  dog ". Adding cat again then matches "% cat
			// %" and appends nothing.
			args.add(" " + tag + " ");
		}
		// This WHERE clause matches the same unique key that made the insert fail.
		sb.append(String.format(" WHERE %1$s = ? AND %2$s = ?", "post_id", "feed"));
		args.add(post_id);
		args.add(feed);
		db.execSQL(sb.toString(), args.toArray());
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final String table = getTableName(uri);
		int changesCount = 0;
		if(table != null) {
			// A null selection deletes every row in the table.
			changesCount = db.delete(table, selection, selectionArgs);
			if(changesCount > 0 && ! db.inTransaction()) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return changesCount;
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle ret = null;
		// valueOf throws IllegalArgumentException before the switch for a name that matches no
		// constant.
		final HashtagContract.CallMethod cm = HashtagContract.CallMethod.valueOf(method);
		switch(cm) {
			
			case GET_TAGS:
				ret = getTags();
				break;
			
			case SET_TAGS:
				ret = setTags(extras);
				break;
			
			case GET_TRENDS:
				ret = getTrends();
				break;
			
			case SET_TRENDS:
				ret = setTrends(extras);
				break;

			case GET_TRENDS_LAST_UPDATED:
				ret = getTrendsLastUpdated();
				break;
				
			case CLEANUP:
				// arg must be a decimal integer, otherwise NumberFormatException is thrown.
				// CLEANUP returns a null Bundle.
				final int toKeep = Integer.parseInt(arg);
				cleanupDB(toKeep);
				break;
			
			default: 
				ret = super.call(method, arg, extras);
				break;
		}
		return ret;
	}
	
	private Bundle getTrendsLastUpdated() {
		// Returns 0 if trends have never been set.
		final long lastUpdated = mPrefs.getLong(PREFS_TRENDS_LAST_UPDATED_KEY, 0);
		final Bundle ret = new Bundle();
		ret.putLong("trends_last_updated", lastUpdated);
		return ret;
	}

	private Bundle setTrends(Bundle extras) {
		final String[] values = extras.getStringArray("trends_values");
		String trends = null;
		if(values != null && values.length > 0) {
			// A null or empty array stores null, which removes the key, so getTrends then returns
			// an empty Bundle.
			trends = TextUtils.join(" ", values);
		}
		// commit writes synchronously, so a read made after this call sees the new list. The
		// timestamp is updated even when the list is cleared.
		mPrefs.edit().putString(PREFS_TRENDS_LIST_KEY, trends)
			.putLong(PREFS_TRENDS_LAST_UPDATED_KEY, System.currentTimeMillis())
			.commit();
		getContext().getContentResolver().notifyChange(HashtagContract.TrendsList.CONTENT_URI, null);
		return null;
	}
	
	private Bundle getTrends() {
		final String trends = mPrefs.getString(PREFS_TRENDS_LIST_KEY, null);
		final Bundle ret = new Bundle();
		if(! TextUtils.isEmpty(trends)) {
			// Splitting on a single space reverses the join, but a value that contained a space
			// comes back as two items.
			String[] values = trends.split(" ");
			ret.putStringArray("trends_values", values);
		}
		return ret;
	}

	private Bundle getTags() {
		final String tags = mPrefs.getString(PREFS_TAGS_LIST_KEY, null);
		final Bundle ret = new Bundle();
		if(! TextUtils.isEmpty(tags)) {
			String[] values = tags.split(" ");
			ret.putStringArray("tags_values", values);
		}
		return ret;
	}
	
	/**
	 * Stores the tags list from the given extras.
	 * 
	 * @param extras
	 * @return always null
	 */
	private Bundle setTags(Bundle extras) {
		final String[] values = extras.getStringArray("tags_values");
		String tags = null;
		if(values != null && values.length > 0) {
			tags = TextUtils.join(" ", values);
		}
		mPrefs.edit().putString(PREFS_TAGS_LIST_KEY, tags).commit();
		getContext().getContentResolver().notifyChange(HashtagContract.TagsList.CONTENT_URI, null);
		return null;
	}

	private void cleanupDB(int maxItems) {
		// A limit of zero or less deletes nothing, instead of emptying the table.
		if(maxItems > 0) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// The subquery takes the maxItems newest fetch_time values, and rows older than the
			// smallest of them are deleted. For example, with maxItems 3 and times 10, 20, 30 and
			// 40, the minimum is 20, so only 10 goes. Rows tied at the boundary survive, and rows
			// with a NULL fetch_time are never removed.
			final String sql = String.format("DELETE FROM %1$s WHERE %2$s < (SELECT min(%2$s) FROM (" +
					"SELECT %2$s FROM %1$s ORDER BY %2$s DESC LIMIT 0,?" +
					"))", ITEMS_TABLE_NAME, "fetch_time");
			// The limit is bound as a string argument.
			db.execSQL(sql, new String[] {String.valueOf(maxItems)});
		}
	}
	
}
