/*
 * Exposes a local SQLite store of places, social contents and social posts to other components as
 * a ContentProvider under one authority. A static UriMatcher maps each URI to a code, and every
 * CRUD method switches on that code and forwards to the INQSocialDB instance built in onCreate.
 * Writes that change rows send a change notification so observers requery. applyBatch wraps the
 * batched operations in one database transaction. When the DUMP_CURSOR tag is loggable at VERBOSE,
 * query arguments and result rows are written to the debug log.
 */
package com.tellerix.android.social.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.tellerix.android.social.utils.UriUtils;

import java.util.ArrayList;

public class INQSocialContentProvider extends ContentProvider {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

	/*
	 * Debugging.
	 */
	private static final boolean DEBUG = false;
	private static final String TAG = INQSocialContentProvider.class.getSimpleName();

	private static final String DUMPCURSOR_TAG = "DUMP_CURSOR";
	/**
	 * Read once when the class loads, so changing the log level of DUMP_CURSOR afterwards has no
	 * effect until the process restarts.
	 */
	private static final boolean CURSOR_DUMP = Log.isLoggable(DUMPCURSOR_TAG, Log.VERBOSE);

	/**
	 * Match codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1),
	 * which every switch below sends to its default branch.
	 */
	private static final int PLACES = 100;
	private static final int SOCIAL_CONTENTS = 200;
	private static final int SOCIAL_CONTENTS_ID = 300;
	private static final int SOCIAL_POSTS = 400;
	private static final int LOGOUT_AND_CLEAN = 900;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/*
	 * Set up all URIs that we're interested in.
	 */
    static {
        sURIMatcher.addURI("com.tellerix.social.provider.ppl", "places/", PLACES);
        sURIMatcher.addURI("com.tellerix.social.provider.ppl", "social_contents/", SOCIAL_CONTENTS);
        // The # wildcard matches only a numeric segment, so social_contents/42 yields
        // SOCIAL_CONTENTS_ID while social_contents/abc matches nothing; this lets insert call
        // Long.valueOf on the segment.
        sURIMatcher.addURI("com.tellerix.social.provider.ppl", "social_contents/#", SOCIAL_CONTENTS_ID);
        sURIMatcher.addURI("com.tellerix.social.provider.ppl", "social_posts/", SOCIAL_POSTS);
        sURIMatcher.addURI("com.tellerix.social.provider.ppl", "logout/", LOGOUT_AND_CLEAN);
    }

	/**
	 * Built in onCreate; every other method uses it, so none of them may run before onCreate.
	 */
	private INQSocialDB mDB;

	/**
	 * super.applyBatch calls insert, update or delete on this provider for each operation, so they
	 * all run inside the transaction opened here on the same database. If any operation throws,
	 * setTransactionSuccessful is skipped and endTransaction in the finally block rolls every
	 * operation back.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		try {
			mDB.beginTransaction();
			ContentProviderResult[] myReturnValue = super.applyBatch(operations);
			mDB.setTransactionSuccessful();
			return myReturnValue;
		} finally {
			mDB.endTransaction();
		}
	}

	@Override
	public boolean onCreate() {
		// The INQSocialDB constructor opens the SQLite database through INQSocialDBHelper, so the
		// database is opened when the provider is created.
		mDB = new INQSocialDB(getContext());

		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 and is returned as -1 for URIs without a delete branch, such as
        // social_contents/42, without any notification.
        int rowCount = -1;
		switch (sURIMatcher.match(uri)) {
            case PLACES:
                // Selection and arguments are ignored here and for social_contents, so every row
                // of the table is deleted.
                rowCount = mDB.deleteAllPlaces();
                break;

            case SOCIAL_CONTENTS:
                rowCount = mDB.deleteAllSocialContents();
                break;

            case SOCIAL_POSTS:
                // The whole table is cleared only when both are null; if either one is given, both
                // are passed to the selective delete as they are.
                if ((null == selection) && (null == selectionArgs)) {
                    rowCount = mDB.deleteAllSocialPosts();
                } else {
                    rowCount = mDB.deleteSocialPosts(selection, selectionArgs);
                }
                break;

            case LOGOUT_AND_CLEAN:
                // Clearing is routed through delete on the logout URI, so callers request it with
                // a ContentResolver delete.
                rowCount = performLogoutAndCleanup();
                break;

            default:
                return -1;
		}

        // The notification goes to the URI as passed, and only when at least one row was reported
        // removed; logout always reports 1, so it always notifies.
        if (rowCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

		return rowCount;
	}

	@Override
	public String getType(Uri uri) {
		// social_contents/# and logout have no case, so asking their type throws
		// IllegalArgumentException like an unknown URI.
		switch (sURIMatcher.match(uri)) {
            case PLACES:
                return CONTENT_TYPE;
            case SOCIAL_CONTENTS:
                return CONTENT_TYPE;
            case SOCIAL_POSTS:
                return CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// -1 means nothing was written. The DB methods return a row id from replace, or for social
		// contents and posts possibly an update count, and replace gives -1 on failure.
		long id = -1;
        Uri resultUri = null;

		switch (sURIMatcher.match(uri)) {
            case PLACES:
                id = mDB.addPlaces(values);
                resultUri = UriUtils.buildPlacesUri();
                break;

            case SOCIAL_CONTENTS:
                id = mDB.addSocialContents(values);
                // contact_id must be present: getAsLong returns null when the key is missing, and
                // unboxing that into a long throws NullPointerException. For example, contact_id
                // 42 gives the URI built by buildSocialContentUri(42).
                long item_id = values.getAsLong("contact_id");
                if (CURSOR_DUMP) Log.d(TAG, "insert: Inserted row for Contact ID " + item_id);
                // The returned URI carries the contact id rather than the new row id; places and
                // posts return their collection URI instead.
                resultUri = UriUtils.buildSocialContentUri(item_id);
                if (CURSOR_DUMP) Log.d(TAG, "insert: Result URI = " + resultUri.toString());
                break;

            case SOCIAL_CONTENTS_ID:
                String uriString = uri.getLastPathSegment();
                // addSocialContent writes the path segment into the caller's values as contact_id
                // before replacing the row.
                id = mDB.addSocialContent(uriString, values);
                resultUri = UriUtils.buildSocialContentUri(Long.valueOf(uriString));
                break;

            case SOCIAL_POSTS:
                id = mDB.addSocialPosts(values);
                resultUri = UriUtils.buildSocialPostsUri();
                break;

            default:
                break;
		}

        // For unmatched URIs resultUri stays null, so nothing is notified and null is returned.
        if (id != -1) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }

        return resultUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Stays null for URIs without a query branch, including logout, and null is returned.
		Cursor resultCursor = null;
		String id = null;

		if (CURSOR_DUMP) dumpArguments("query", uri, projection, selection, selectionArgs, sortOrder);

		switch (sURIMatcher.match(uri)) {
			case PLACES:
				// The full-table path ignores projection and sortOrder too; if only one of
				// selection or selectionArgs is set, the selective query is used.
				if ((null == selection) && (null == selectionArgs)) {
					resultCursor = mDB.getAllPlaces();
				} else {
					resultCursor = mDB.getPlacesWithSelection(projection, selection, selectionArgs, sortOrder);
				}
				// The dump walks every row and then moves the cursor back before the first row, so
				// the caller still reads from the start.
				if (CURSOR_DUMP) dumpPlacesCursor(resultCursor);
				break;

			case SOCIAL_CONTENTS:
				if ((null == selection) && (null == selectionArgs)) {
					resultCursor = mDB.getAllSocialContents();
				} else {
					resultCursor = mDB.getSocialContentWithSelection(projection, selection, selectionArgs, sortOrder);
				}
                if (CURSOR_DUMP) dumpSocialContentsCursor(resultCursor);
                break;

			case SOCIAL_CONTENTS_ID:
				// The numeric segment is compared with the contact_id column, and projection,
				// selection and sortOrder are ignored; this result is never dumped.
				id = uri.getLastPathSegment();
				resultCursor = mDB.getSocialContent(id);
				break;

			case SOCIAL_POSTS:
				if ((null == selection) && (null == selectionArgs)) {
					resultCursor = mDB.getAllSocialPosts();
				} else {
					resultCursor = mDB.getSocialPostsWithSelection(projection, selection, selectionArgs, sortOrder);
				}
				if (CURSOR_DUMP) dumpSocialPostsCursor(resultCursor);
				break;

			default:
				break;
		}
		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Stays 0 for social_contents/#, logout and unknown URIs, so nothing is notified for them.
		int updatedCount = 0;

		if (CURSOR_DUMP) dumpArguments("update", uri, null, selection, selectionArgs, null);

		switch (sURIMatcher.match(uri)) {
		case PLACES:
			// With null selection and args the DB layer builds the WHERE clause from values:
			// place_id for places, social_id for social contents, and contact_id or else actor_id
			// for posts.
			updatedCount = mDB.updatePlaces(values, selection, selectionArgs);
			break;

		case SOCIAL_CONTENTS:
			updatedCount = mDB.updateSocialContent(values, selection, selectionArgs);
			break;

    	case SOCIAL_POSTS:
			updatedCount = mDB.updateSocialPosts(values, selection, selectionArgs);
		 	break;

    	default:
			break;
		}

		// Logged on every update, not only when CURSOR_DUMP is set.
		Log.d(TAG, "update: rows affected = " + updatedCount);

		if (updatedCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updatedCount;
	}

    /**
     * Returns 1 no matter how many rows cleanDatabase removed, so the caller learns only that the
     * cleanup ran.
     */
    private int performLogoutAndCleanup() {
        mDB.cleanDatabase();

        return 1;
    }

	/**
	 * Utility method to dump places cursor.
	 */
	private void dumpPlacesCursor(Cursor places) {
		// move to before the first row
		places.moveToPosition(-1);

		while (places.moveToNext()) {
			Log.d(TAG, "Place:");
			// Each column is first looked up because a query with a projection may leave it out;
			// getColumnIndex returns -1 for a missing column, and reading index -1 would fail.
			if (-1 != places.getColumnIndex("name")) {
				Log.d(TAG, "\tPlace name = " + places.getString(places.getColumnIndex("name")));
			}
			if (-1 != places.getColumnIndex("place_id")) {
				Log.d(TAG, "\tPlace ID = " + places.getString(places.getColumnIndex("place_id")));
			}
			if (-1 != places.getColumnIndex("network")) {
				Log.d(TAG, "\tNetwork = " + places.getString(places.getColumnIndex("network")));
			}
            if (-1 != places.getColumnIndex("loc_address")) {
                Log.d(TAG, "\tAddress = " + places.getString(places.getColumnIndex("loc_address")));
            }
            if (-1 != places.getColumnIndex("loc_crossStreet")) {
                Log.d(TAG, "\tCross Street = " + places.getString(places.getColumnIndex("loc_crossStreet")));
            }
            if (-1 != places.getColumnIndex("loc_city")) {
                Log.d(TAG, "\tCity = " + places.getString(places.getColumnIndex("loc_city")));
            }
            if (-1 != places.getColumnIndex("loc_state")) {
                Log.d(TAG, "\tState = " + places.getString(places.getColumnIndex("loc_state")));
            }
            if (-1 != places.getColumnIndex("loc_country")) {
                Log.d(TAG, "\tCountry = " + places.getString(places.getColumnIndex("loc_country")));
            }
            if (-1 != places.getColumnIndex("loc_postal_code")) {
                Log.d(TAG, "\tPostal Code = " + places.getString(places.getColumnIndex("loc_postal_code")));
            }
            if (-1 != places.getColumnIndex("loc_lat")) {
				Log.d(TAG, "\tLatitude = " + places.getString(places.getColumnIndex("loc_lat")));
			}
			if (-1 != places.getColumnIndex("loc_lng")) {
				Log.d(TAG, "\tLongitude = " + places.getString(places.getColumnIndex("loc_lng")));
			}
			if (-1 != places.getColumnIndex("photo_url")) {
				Log.d(TAG, "\tPhoto URL = " + places.getString(places.getColumnIndex("photo_url")));
			}
			if (-1 != places.getColumnIndex("map_url")) {
				Log.d(TAG, "\tMap URL = " + places.getString(places.getColumnIndex("map_url")));
			}
		}

		// move back to before the first row
		places.moveToPosition(-1);
	}


	/**
	 * Utility method to dump social_contents cursor.
	 */
	private void dumpSocialContentsCursor(Cursor socialContents) {
		// move to before the first row
		socialContents.moveToPosition(-1);
		while (socialContents.moveToNext()) {
			Log.d(TAG, "Content:");
			if (-1 != socialContents.getColumnIndex("contact_id")) {
				Log.d(TAG, "\tcontact_id = " + socialContents.getString(socialContents.getColumnIndex("contact_id")));
			}
			if (-1 != socialContents.getColumnIndex("social_id")) {
				Log.d(TAG, "\tsocial_id = " + socialContents.getString(socialContents.getColumnIndex("social_id")));
			}
			if (-1 != socialContents.getColumnIndex("social_source")) {
				Log.d(TAG, "\tsocial_source = " + socialContents.getString(socialContents.getColumnIndex("social_source")));
			}
			if (-1 != socialContents.getColumnIndex("date")) {
				// date and last_modified are read as long and the count columns as int, so these
				// values appear as numbers in the log.
				Log.d(TAG, "\tdate = " + socialContents.getLong(socialContents.getColumnIndex("date")));
			}
			if (-1 != socialContents.getColumnIndex("last_modified")) {
				Log.d(TAG, "\tlast_modified = " + socialContents.getLong(socialContents.getColumnIndex("last_modified")));
			}
			if (-1 != socialContents.getColumnIndex("post_type")) {
				Log.d(TAG, "\tpost_type = " + socialContents.getString(socialContents.getColumnIndex("post_type")));
			}
			if (-1 != socialContents.getColumnIndex("message")) {
				Log.d(TAG, "\tmessage = " + socialContents.getString(socialContents.getColumnIndex("message")));
			}
			if (-1 != socialContents.getColumnIndex("description")) {
				Log.d(TAG, "\tdescription = " + socialContents.getString(socialContents.getColumnIndex("description")));
			}
			if (-1 != socialContents.getColumnIndex("like")) {
				Log.d(TAG, "\t# of likes = " + socialContents.getInt(socialContents.getColumnIndex("like")));
			}
			if (-1 != socialContents.getColumnIndex("hasliked")) {
				Log.d(TAG, "\thas liked = " + socialContents.getInt(socialContents.getColumnIndex("hasliked")));
			}
			if (-1 != socialContents.getColumnIndex("comment")) {
				Log.d(TAG, "\t# of comments = " + socialContents.getInt(socialContents.getColumnIndex("comment")));
			}
			if (-1 != socialContents.getColumnIndex("tagged")) {
				Log.d(TAG, "\t# of tagged friends = " + socialContents.getInt(socialContents.getColumnIndex("tagged")));
			}
			if (-1 != socialContents.getColumnIndex("viewed_in_messaging_app")) {
				Log.d(TAG, "\tviewed_in_messaging_app = " + socialContents.getInt(socialContents.getColumnIndex("viewed_in_messaging_app")));
			}
            if (-1 != socialContents.getColumnIndex("media_url")) {
                Log.d(TAG, "\tMedia URL = " + socialContents.getString(socialContents.getColumnIndex("media_url")));
            }
            if (-1 != socialContents.getColumnIndex("mediathumb_url")) {
                Log.d(TAG, "\tThumb URL = " + socialContents.getString(socialContents.getColumnIndex("mediathumb_url")));
            }
            if (-1 != socialContents.getColumnIndex("place_id")) {
				Log.d(TAG, "\tPlace ID = " + socialContents.getString(socialContents.getColumnIndex("place_id")));
			}
			if (-1 != socialContents.getColumnIndex("name")) {
				Log.d(TAG, "\tPlace Name = " + socialContents.getString(socialContents.getColumnIndex("name")));
			}
		}

		// move back to before the first row
		socialContents.moveToPosition(-1);
	}


	/**
	 * Utility method to dump social posts cursor.
	 */
	private void dumpSocialPostsCursor(Cursor socialPosts) {
        // move to before the first row
        socialPosts.moveToPosition(-1);

        while (socialPosts.moveToNext()) {
            Log.d(TAG, "Content:");
            if (-1 != socialPosts.getColumnIndex("contact_id")) {
                Log.d(TAG, "\tcontact_id = " + socialPosts.getString(socialPosts.getColumnIndex("contact_id")));
            }
            if (-1 != socialPosts.getColumnIndex("post_id")) {
                Log.d(TAG, "\tpost_id = " + socialPosts.getString(socialPosts.getColumnIndex("post_id")));
            }
            if (-1 != socialPosts.getColumnIndex("actor_source")) {
                Log.d(TAG, "\tactor_source = " + socialPosts.getString(socialPosts.getColumnIndex("actor_source")));
            }
            if (-1 != socialPosts.getColumnIndex("actor_id")) {
                // actor_id is read as a long while the other post columns are read as strings.
                Log.d(TAG, "\tactor_id = " + socialPosts.getLong(socialPosts.getColumnIndex("actor_id")));
            }
            if (-1 != socialPosts.getColumnIndex("likes_ids")) {
                Log.d(TAG, "\tlikes_ids = " + socialPosts.getString(socialPosts.getColumnIndex("likes_ids")));
            }
            if (-1 != socialPosts.getColumnIndex("comments_list")) {
                Log.d(TAG, "\tcomments_list = " + socialPosts.getString(socialPosts.getColumnIndex("comments_list")));
            }
            if (-1 != socialPosts.getColumnIndex("tagged_ids")) {
                Log.d(TAG, "\ttagged_ids = " + socialPosts.getString(socialPosts.getColumnIndex("tagged_ids")));
            }
        }

        // move back to before the first row
        socialPosts.moveToPosition(-1);
	}


    /**
     * Writes each array as space-separated items in braces, so projection {"name","place_id"} logs
     * as "{ name place_id }" and an empty array logs as "{ }". A null array prints "(null)", while
     * a null selection or sortOrder prints as "null" through string concatenation.
     */
    private void dumpArguments(String method, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, method + " = " + uri.toString());
        if (null != projection) {
            String projectionString = "{ ";
            for (String currentProjection : projection) {
                projectionString += currentProjection + " ";
            }
            projectionString += "}";

            Log.d(TAG, "\tprojection = " + projectionString);
        } else {
            Log.d(TAG, "\tprojection = (null)");
        }
        Log.d(TAG, "\tselection = " + selection);
        if (null != selectionArgs) {
            String selectionArgsString = "{ ";
            for (String currentSelectionArg : selectionArgs) {
                selectionArgsString += currentSelectionArg + " ";
            }
            selectionArgsString += "}";
            Log.d(TAG, "\tselectionArgs = " + selectionArgsString);
        } else {
            Log.d(TAG, "\tselectionArgs = (null)");
        }
        Log.d(TAG, "\tsortOrder = " + sortOrder);
    }
}
