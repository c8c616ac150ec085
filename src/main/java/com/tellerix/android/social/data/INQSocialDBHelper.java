package com.tellerix.android.social.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the social database (the tables of INQSocialContract.SocialTables) once per process, so the
 * INQSocialDB of every provider instance shares one connection.
 */
public class INQSocialDBHelper {
	private static final String TAG = INQSocialDBHelper.class.getSimpleName();
	private static final String DB_NAME = "INQSocial.db";

	private static SQLiteDatabase sDatabase;

	private INQSocialDBHelper() {
	}

	public static synchronized SQLiteDatabase open(Context context) {
		if (sDatabase == null) {
			sDatabase = new OpenHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return sDatabase;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, INQSocialContract.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (Class<? extends INQSocialContract.SocialTables.AbstractTable> table : INQSocialContract.SocialTables.getTables()) {
				for (String statment : INQSocialContract.SocialTables.getCreateStatments(table)) {
					db.execSQL(statment);
				}
				for (String statment : INQSocialContract.SocialTables.getAdditionalCreateStatments(table)) {
					db.execSQL(statment);
				}
			}
		}

		/**
		 * The tables only cache what the networks hold, so a new schema drops them and starts empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade: " + oldVersion + " >> " + newVersion);
			for (Class<? extends INQSocialContract.SocialTables.AbstractTable> table : INQSocialContract.SocialTables.getTables()) {
				db.execSQL("DROP TABLE IF EXISTS " + INQSocialContract.SocialTables.getTableName(table));
			}
			onCreate(db);
		}
	}
}
