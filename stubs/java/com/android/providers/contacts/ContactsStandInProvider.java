package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts, groups, data rows and aggregation exceptions in one SQLite file, as
 * ContactSynchronizer writes and reads them. Whoever plays the host registers it
 * (Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY)).
 * Aggregation itself is not done: every raw contact is its own contact.
 */
public class ContactsStandInProvider extends ContentProvider {

	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, GROUPS = 3, GROUP = 4, DATA = 5, DATUM = 6, AGG_EXCEPTIONS = 7;
	private static final String[] TABLES = { null, "raw_contacts", "raw_contacts", "groups", "groups", "data", "data", "agg_exceptions" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATUM);
		MATCHER.addURI(a, "aggregation_exceptions", AGG_EXCEPTIONS);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "contacts-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String sync = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, ";
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, "
						+ "account_name TEXT, sourceid TEXT, " + sync + "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
						+ "version INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, title TEXT, "
						+ "sourceid TEXT, " + sync + "group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, "
						+ "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, notes TEXT, system_id TEXT)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, "
						+ "mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, "
						+ "data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT");
				for (int i = 1; i <= 15; i++) {
					data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
				}
				db.execSQL(data.append(")").toString());
				db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY, raw_contact_id1 INTEGER, "
						+ "raw_contact_id2 INTEGER, type INTEGER, UNIQUE (raw_contact_id1, raw_contact_id2))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return mHelper.getReadableDatabase().query(TABLES[match], projection, where(uri, match, selection), selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id = db.insertOrThrow(TABLES[match], null, values);
		if (match == RAW_CONTACTS) {
			// No aggregation here: the raw contact is its own contact.
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id=" + id, null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (match == AGG_EXCEPTIONS) {
			// An aggregation exception is set for a pair of raw contacts, replacing the pair's old one.
			db.insertWithOnConflict("agg_exceptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			return 1;
		}
		return db.update(TABLES[match], values, where(uri, match, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = where(uri, match, selection);
		// This deletes rows outright together with their data rows, whereas the platform provider
		// only sets deleted=1 on a raw contact unless the caller passes the sync-adapter flag.
		if (match == RAW_CONTACTS || match == RAW_CONTACT) {
			// A raw contact's data rows go with it.
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where != null ? " WHERE " + where : "")
					+ ")", selectionArgs);
		}
		return db.delete(TABLES[match], where, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// This always returns null, whereas the platform contacts provider returns a MIME type for
		// each of these uris.
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown contacts uri " + uri);
		}
		return match;
	}

	/** The selection, narrowed to the row an item uri names. */
	private static String where(Uri uri, int match, String selection) {
		if (match != RAW_CONTACT && match != GROUP && match != DATUM) {
			return selection;
		}
		String id = "_id=" + ContentUris.parseId(uri);
		return selection == null ? id : id + " AND (" + selection + ")";
	}
}
