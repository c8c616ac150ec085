/*
 * Owns a local SQLite store of tweets, per-tweet extra link info and friends, and exposes insert,
 * lookup, delete and clear operations over it. The nested helper creates the three tables. It
 * drops and recreates all of them when the stored version is older, and throws on a newer one,
 * which open() answers by deleting the file and reopening. open() must succeed before other
 * methods, since every query goes through the mDb handle it sets. Extended-info rows are tied to a
 * tweet only by their uid column holding the tweet's uid.
 */
package com.tellerix.android.twitter.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;

import java.io.File;

public class INQTwitterDB
{

	private static final String TAG = INQTwitterDB.class.getSimpleName();

	private static final String DATABASE_NAME = "Twitfeed.db";
	/**
	 * Raising this number makes onUpgrade drop every table on the next open, so all stored tweets
	 * and friends are lost.
	 */
	private static final int DATABASE_VERSION = 8;
	/**
	 * Null until open() succeeds. getAllTweets, insertTweet and clearTweetTable check for null;
	 * the other methods use it directly.
	 */
	private SQLiteDatabase mDb;

	public static final String FRIENDS_TABLE_COLUMN_ID = "_id";
	public static final String FRIENDS_TABLE_COLUMN_UID = "uid";
	public static final String FRIENDS_TABLE_COLUMN_NAME = "screen_name";
	public static final String FRIENDS_TABLE_COLUMN_REALNAME = "real_name";
	public static final String FRIENDS_TABLE_COLUMN_AVATAR_URL = "url";
	private static final String FRIENDS_TABLE = "twitterFriends";
	
	/**
	 * The friends table has no key, so one row per uid is kept only because insertUser deletes
	 * existing rows first.
	 */
	public static final String TWEET_FRIENDS_TABLE_CREATE = "CREATE TABLE " 
		+ FRIENDS_TABLE + " (_id INTEGER,"
		+ FRIENDS_TABLE_COLUMN_UID + " LONG, "
		+ FRIENDS_TABLE_COLUMN_NAME + " STRING,"
		+ FRIENDS_TABLE_COLUMN_REALNAME + " STRING,"
		+ FRIENDS_TABLE_COLUMN_AVATAR_URL + " STRING);";

	
	public static final String TWEETS_TABLE_COLUMN_ID = "_id";
	public static final String TWEETS_TABLE_COLUMN_UID = "uid";
	private static final String TWEETS_TABLE_COLUMN_TEXT = "text";
	private static final String TWEETS_TABLE_COLUMN_REALNAME = "realname";
	private static final String TWEETS_TABLE_COLUMN_NAME = "name";
	private static final String TWEETS_TABLE_COLUMN_TS = "timestamp";
	private static final String TWEETS_TABLE_COLUMN_RETWEETED_STAT = "retweetedStatus";
	private static final String TWEETS_TABLE_COLUMN_AVATAR_URL = "avatarUrl";
	private static final String TWEETS_TABLE_COLUMN_RETWEETEDBY = "retweetedBy";
	private static final String TWEETS_TABLE_COLUMN_RETWEETEDBYNAME = "retweetedByName";
	private static final String TWEETS_TABLE_COLUMN_RETWEETEDCOUNT = "retweetCount";
	private static final String TWEETS_TABLE_COLUMN_FAVORITED = "favorited";
	private static final String TWEETS_TABLE_COLUMN_RETWEETED = "retweeted";
	/**
	 * Column order of the cursor returned by getAllTweets.
	 */
	private static final String[] TWEETS_COLUMNS = new String[] { 
		TWEETS_TABLE_COLUMN_ID,	TWEETS_TABLE_COLUMN_UID, TWEETS_TABLE_COLUMN_TEXT,
		TWEETS_TABLE_COLUMN_REALNAME, TWEETS_TABLE_COLUMN_NAME,
		TWEETS_TABLE_COLUMN_TS, TWEETS_TABLE_COLUMN_RETWEETED_STAT,
		TWEETS_TABLE_COLUMN_AVATAR_URL, TWEETS_TABLE_COLUMN_RETWEETEDBY,
		TWEETS_TABLE_COLUMN_RETWEETEDBYNAME, TWEETS_TABLE_COLUMN_RETWEETEDCOUNT,
		TWEETS_TABLE_COLUMN_FAVORITED, TWEETS_TABLE_COLUMN_RETWEETED
	};
	private static final String TWEETS_TABLE = "tweets";
	/**
	 * uid is the primary key here, so a second insert of the same tweet fails; insertTweet looks
	 * the id up first to avoid that.
	 */
	private static final String TWEETS_TABLE_CREATE = "CREATE TABLE "
			+ TWEETS_TABLE
			+ " (_id INTEGER," 
			+ TWEETS_TABLE_COLUMN_UID + " LONG PRIMARY KEY,"
			+ TWEETS_TABLE_COLUMN_TEXT +" TEXT,"
			+ TWEETS_TABLE_COLUMN_REALNAME + " TEXT,"
			+ TWEETS_TABLE_COLUMN_NAME + " TEXT,"
			+ TWEETS_TABLE_COLUMN_TS + " LONG,"
			+ TWEETS_TABLE_COLUMN_RETWEETED_STAT +" INTEGER,"
			+ TWEETS_TABLE_COLUMN_AVATAR_URL + " TEXT,"
			+ TWEETS_TABLE_COLUMN_RETWEETEDBY + " TEXT," 
			+ TWEETS_TABLE_COLUMN_RETWEETEDBYNAME + " TEXT,"
			+ TWEETS_TABLE_COLUMN_RETWEETEDCOUNT + " LONG,"
			+ TWEETS_TABLE_COLUMN_FAVORITED +" INTEGER,"
			+ TWEETS_TABLE_COLUMN_RETWEETED +" INTEGER"
			+ ");";

	public static final String EXTENDED_TABLE_COLUMN_ID = "_id";
	public static final String EXTENDED_TABLE_COLUMN_UID = "uid";
	public static final String EXTENDED_TABLE_COLUMN_URL = "url";
	public static final String EXTENDED_TABLE_COLUMN_TITLE = "title";
	public static final String EXTENDED_TABLE_COLUMN_TEXT = "text";
	public static final String EXTENDED_TABLE_COLUMN_IMAGE_URL = "imageUrl";
	public static final String EXTENDED_TABLE_COLUMN_TYPE = "type";
	public static final String EXTENDED_TABLE_COLUMN_IMAGE_W = "imageWidth";
	public static final String EXTENDED_TABLE_COLUMN_IMAGE_H = "imageHeight";

	public static final String EXTENDEDINFO_TABLE = "twitterExtendedInfo";
	/**
	 * type holds 0 for ARTICLE and 1 for any other info type, as written by both insert methods.
	 */
	private static final String TWEET_EXTENDEDS_TABLE_CREATE = "CREATE TABLE "
			+ EXTENDEDINFO_TABLE 
			+ " (_id INTEGER,"
			+ EXTENDED_TABLE_COLUMN_UID + " LONG,"
			+ EXTENDED_TABLE_COLUMN_URL + " STRING," 
			+ EXTENDED_TABLE_COLUMN_TYPE	+ " INTEGER," 
			+ EXTENDED_TABLE_COLUMN_TITLE + " TEXT,"
			+ EXTENDED_TABLE_COLUMN_TEXT + " TEXT," 
			+ EXTENDED_TABLE_COLUMN_IMAGE_URL + " TEXT,"
			+ EXTENDED_TABLE_COLUMN_IMAGE_W + " INTEGER,"
			+ EXTENDED_TABLE_COLUMN_IMAGE_H + " INTEGER);";

	private DatabaseHelper mDBHelper;
	private final Context mContext;

	/**
	 * Thrown only from onDowngrade, so open() can tell a newer on-disk version apart from other
	 * SQLite failures.
	 */
	static class SQLiteDowngradeFailedException extends SQLiteException
	{
		private static final long serialVersionUID = 7326830169911848505L;

		public SQLiteDowngradeFailedException(){}
		public SQLiteDowngradeFailedException(String error)
		{
			super(error);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d(TAG, "onCreate");
			db.execSQL(TWEETS_TABLE_CREATE);
			db.execSQL(TWEET_EXTENDEDS_TABLE_CREATE);
			db.execSQL(TWEET_FRIENDS_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Every version step is handled the same way: the three tables are dropped and
			// recreated empty, with no data carried over.
			db.execSQL("DROP TABLE IF EXISTS " + TWEETS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + EXTENDEDINFO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE);
			onCreate(db);
		}

		@Override public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d(TAG, "onDowngrade");
			// Failing here aborts getWritableDatabase, and open() recovers by deleting the file.
			throw new SQLiteDowngradeFailedException();
		}

	}

	public INQTwitterDB(Context ctx)
	{
		this.mContext = ctx;
		mDBHelper = new DatabaseHelper(mContext);
	}

	/**
	 * Returns this on success. Returns null when the database is locked or another SQL error
	 * occurs, in which case mDb keeps its previous value.
	 */
	public INQTwitterDB open()
	{
		Log.d(TAG, "open");
		// The two specific catches must stay ahead of the SQLException one, because both exception
		// types extend SQLiteException, a subclass of SQLException.
		try
		{
			mDb = mDBHelper.getWritableDatabase();
		}
		catch (SQLiteDowngradeFailedException e){
			Log.d(TAG, "open - exception");
			// Deleting the file makes the retry below build a fresh database through onCreate. An
			// exception from that retry is not caught and reaches the caller.
			File db = mContext.getDatabasePath(DATABASE_NAME);
			db.delete();
			//db has a bigger version number - delete it and create the one you want.
			mDb = mDBHelper.getWritableDatabase();
		} 
		catch (SQLiteDatabaseLockedException ex)
		{
			Log.d(TAG, "open - SQLiteDatabaseLockedException");
			return null;
		}
		catch (SQLException ex)
		{
			Log.d(TAG, "open - SQLException");
			return null;
		}
		return this;
	}

	/**
	 * Only logs; mDb stays open and usable after this call.
	 */
	public void close()
	{
		Log.d(TAG, " closing db");
	}

	/**
	 * Friends Table
	 * @param uid
	 * @param screenName
	 * @param realName
	 * @param url
	 * @return new row id, or -1
	 */
	public long insertUser(long uid, String screenName, String realName, String url) 
	{
		// The old rows for uid are removed before the null checks, so a call with a null screen
		// name or url deletes the friend and returns -1.
		deleteUser(uid);
		if(screenName == null || url == null)
			return -1;
				
		ContentValues initialValues = new ContentValues();
		initialValues.put(FRIENDS_TABLE_COLUMN_UID, uid);
		if (screenName != null)
			initialValues.put(FRIENDS_TABLE_COLUMN_NAME, screenName);
		// A null real name leaves that column NULL.
		if (realName != null)
			initialValues.put(FRIENDS_TABLE_COLUMN_REALNAME, realName);
		if (url != null)
			initialValues.put(FRIENDS_TABLE_COLUMN_AVATAR_URL, url);
		return mDb.insert(FRIENDS_TABLE, null, initialValues);
	}

	/**
	 * True when at least one row with this uid was removed.
	 */
	public boolean deleteUser(long uid) 
	{
		return mDb.delete(FRIENDS_TABLE, INQTwitterDB.FRIENDS_TABLE_COLUMN_UID
				+ "=" + uid, null) > 0;
	}

	/**
	 * Returns every friend row unsorted. The projection has no _id column, so this cursor does not
	 * suit a CursorAdapter.
	 */
	public Cursor getAllUsers()
	{
		return mDb.query(FRIENDS_TABLE, new String[] { 
				INQTwitterDB.FRIENDS_TABLE_COLUMN_UID,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_REALNAME,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_AVATAR_URL }, 
				null, null, null, null, null);
	}

	/**
	 * Returns a cursor already on its first row, or null when no friend has this uid; the caller
	 * closes the returned cursor.
	 */
	public Cursor getUser(long uid) throws SQLException
	{
		Cursor cursor =
		mDb.query(true, FRIENDS_TABLE, new String[] {
				INQTwitterDB.FRIENDS_TABLE_COLUMN_UID,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_REALNAME,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_AVATAR_URL }, 
				INQTwitterDB.FRIENDS_TABLE_COLUMN_UID + "=" + uid, 
				null, null, null, null, null);
		if (cursor != null)
			if (cursor.moveToFirst())
				return cursor;
			else
				cursor.close();
		return null;
	}
	
	/**
	 * Same contract as getUser(long), but matches the screen name exactly through a bound
	 * argument.
	 */
	public Cursor getUser(String profileName) 
	{
		// a null name never matches a row
		if (profileName == null)
			return null;
		Cursor cursor =
		mDb.query(true, FRIENDS_TABLE, new String[] { 
				INQTwitterDB.FRIENDS_TABLE_COLUMN_UID,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_REALNAME,
				INQTwitterDB.FRIENDS_TABLE_COLUMN_AVATAR_URL }, 
				INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME + "=?",
				new String[] { profileName }, null, null, null, null);
		if (cursor != null)
			if (cursor.moveToFirst())
				return cursor;
			else
				cursor.close();
		return null;
	}
	
	/**
	 * Matches friends whose screen name or real name starts with startsWith. Single quotes are
	 * removed before the text goes inside the quoted LIKE pattern, so "d'x" searches "dx%". With
	 * the trailing %, "" matches every row with a non-null name. _id is in the projection for
	 * CursorAdapter use.
	 */
	public Cursor getFriends(String startsWith)
	{
		String where  = FRIENDS_TABLE_COLUMN_NAME + " like '" + startsWith.replaceAll("'", "") + "%' OR " + 
				FRIENDS_TABLE_COLUMN_REALNAME + " like '" + startsWith.replaceAll("'", "") + "%'";
		Log.d(TAG, where);
		return mDb.query(true, FRIENDS_TABLE, new String[] { 
						INQTwitterDB.FRIENDS_TABLE_COLUMN_ID,
						INQTwitterDB.FRIENDS_TABLE_COLUMN_UID,
						INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME,
						INQTwitterDB.FRIENDS_TABLE_COLUMN_REALNAME,
						INQTwitterDB.FRIENDS_TABLE_COLUMN_AVATAR_URL }, 
						where,
						null, null, null, null, null);
	}
	

	/**
	 * Writes all four columns, so a null argument clears that column. Returns true when a row with
	 * uid was updated.
	 */
	public boolean updateUser(long uid, String screenName, String realName, String url)
	{
		ContentValues args = new ContentValues();
		args.put(INQTwitterDB.FRIENDS_TABLE_COLUMN_UID, uid);
		args.put(INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME, screenName);
		args.put(INQTwitterDB.FRIENDS_TABLE_COLUMN_REALNAME, realName);
		args.put(INQTwitterDB.FRIENDS_TABLE_COLUMN_AVATAR_URL, url);

		return mDb.update(FRIENDS_TABLE, args, INQTwitterDB.FRIENDS_TABLE_COLUMN_UID + "=" + uid, null) > 0;
	}
	
	/**
	 * All columns of the tweet whose uid equals tweetID, positioned on the first row, or null when
	 * absent; the caller closes it.
	 */
	public Cursor getTweetCursor(long tweetID) throws SQLException
	{
		Cursor cursor =
		mDb.query(true, TWEETS_TABLE, null,
				INQTwitterDB.TWEETS_TABLE_COLUMN_UID + "=" + tweetID, 
				null, null, null, null, null);
		if (cursor != null)
			if (cursor.moveToFirst())
				return cursor;
			else
				cursor.close();
		return null;
	}
	
	public Cursor getAllTweets() 
	{
		// Returns null, not an empty cursor, while the handle is missing, closed or locked by
		// another thread.
		if (mDb == null || (mDb.isDbLockedByOtherThreads() || !mDb.isOpen()))
			return null;

		// Sorted by uid descending, so the highest tweet id comes first.
		return mDb.query(TWEETS_TABLE, TWEETS_COLUMNS, null, null, null, null, TWEETS_TABLE_COLUMN_UID + " DESC");
	}

	/**
	 * Reads one stored tweet into a TweetFull and closes the cursor, or returns null when the id
	 * is unknown. Extended-info rows are not read by this method.
	 */
	public TweetFull getTweet(long tweetID) throws SQLException
	{
		TweetFull tw = null;
		Cursor cursor = getTweetCursor(tweetID);
		if (cursor != null)
		{
			tw = new TweetFull(cursor.getLong(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_UID)),
					cursor.getString(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_TEXT)),
					cursor.getString(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_REALNAME)),
					cursor.getString(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_NAME)),
					cursor.getLong(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_TS)),
					cursor.getInt(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_RETWEETED_STAT)),
					cursor.getString(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_AVATAR_URL)),
					cursor.getString(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_RETWEETEDBY)),
					cursor.getString(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_RETWEETEDBYNAME)),					
					cursor.getLong(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_RETWEETEDCOUNT)),
					cursor.getInt(cursor.getColumnIndex(TWEETS_TABLE_COLUMN_FAVORITED)));
			cursor.close();
		}
		return tw;
	}

	/**
	 * Returns -1 for a null tweet, a missing database handle or a tweet already stored. Otherwise
	 * it returns the row id from the final insert, which is -1 if that insert fails.
	 */
	public long insertTweet(TweetFull tw) 
	{
		if (tw == null)
			return -1;

		if (mDb == null)
			return -1;

		Cursor cursor = getTweetCursor(tw.mTweetID); 
		if (cursor == null)
		{
			ContentValues initialValues = new ContentValues();
			if (initialValues == null)
				return -1;
	
			initialValues.put(TWEETS_TABLE_COLUMN_UID, tw.mTweetID);
			initialValues.put(TWEETS_TABLE_COLUMN_TEXT, tw.mTweetText);
			initialValues.put(TWEETS_TABLE_COLUMN_REALNAME, tw.mTweetRealName);
			initialValues.put(TWEETS_TABLE_COLUMN_NAME, tw.mTweetName);
			// Stores the timestamp as the long from getTime(), so getTweet can read it back with
			// getLong.
			initialValues.put(TWEETS_TABLE_COLUMN_TS, tw.mTweetTimestamp.getTime());
			initialValues.put(TWEETS_TABLE_COLUMN_AVATAR_URL, tw.mTweetAvatarUrl);
			initialValues.put(TWEETS_TABLE_COLUMN_RETWEETEDBY, tw.mTweetRetweetedBy);
			initialValues.put(TWEETS_TABLE_COLUMN_RETWEETEDBYNAME, tw.mTweetRetweetedByName);
			initialValues.put(TWEETS_TABLE_COLUMN_RETWEETEDCOUNT, tw.mTweetRetweetCount);
			initialValues.put(TWEETS_TABLE_COLUMN_FAVORITED, tw.mTweetFavoritedStatus);
			// Booleans are stored as 1 or 0 in the INTEGER column.
			initialValues.put(TWEETS_TABLE_COLUMN_RETWEETED_STAT, tw.mTweetRetweetedStatus ? 1 : 0);
	
			// Extended rows are inserted before the tweet row and carry the tweet's uid as their
			// link.
			if (tw.hasExtendedInfo())
			{
				for (int i = 0; i < tw.mExtendedInfo.size(); i++)
				{
					TweetExtendedInfo eTw = tw.mExtendedInfo.get(i);
					ContentValues initialInfo = new ContentValues();
					if (initialInfo == null)
						continue;
	
					initialInfo.put(EXTENDED_TABLE_COLUMN_URL, eTw.mUrl);
					initialInfo.put(EXTENDED_TABLE_COLUMN_TYPE, eTw.mType == TweetExtendedInfo.infoType.ARTICLE ? 0 : 1);
					initialInfo.put(EXTENDED_TABLE_COLUMN_TITLE, eTw.mTitle);
					initialInfo.put(EXTENDED_TABLE_COLUMN_TEXT, eTw.mText);
					initialInfo.put(EXTENDED_TABLE_COLUMN_IMAGE_URL, eTw.mImageUrl);
					initialInfo.put(EXTENDED_TABLE_COLUMN_IMAGE_W, eTw.mImageWidth);
					initialInfo.put(EXTENDED_TABLE_COLUMN_IMAGE_H, eTw.mImageHeight);
					initialInfo.put(EXTENDED_TABLE_COLUMN_UID, tw.mTweetID);
					mDb.insert(EXTENDEDINFO_TABLE, null, initialInfo);
				}
			}
	
			return mDb.insert(TWEETS_TABLE, null, initialValues);
		}
		else
			cursor.close();
		return -1;
	}

	/**
	 * TWEETS_TABLE_COLUMN_UID and EXTENDED_TABLE_COLUMN_UID are both "uid", so this filters
	 * extended rows by their tweet link. The cursor is not moved and may be empty.
	 */
	public Cursor getExtendedTweetCursor(long tweetID)  throws SQLException
	{
		return mDb.query(true, 
					EXTENDEDINFO_TABLE, null, 
					INQTwitterDB.TWEETS_TABLE_COLUMN_UID + "=" + tweetID, 
					null, null, null, null, null);
	}
	
	/**
	 * Returns 0 after writing the rows, and -1 when tw is null or rows for the tweet are already
	 * stored.
	 */
	public long insertExtendedInfo(TweetFull tw) 
	{
		long tweetID = -1;
		if (tw == null)
			return tweetID;
		
		// Rows are written only when none exist yet for this tweet id, so repeated calls do not
		// duplicate them. An empty info list still returns 0.
		Cursor cursor = getExtendedTweetCursor(tw.mTweetID); 
		if (cursor == null || cursor.getCount() == 0){
			if (cursor != null)
				cursor.close();
			for (int i = 0; i < tw.mExtendedInfo.size(); i++)
			{
				TweetExtendedInfo eTw = tw.mExtendedInfo.get(i);
				ContentValues initialValues = new ContentValues();
	
				initialValues.put(EXTENDED_TABLE_COLUMN_URL, eTw.mUrl);
				initialValues.put(EXTENDED_TABLE_COLUMN_TYPE, eTw.mType == TweetExtendedInfo.infoType.ARTICLE ? 0 : 1);
				initialValues.put(EXTENDED_TABLE_COLUMN_TITLE, eTw.mTitle);
				initialValues.put(EXTENDED_TABLE_COLUMN_TEXT, eTw.mText);
				initialValues.put(EXTENDED_TABLE_COLUMN_IMAGE_URL, eTw.mImageUrl);
				initialValues.put(EXTENDED_TABLE_COLUMN_IMAGE_W, eTw.mImageWidth);
				initialValues.put(EXTENDED_TABLE_COLUMN_IMAGE_H, eTw.mImageHeight);
				initialValues.put(EXTENDED_TABLE_COLUMN_UID, tw.mTweetID);
				mDb.insert(EXTENDEDINFO_TABLE, null, initialValues);
			}
			tweetID = 0;
		}
		else
			cursor.close();
		return tweetID;
	}
	
	/**
	 * Does nothing while the handle is missing, closed or locked by another thread. Otherwise it
	 * empties the tweets and extended-info tables inside one transaction and leaves friends
	 * untouched.
	 */
	public void clearTweetTable() {
		if (mDb == null || (mDb.isDbLockedByOtherThreads() || !mDb.isOpen()))
			return;
		
		Log.d(TAG, "clearTweetTable");
		mDb.beginTransactionNonExclusive();
		try
		{
			mDb.execSQL("DELETE FROM " + TWEETS_TABLE);
			mDb.execSQL("DELETE FROM " + EXTENDEDINFO_TABLE);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "clearTweetTable - exception: " + ex.toString());
		}
		finally
		{
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
		
		Log.d(TAG, "clearTweetTable -end");
	}
	
	/**
	 * Same as clearTweetTable but also empties friends. It needs a prior successful open(), as mDb
	 * is used directly.
	 */
	public void clearAllTables() {
		Log.d(TAG, "clearAllTables");
		if (mDb.isDbLockedByOtherThreads() || !mDb.isOpen())
			return;
		
		mDb.beginTransactionNonExclusive();
		try
		{
			mDb.execSQL("DELETE FROM " + TWEETS_TABLE);
			mDb.execSQL("DELETE FROM " + EXTENDEDINFO_TABLE);
			mDb.execSQL("DELETE FROM " + FRIENDS_TABLE);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "clearTweetTable - exception: " + ex.toString());
		}
		finally
		{
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
	}
	
	/**
	 * Must be paired with endTransactionNonExclusive on the same thread, since SQLiteDatabase
	 * transactions belong to the thread that began them.
	 */
	public void beginTransactionNonExclusive(){
		mDb.beginTransactionNonExclusive();
	}

	/**
	 * With isSuccess false the transaction ends without being marked successful, so changes made
	 * since the matching begin are rolled back.
	 */
	public void endTransactionNonExclusive(boolean isSuccess){
		// -- commit transaction
		if (isSuccess) {
			mDb.setTransactionSuccessful();
		}
		// -- finally release db
		mDb.endTransaction();
	}


}
