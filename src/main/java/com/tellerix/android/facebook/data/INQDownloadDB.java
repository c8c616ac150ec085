package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Collections;

/**
 * Class to interact with download database.
 *
 */
public class INQDownloadDB {
    private SQLiteDatabase mSQLiteDB = null;

    @SuppressWarnings("unused")
    private static final String TAG = INQDownloadDB.class.getSimpleName();

    /**
     * Constructor.
     * @param database SQLiteDatabase instance
     */
    public INQDownloadDB(SQLiteDatabase database) {
        super();
        mSQLiteDB = database;
    }

    /**
     * Starts a new transaction.
     */
    public void beginTransaction() {
        mSQLiteDB.beginTransaction();
    }

    /**
     * Ends current transaction.
     */
    public void endTransaction() {
        // The call is guarded so that ending without an open transaction does nothing.
        // SQLiteDatabase would otherwise throw.
        if (mSQLiteDB.inTransaction()) {
            mSQLiteDB.endTransaction();
        }
    }

    /**
     * Sets current transaction to be committed.
     */
    public void setTransactionSuccessful() {
        mSQLiteDB.setTransactionSuccessful();
    }

    /**
     * Checks if database is locked by any thread.
     * @return true if database is locked otherwise false
     */
    public boolean isDbLocked() {
        // Returns false when no database is held.
        return (mSQLiteDB != null && (mSQLiteDB
                        .isDbLockedByCurrentThread() || mSQLiteDB
                        .isDbLockedByOtherThreads()));
    }

    /**
     * Removes all downloads from database.
     */
    public void cleanDatabase() {
        // Deletes every row in downloads and keeps the table.
        mSQLiteDB.delete("downloads", null, null);
    }


    /**
     * Gets download from database.
     * @param columns selected columns to get from database
     * @param selection where clause
     * @param selectionArgs where arguments
     * @param groupBy group-columns by command
     * @param having having clause
     * @param orderBy sort command
     * @return Cursor instance
     */
    public Cursor getDownload(String[] columns, String selection,
                    String[] selectionArgs, String groupBy, String having,
                    String orderBy) {
        return mSQLiteDB.query("downloads", columns, selection,
                        selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Gets downloads from database by url.
     * @param url download url
     * @param columns selected columns
     * @param downloadStatus download status
     * @return Cursor instance
     */
    public Cursor getDownloadsByUrl(String[] url, String[] columns,
                    final Integer downloadStatus) {
        // One placeholder is written per url, and the urls are bound as arguments. For example, 3
        // urls give "url in (?,?,?) and status=...".
        StringBuilder queryBuilder = new StringBuilder("url"
                        + " in (");
        queryBuilder.append(TextUtils.join(",", Collections.nCopies(url.length, "?")));

        if (downloadStatus != null) {
            // The status is written into the SQL as a number rather than bound.
            queryBuilder.append(") and " + "status" + "="
                            + downloadStatus);
        } else {
            // without a given status, downloads in progress or failed are selected
            queryBuilder.append(") and (" + "status" + "="
                            + 1
                            + " or " + "status" + "="
                            + -1 + ")");
        }

        return getDownload(columns, queryBuilder.toString(), url, null, null,
                        null);
    }

    /**
     * Inserts download to database. It assumes that download with the same Uri and
     * identifier was no already inserted to database.
     * @param values data to insert into table
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insertDownload(ContentValues values) {
        // CONFLICT_ABORT makes a constraint violation throw. The finally block then ends the
        // transaction uncommitted and the exception propagates.
        mSQLiteDB.beginTransaction();
        long result = -1;

        try {
            result = mSQLiteDB.insertWithOnConflict("downloads",
                            null, values, SQLiteDatabase.CONFLICT_ABORT);

            mSQLiteDB.setTransactionSuccessful();
        } finally {
            mSQLiteDB.endTransaction();
        }

        return result;
    }

    /**
     * Updates downloads on database.
     * @param values data to update records with
     * @param where where clause
     * @param args where arguments
     * @return the number of rows affected
     */
    public long updateDownload(ContentValues values, String where,
                    String[] args) {
        // Each write runs in its own transaction. It nests inside one begun through
        // beginTransaction on the same thread.
        mSQLiteDB.beginTransaction();
        long ret = -1;
        try {
            ret = mSQLiteDB.update("downloads", values,
                            where, args);

            mSQLiteDB.setTransactionSuccessful();
        } finally {
            mSQLiteDB.endTransaction();
        }

        return ret;
    }

    /**
     * Deletes download from database.
     * @param where where clause
     * @param whereArgs where arguments
     * @return the number of rows affected if a whereClause is passed in, 0
     *         otherwise.
     */
    public int deleteDownload(String where, String[] whereArgs) {
        mSQLiteDB.beginTransaction();
        int ret = -1;

        try {
            ret = mSQLiteDB.delete("downloads", where, whereArgs);

            mSQLiteDB.setTransactionSuccessful();
        } finally {
            mSQLiteDB.endTransaction();
        }

        return ret;
    }

    /**
     * Returns cursor to expired downloads.
     * @param time date which is use to filter downloads
     * @return Cursor instance
     */
    public Cursor getExpiredDownloads(final long time) {
        // An expiry_date of -1 means the download never expires, so those rows are excluded. time
        // must use the same unit as the stored expiry dates.
        return mSQLiteDB.query("downloads", null,
                        "expiry_date"
                                        + " < ? AND "
                                        + "expiry_date"
                                        + " <> -1",
                        new String[] { String.valueOf(time) }, null, null,
                        null);
    }
}
