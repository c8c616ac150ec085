package com.tellerix.android.social.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Set;

/**
 * The social DB interface
 */
public class INQSocialDB {

	private final Context mContext;
	private final SQLiteDatabase mSQLiteDB;


	/**
	 * @param context
	 *            The Android application context.
	 */
	public INQSocialDB(Context context) {
		mContext = context;
		mSQLiteDB = INQSocialDBHelper.open(mContext);
	}

	/**
	 * Returns false when the database handle is null. Otherwise returns true if this thread or any
	 * other holds the lock.
	 */
	public boolean isDbLocked() {
		if (null != mSQLiteDB) {
			return mSQLiteDB.isDbLockedByCurrentThread() || mSQLiteDB.isDbLockedByOtherThreads();
		} else {
            return false;
        }
	}

	public void beginTransaction() {
		mSQLiteDB.beginTransaction();
	}

	/**
	 * Guarded so a call outside a transaction does nothing instead of throwing
	 * IllegalStateException. applyBatch calls it from a finally block.
	 */
	public void endTransaction() {
		if (mSQLiteDB.inTransaction()) {
            mSQLiteDB.endTransaction();
        }
	}

	public void setTransactionSuccessful() {
		mSQLiteDB.setTransactionSuccessful();
	}

	/**
	 * Every table listed by INQSocialContract.SocialTables is emptied in one transaction. If any
	 * delete throws, no table is cleared.
	 */
	public void cleanDatabase() {
		try {
			mSQLiteDB.beginTransaction();
			Set<Class<? extends INQSocialContract.SocialTables.AbstractTable>> tables = INQSocialContract.SocialTables.getTables();
			for (Class<? extends INQSocialContract.SocialTables.AbstractTable> table : tables) {
				deleteAllTableEntries(INQSocialContract.SocialTables.getTableName(table));
			}
			mSQLiteDB.setTransactionSuccessful();
		} finally {
			mSQLiteDB.endTransaction();
		}
	}

	//------------------------------------------------------------//
	//                                                            //
	//------------------------ Places ------------------------//
	//                                                            //
	//------------------------------------------------------------//

    /*
	 * Using REPLACE policy such that if we try to insert a record that already
	 * exists in the DB then whatever exists in the DB is replaced with the new
	 * data.
	 */
	public long addPlaces(ContentValues values) {
		// replace returns the new row id, or -1 on error.
		return mSQLiteDB.replace("places", "", values);
	}

	public int updatePlaces(ContentValues values, String selection, String[] args) {
		// With no selection, the row is matched on place_id from values, so values must then
		// contain place_id.
		if (null == selection && null == args) {
			selection = "place_id = ?";
			args = new String[] {values.getAsString("place_id") };
			return updateTableEntry("places", values, selection, args);
		} else {
			return updateTableEntry("places", values, selection, args);
		}
	}


	public Cursor getAllPlaces() {
		return getTableEntries("places");
	}

	/**
	 * This method works much like query, allowing you to query over places
	 * using a selection.
	 * @param projection Columns to return in result set (null means all)
	 * @param selection specify the WHERE criteria. (null means all rows)
	 * @param args specify the values for the selection (null if none)
	 * @param sortOrder specify how to sort the results. (null means any order)
	 * @return The result set of the query.
	 */
	public Cursor getPlacesWithSelection(String[] projection, String selection, String[] args, String sortOrder) {
		return getTableEntries("places", projection, selection, args, sortOrder);
	}

	public int deleteAllPlaces() {
		return deleteAllTableEntries("places");
	}


	//------------------------------------------------------------//
	//                                                            //
	//---------------------- Helper Methods ---------------------//
	//                                                            //
	//------------------------------------------------------------//

	private int deleteAllTableEntries(String TableName) {
		// A where clause of "1" deletes every row and still makes delete return the number of rows
		// removed.
		return mSQLiteDB.delete(TableName, "1", null);
	}

	private int deleteTableEntries(String TableName, String selection, String[] args) {
		return mSQLiteDB.delete(TableName, selection, args);
	}

	private Cursor getTableEntries(String TableName) {
		return mSQLiteDB.query(TableName, null, null, null, null, null, null);
	}

	private Cursor getTableEntries(String TableName, String[] projection, String selection, String[] args, String sortOrder) {
		return mSQLiteDB.query(TableName, projection, selection, args, null, null, sortOrder);
	}

	protected int updateTableEntry(String TableName, ContentValues values, String whereClause, String[] whereArgs) {
		return mSQLiteDB.update(TableName, values, whereClause, whereArgs);
	}


	//------------------------------------------------------------//
	//                                                            //
	//------------------------ Social Content ------------------------//
	//                                                            //
	//------------------------------------------------------------//

	/*
	 * Using REPLACE policy such that if we try to insert a record that already
	 * exists in the DB then whatever exists in the DB is replaced with the new
	 * data.
	 */
	public long addSocialContents(ContentValues values) {
		// Updates by social_id first and inserts only when no row matched. The result is an update
		// count (1 for an existing social_id), a new row id (such as 42), or -1 if the insert
		// failed. Callers can only compare it with -1.
		long rowCount = updateSocialContent(values, null, null);
		if (0 == rowCount) {
			rowCount = mSQLiteDB.replace("social_content", "", values);
		}
		return rowCount;
	}

	public long addSocialContent(String contact_id, ContentValues values) {
		// Overwrites contact_id in the caller's values before writing.
		values.put("contact_id", contact_id);
		return mSQLiteDB.replace("social_content", "", values);
	}

	public int updateSocialContent(ContentValues values, String selection, String[] args) {
		if (null == selection && null == args) {
			selection = "social_id = ?";
			args = new String[] {values.getAsString("social_id") };
			return updateTableEntry("social_content", values, selection, args);
		} else {
			return updateTableEntry("social_content", values, selection, args);
		}
	}

	public int deleteAllSocialContents() {
		return deleteAllTableEntries("social_content");
	}

	public Cursor getAllSocialContents() {
		return getTableEntries("social_content");
	}

	public Cursor getSocialContent(String contactId) {
		String[] args = { contactId };
		return getTableEntries("social_content", null,
				"contact_id = ?", args, null);
	}

	/**
	 * This method works much like query, allowing you to query over social
	 * contents using a selection.
	 * @param projection Columns to return in result set (null means all)
	 * @param selection specify the WHERE criteria. (null means all rows)
	 * @param args specify the values for the selection (null if none)
	 * @param sortOrder specify how to sort the results. (null means any order)
	 * @return The result set of the query.
	 */
	public Cursor getSocialContentWithSelection(String[] projection, String selection, String[] args, String sortOrder) {
		return getTableEntries("social_content", projection, selection, args, sortOrder);
	}


	//------------------------------------------------------------//
	//                                                            //
	//------------------------ Social Posts --------------------------//
	//                                                            //
	//------------------------------------------------------------//

	/*
	 * Using REPLACE policy such that if we try to insert a record that already
	 * exists in the DB then whatever exists in the DB is replaced with the new
	 * data.
	 */
	public long addSocialPosts(ContentValues values) {
		// Same update-then-insert rule as addSocialContents, keyed by the unique post_id, so a new
		// post of a contact that already has posts is inserted and leaves the others alone.
		long rowCount = updateSocialPosts(values, "post_id = ?", new String[] { values.getAsString("post_id") });
		if (0 == rowCount) {
			rowCount = mSQLiteDB.replace("socialposts", "", values);
		}
		return rowCount;
	}

	public long addSocialPosts(String contactId, ContentValues values) {
		// Overwrites contact_id in the caller's values before writing.
		values.put("contact_id", contactId);
		return mSQLiteDB.replace("socialposts", "", values);
	}

	public int updateSocialPosts(ContentValues values, String selection, String[] args) {
		if (null == selection && null == args) {
			// Without a selection, contact_id is the preferred key, which updates every post of
			// that contact. Otherwise actor_id from values is used.
			if (values.containsKey("contact_id")) {
				selection = "contact_id = ?";
				args = new String[] {values.getAsString("contact_id") };
			} else {
				selection = "actor_id = ?";
				args = new String[] {values.getAsString("actor_id") };
			}
			return updateTableEntry("socialposts", values, selection, args);
		} else {
			return updateTableEntry("socialposts", values, selection, args);
		}
	}

	public int deleteAllSocialPosts() {
		return deleteAllTableEntries("socialposts");
	}

	public int deleteSocialPosts(String selection, String[] args) {
		return deleteTableEntries("socialposts", selection, args);
	}

	public Cursor getAllSocialPosts() {
		return getTableEntries("socialposts");
	}

	public Cursor getSocialPosts(String contactId) {
		String[] args = { contactId };
		return getTableEntries("socialposts", null,
                "contact_id = ?", args, null);
	}

	/**
	 * This method works much like query, allowing you to query over social
	 * posts using a selection.
	 * @param projection Columns to return in result set (null means all)
	 * @param selection specify the WHERE criteria. (null means all rows)
	 * @param args specify the values for the selection (null if none)
	 * @param sortOrder specify how to sort the results. (null means any order)
	 * @return The result set of the query.
	 */
	public Cursor getSocialPostsWithSelection(String[] projection, String selection, String[] args, String sortOrder) {
		return getTableEntries("socialposts", projection, selection, args, sortOrder);
	}

}
