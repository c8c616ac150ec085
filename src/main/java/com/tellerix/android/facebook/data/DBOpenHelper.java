package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.social.merge.ContactSynchronizer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Singleton helper class providing synchronized access to databases.
 * <p/>
 * It keeps one writable {@link android.database.sqlite.SQLiteDatabase} per database name, so the same
 * connection is shared by different Content Provider instances.
 * Also it centralizes the configuration of database connections.
 *
 */
public class DBOpenHelper {

    /**
     * Column names of the favorite friends table as it was at schema version 58 and below. They
     * are used only to read old rows during a rebuild.
     */
    public static class FavoriteFriendsTableOld58 {

        public static final String TABLE_NAME = "favoritefriends";
        public static final String UID = "uid";
        public static final String WORKING_UID = "working_uid";
    }


    /**
     * Instance variable to hold the single, created instances of the database.
     */
    private static final ConcurrentMap<String, SQLiteDatabase> sDatabases;
    private static final String sDBName = "INQFacebook.db";

    static {
        sDatabases = new ConcurrentHashMap<String, SQLiteDatabase>();
    }

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private DBOpenHelper() {
    }

    /**
     * Opens or creates a database based on the default name.
     *
     * @param context instance of the calling application.
     * @return the database opened or created.
     */
    public static synchronized SQLiteDatabase open(Context context) {

        return open(context, sDBName);
    }

    /**
     * Opens or creates a database based on the parameter passed.
     *
     * @param context   instance of the calling application.
     * @param databaseName the name of the database.
     * @return the database opened or created.
     */
    public static synchronized SQLiteDatabase open(Context context, String databaseName) {

        // Connections are cached per database name for the life of the process. The method is
        // synchronized so two callers cannot build two helpers for the same name. Once a name is
        // cached, later calls return the same connection and open no new one.
        if (!sDatabases.containsKey(databaseName)) {
            // Any stored version other than 99 triggers onUpgrade or onDowngrade. Both rebuild
            // every table and keep only favorite friends.
            OpenHelper openHelper = new OpenHelper(context, databaseName, null, INQFacebookContract.DB_VERSION);
            sDatabases.put(databaseName, openHelper.getWritableDatabase());
        }

        return sDatabases.get(databaseName);
    }

    /**
     * Inner class for handling database creation and upgrade.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String TAG = DBOpenHelper.class
                .getSimpleName();
        private Context mContext;

        /**
         * Constructor.
         *
         * @param context       instance of the calling application.
         * @param name          the name of the database.
         * @param factory       to create cursors.
         * @param version       of the database.
         */
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {

            super(context, name, factory, version);
            mContext = context;
        }

        /**
         * {@inheritDoc}
         *
         * @see {@link SQLiteOpenHelper#onCreate(SQLiteDatabase)}
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.d(TAG, "onCreate: ");

            // Tables are created in two passes. The additional statements run only after every
            // table exists, so they may refer to any table.
            Set<Class<? extends INQFacebookContract.Tables.AbstractTable>> tables = INQFacebookContract.Tables.getTables();
            for (Class<? extends INQFacebookContract.Tables.AbstractTable> table : tables) {
                // A failure is logged and does not stop the other tables. Within one table, the
                // statements after the failing one are skipped.
                try {
                    for (String statement : INQFacebookContract.Tables.getCreateStatments(table)) {
                        Log.d(TAG, statement);
                        db.execSQL(statement);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Can't create table "+table.getSimpleName()+" "+e.getMessage());
                }
            }

            for (Class<? extends INQFacebookContract.Tables.AbstractTable> table : tables) {
                try {
                    for (String statement : INQFacebookContract.Tables.getAdditionalCreateStatments(table)) {
                        Log.d(TAG, statement);
                        db.execSQL(statement);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Can't create table "+table.getSimpleName());
                }
            }
        }


        /**
         * {@inheritDoc}
         *
         * @see {@link SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)}
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.d(TAG, "onUpgrade: " + oldVersion + " >> " + newVersion);
            // There is no step-by-step migration. Every version change is a full rebuild.
            reCreate(db, oldVersion);
        }


        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.d(TAG, "onDowngrade: " + oldVersion + " >> " + newVersion);
            reCreate(db, oldVersion);
        }


        /**
         * The order matters. Favorites must be read before the tables are dropped, and can be
         * written back only after onCreate has rebuilt the table.
         */
        private void reCreate(SQLiteDatabase db, int oldVersion) {

            List<ContentValues> favFriends = retrieveFavoriteFriends(db, oldVersion);
            dropTables(db);
            removedFriendsFromContacts();
            onCreate(db);
            storeFavoriteFriends(db, favFriends);
        }


        private void removedFriendsFromContacts() {

            // Synced contacts for all three network codes are cleared, because the rebuilt tables
            // start empty.
            ContactSynchronizer.clearContactsDB(mContext, "FB");
            ContactSynchronizer.clearContactsDB(mContext, "TW");
            ContactSynchronizer.clearContactsDB(mContext, "FS");
        }


        private void dropTables(SQLiteDatabase db) {

            Set<Class<? extends INQFacebookContract.Tables.AbstractTable>> tables = INQFacebookContract.Tables.getTables();
            for (Class<? extends INQFacebookContract.Tables.AbstractTable> table : tables) {
                try {
                    // A failed drop is logged and skipped, so the remaining tables are still
                    // dropped.
                    db.execSQL("DROP TABLE IF EXISTS " + INQFacebookContract.Tables.getTableName(table));
                } catch (Throwable e) {
                    Log.e(TAG, "Can't create table "+table.getSimpleName());
                }
            }
        }


        /**
         * Reads every favorite friend row into memory. Rows from version 58 or older get ntype
         * "FB". With no rows, the list is empty. The cursor is closed in every case.
         */
        private List<ContentValues> retrieveFavoriteFriends(SQLiteDatabase db, int oldVersion) {

            List<ContentValues> favFriends = new LinkedList<ContentValues>();
            Cursor favCursor = null;
            try {
                if (oldVersion <= 58) {
                    favCursor = db.query(FavoriteFriendsTableOld58.TABLE_NAME,
                            null, null, null, null, null, null);
                } else {
                    favCursor = db.query("favoritefriends",
                            null, null, null, null, null, null);
                }
                if (favCursor != null) {
                    if (favCursor.moveToFirst()) {
                        do {
                            ContentValues cv = new ContentValues();
                            if (oldVersion <= 58) {
                                // old schema has no network type column, all entries are Facebook friends
                                cv.put("working_uid", favCursor.getLong(favCursor.getColumnIndex(FavoriteFriendsTableOld58.WORKING_UID)));
                                cv.put("uid", favCursor.getLong(favCursor.getColumnIndex(FavoriteFriendsTableOld58.UID)));
                                cv.put("ntype", "FB");
                            } else {
                                cv.put("working_uid", favCursor.getLong(favCursor.getColumnIndex("working_uid")));
                                cv.put("uid", favCursor.getLong(favCursor.getColumnIndex("uid")));
                                cv.put("ntype", favCursor.getString(favCursor.getColumnIndex("ntype")));
                            }
                            favFriends.add(cv);
                        } while (favCursor.moveToNext());
                    }
                }
            } finally {
                if (favCursor != null) {
                    favCursor.close();
                }
            }
            return favFriends;
        }


        /**
         * All rows are inserted in one transaction. A row whose insert fails yields -1 and does
         * not stop the rest. An empty list commits nothing.
         */
        private void storeFavoriteFriends(SQLiteDatabase db, List<ContentValues> favFriends) {

            try {
                db.beginTransaction();
                for (ContentValues cv : favFriends) {
                    db.insert("favoritefriends", null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
