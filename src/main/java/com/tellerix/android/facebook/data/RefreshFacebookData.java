/*
 * Pulls friends, users, identities, posts, comments, notifications, events, albums, news-feed
 * posts and images from FacebookWebAPI and mirrors them into the content provider under the
 * authority com.tellerix.android.facebook.provider. Most methods follow the same path: fetch a
 * Cursor or JSONArray from the web API, turn each row into ContentValues with
 * INQFacebookContract.Tables.fillConentVaules for the target table's columns, queue
 * ContentProviderOperations, and apply them in one batch, or in several once more than 100 are
 * queued. Deletes are usually queued ahead of the inserts that replace them, so each batch swaps
 * out a slice of a table. Many flows end with refreshFriendsIds, refreshUsers or refreshIdentities
 * so that ids referenced by new rows get user rows, and the post refreshes first resolve the
 * current uid through ensureCurrentIdIsValid. Remote and batch failures are mostly logged rather
 * than thrown, while AuthenticationFailure propagates to callers.
 */
package com.tellerix.android.facebook.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookNewsFeed;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.util.CursorReadHelper;
import com.tellerix.android.facebook.util.CursorUtils;
import com.tellerix.android.facebook.util.JSONCursor;
import com.tellerix.android.facebook.util.OperationExecutionTimes;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.util.DbUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible to refresh FB data through API
 */
public class RefreshFacebookData {

	private static final String TAG = RefreshFacebookData.class.getSimpleName();
	/**
	 * Upper bound on ids per refreshPosts call made by refreshPostsInChunks.
	 */
	private static final int MAX_USERS_PER_REQUEST = 10;
	/**
	 * 93 days in seconds (60*60*24*93 = 8,035,200); refreshEventsAndUsers subtracts it from the
	 * current Unix time in seconds to get the lower bound passed to getEvents.
	 */
	private static final int MAX_EVENTS_TIME_AGO = 60 * 60 * 24 * 93; // 93 days
	/**
	 * Per-user cap handed to getLatestPost and getLatestNotifications by refreshPosts(Context,
	 * List).
	 */
	public static final int MAX_POSTS_PER_USER = 15;
	private static final boolean DEBUG = false;

	/**
	 * Refreshes every friend by passing a null id list to refreshUsers; an IOException is logged
	 * and dropped, while AuthenticationFailure still reaches the caller.
	 */
	public static void refreshFriends(final Context context)
			throws AuthenticationFailure {
		try {
			RefreshFacebookData.refreshUsers(context, null);
		} catch (IOException e) {
			Log.e(TAG, "JSON exception");
		}
	}

	/**
	 * Returns the uid of the signed-in account, read from the currentuser table when the stored
	 * hash_key equals the SHA-1 hex of the current token, and otherwise refetched from the web API
	 * and inserted as a new row. Returns -1 when no row exists and the fetch fails with
	 * IOException; if a row exists but the refetch fails, the stored uid is returned.
	 */
	public static long ensureCurrentIdIsValid(final Context context)
			throws AuthenticationFailure {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("content");
		uriBuilder.authority("com.tellerix.android.facebook.provider");
		String table = "currentuser/";
		uriBuilder.path(table);

		// get current user from our local DB
		String storedHashKey = null;
		long currentUserId = -1;
		Cursor curCurrentUser = context.getContentResolver().query(
				uriBuilder.build(), null, "ntype='FB'", null, null);

		// The ntype='FB' selection limits the query to this network's row, and only the first
		// returned row is read.
		if (curCurrentUser != null && curCurrentUser.moveToFirst()) {
			storedHashKey = curCurrentUser.getString(curCurrentUser
					.getColumnIndex("hash_key"));

			currentUserId = curCurrentUser.getLong(curCurrentUser
					.getColumnIndex("uid"));
		}
		if (curCurrentUser != null) {
			curCurrentUser.close();
		}

		// A missing hash, or one that differs from the hash of the token now in use, means the
		// stored uid is not reused without asking the web API again.
		if (storedHashKey == null
				|| !FacebookLib.getSHA1Hex(FacebookWebAPI.getToken()).equals(
						storedHashKey)) {
			// we have to get it from facebook and then
			// insert it to our DB
			try {
				Pair<Long, String> currentUserPair = FacebookWebAPI
						.getCurrentUserInfo();
				long id = currentUserPair.first;
				String name = currentUserPair.second;
				ContentValues v = new ContentValues();
				v.put("uid", id);
				v.put("username", name);
				// The hash of the token is stored rather than the token, and it is what the
				// comparison above checks on the next call.
				v.put("hash_key",
						FacebookLib.getSHA1Hex(FacebookWebAPI.getToken()));
				Uri uri = context.getContentResolver().insert(
						uriBuilder.build(), v);
				Log.d(TAG, "Current uid got from FB: " + id + " " + name
						+ " uri: " + uri);
				currentUserId = id;
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return currentUserId;
	}

	/**
	 * Fetches identity records for the given ids in one request and stores them; a null list does
	 * nothing.
	 */
	public static void refreshIdentities(Context context,
			List<Long> indentitiesIds) throws IOException, AuthenticationFailure {
		if (indentitiesIds != null) {
			JSONArray newIdentitiesList = FacebookWebAPI
					.getIdentities(indentitiesIds);
			insertIdentities(context, newIdentitiesList);
		}
	}

	/**
	 * Queues one insert per cursor row into the identity table and applies the remainder after
	 * recording the execution time. The do/while reads the current row before advancing, so it
	 * depends on CursorUtils.initialize returning either null or a cursor already on a row.
	 */
	public static void insertIdentities(Context context, Cursor cursor) {
		cursor = CursorUtils.initialize(cursor);
		if (cursor != null) {
			Uri uri = UriUtils.buildIdentitiesUri();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					cursor.getCount());
			Set<String> columns = INQFacebookContract.Tables
					.getTableColumns(INQFacebookContract.Tables.IdentityTable.class);
			do {
				ContentValues ident = new ContentValues();
				INQFacebookContract.Tables.fillConentVaules(ident, columns.iterator(), cursor);

				ops.add(ContentProviderOperation.newInsert(uri).withValues(ident)
						.build());
				// More than 100 means the flush happens on the 101st queued insert; applyBatch
				// also empties the list.
				if (ops.size() > 100) {
					applyBatch(context, ops);
				}
			} while (cursor.moveToNext());
			cursor.close();
			// The timestamp is recorded before the final batch runs, so it is set even if that
			// batch throws.
			OperationExecutionTimes.setOperationExecutionTime(context,
					"refreshIdentties");
			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch(
							"com.tellerix.android.facebook.provider", ops);
				} catch (RemoteException e) {
					Log.d(TAG, e.getMessage());
				} catch (OperationApplicationException e) {
					Log.d(TAG, e.getMessage());
				}
				ops.clear();
			}
		}
	}

	/**
	 * Wraps a non-empty JSON array in a JSONCursor and stores its elements as identities; null or
	 * empty arrays are ignored.
	 */
	public static void insertIdentities(Context context, JSONArray array) {
		if (array != null && array.length() != 0) {
			Cursor cursor = new JSONCursor(array);
			insertIdentities(context, cursor);
			cursor.close();
		}
	}

	/**
	 * Applies the queued operations and empties the list even when the batch throws, so callers
	 * can keep appending to the same list.
	 */
	private static void applyBatch(Context context,
			ArrayList<ContentProviderOperation> ops) {
		try {
			context.getContentResolver().applyBatch(
					"com.tellerix.android.facebook.provider", ops);
		} catch (RemoteException e) {
			Log.d(TAG, e.getMessage());
		} catch (OperationApplicationException e) {
			Log.d(TAG, e.getMessage());
		}
		ops.clear();
	}

	/**
	 * With a null id list, fetches all friends and records a full refresh; otherwise fetches only
	 * the listed users. The friend-id table is refreshed afterwards only when the web call
	 * produced a cursor. A JSONException from the friends call returns before that step, while the
	 * selected-users branch lets its exceptions propagate.
	 */
	public static void refreshUsers(Context context, List<Long> usersIds)
			throws IOException, AuthenticationFailure {
		Cursor cursor = null;
		boolean allUsers = usersIds == null;
		if (allUsers) {
			try {
				cursor = CursorUtils.initialize(FacebookWebAPI.getFriends());
				insertUsers(context, cursor, true);
			} catch (JSONException e) {
				Log.e(TAG, "JSON exception");
				return;
			}
		} else {
			cursor = CursorUtils.initialize(FacebookWebAPI.getUsers(usersIds));
			insertUsers(context, cursor, false);
		}
		// insertUsers has already closed this cursor; only the null test on the reference matters
		// here.
		if (cursor != null) {
			refreshFriendsIds(context);
		}

	}

	/**
	 * Same flow as insertIdentities, for the user table: one insert per row, a flush once more
	 * than 100 are queued, the remainder applied last. The flag only picks the execution-time key
	 * that is recorded, refreshAllUsers or refreshSelectedUsers.
	 */
	public static void insertUsers(Context context, Cursor cursor,
			boolean hasRefreshedAllFriendsUser) {
		cursor = CursorUtils.initialize(cursor);
		if (cursor != null) {
			Uri uri = UriUtils.buildUsersUri();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			Set<String> columns = INQFacebookContract.Tables
					.getTableColumns(INQFacebookContract.Tables.UserTable.class);
			do {
				ContentValues u = new ContentValues();
				INQFacebookContract.Tables.fillConentVaules(u, columns.iterator(), cursor);
				ops.add(ContentProviderOperation.newInsert(uri).withValues(u).build());
				// Inline version of applyBatch: the list is emptied whether or not the batch
				// succeeded.
				if (ops.size() > 100) {
					try {
						context.getContentResolver().applyBatch(
								"com.tellerix.android.facebook.provider", ops);
					} catch (RemoteException e) {
						Log.d(TAG, e.getMessage());
					} catch (OperationApplicationException e) {
						Log.d(TAG, e.getMessage());
					}
					ops.clear();
				}
			} while (cursor.moveToNext());
			cursor.close();
			OperationExecutionTimes.setOperationExecutionTime(context,
					hasRefreshedAllFriendsUser ? "refreshAllUsers"
							: "refreshSelectedUsers");
			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch(
							"com.tellerix.android.facebook.provider", ops);
				} catch (RemoteException e) {
					Log.d(TAG, e.getMessage());
				} catch (OperationApplicationException e) {
					Log.d(TAG, e.getMessage());
				}
				ops.clear();
			}
		}

	}

	/**
	 * JSON array overload; it always records the refreshSelectedUsers time because it passes
	 * false.
	 */
	public static void insertUsers(Context context, JSONArray users) {
		if (users != null && users.length() != 0) {
			Cursor cursor = new JSONCursor(users);
			insertUsers(context, cursor, false);
			cursor.close();
		}
	}

	/**
	 * Refreshes friend ids first, then downloads friends page by page, 50 at a time, applying one
	 * batch per page. Paging continues only while a page returns exactly the limit: for 120
	 * friends the pages hold 50, 50 and 20, and the third page ends the loop. The refreshAllUsers
	 * time is recorded after the loop however it ended.
	 */
	public static void refreshFriendsInterlaced(Context context)
			throws IOException, AuthenticationFailure {
		Cursor cursor = null;
		Uri uri = UriUtils.buildUsersUri();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Set<String> columns = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.UserTable.class);
		int limit = 50;
		int offset = 0;
		refreshFriendsIds(context);
		do {
			int count = 0;
			try {
				cursor = CursorUtils.initialize(FacebookWebAPI
						.getFriendsInPages(null, limit, offset));
				// A null cursor stops paging before anything is queued for this round.
				if (cursor == null) {
					break;
				}
				do {
					ContentValues u = new ContentValues();
					INQFacebookContract.Tables.fillConentVaules(u,
							columns.iterator(), cursor);
					ops.add(ContentProviderOperation.newInsert(uri).withValues(u)
							.build());
				} while (cursor.moveToNext());
				// Each page is applied on its own, so pages written earlier stay stored if a later
				// one fails.
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", ops);
				ops.clear();
				// count is set only after the batch is applied. A failed batch therefore leaves
				// count at 0, which ends the loop.
				count = cursor.getCount();
				// offset advances by one per page, not by the number of rows read.
				++offset;
			} catch (RemoteException e) {
				Log.d(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				Log.d(TAG, e.getMessage());
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// A JSONException from the page request also leaves count at 0, so it ends paging the
			// same way.
			if (count != limit) {
				break;
			}
		} while (true);
		OperationExecutionTimes.setOperationExecutionTime(context,
				"refreshAllUsers");
	}

	/**
	 * Replaces the favorite-friends table with the top friends returned by the web API. The clear
	 * and the inserts are queued first but applied only after the users for those friends and the
	 * friend-id table are refreshed, so favorite rows are written once their users are stored. An
	 * IOException during the user refresh abandons the queued favorites.
	 */
	public void setTopFriendsAsFavorites(Context context, int topFriendsCount)
			throws IOException, AuthenticationFailure {
		Cursor cur = FacebookWebAPI.getTopFriends(topFriendsCount);
		cur = CursorUtils.initialize(cur);
		if (cur != null) {
			Uri uri = UriUtils.buildFavoriteFriendsUri();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// clean up the table
			ops.add(ContentProviderOperation.newDelete(uri).build());

			Set<String> columns = INQFacebookContract.Tables
					.getTableColumns(INQFacebookContract.Tables.FavoriteFriendsTable.class);
			List<Long> topFriendsIds = new ArrayList<Long>();
			do {
				ContentValues friend = new ContentValues();

				INQFacebookContract.Tables.fillConentVaules(friend, columns.iterator(), cur);
				// The uid is collected separately so that the matching user rows can be fetched
				// below.
				long id = cur.getLong(cur.getColumnIndex("uid"));
				topFriendsIds.add(id);

				ops.add(ContentProviderOperation.newInsert(uri)
						.withValues(friend).build());
			} while (cur.moveToNext());
			// The cursor is released before the network calls below.
			cur.close();
			cur = null;

			// check if we have all friends in user table
			// if not, download
			try {
				refreshUsers(context, topFriendsIds);
			} catch (IOException e) {
				Log.e(TAG, "JSON exception");
				return;
			}

			// now let's put data in local DB
			refreshFriendsIds(context);

			try {
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", ops);
			} catch (RemoteException e) {
				Log.d(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				Log.d(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Queries a single user row by id and returns true only when the provider returns at least one
	 * row, false for a null cursor or an empty one. Each call is a separate provider query;
	 * refreshPosts(Context, List, long, long) makes up to three per post.
	 */
	public static boolean isUserInLocalDb(final Context context,
			final long userId) {
		final Cursor curUser = context.getContentResolver().query(
				UriUtils.buildQueryUserUri(userId), null, null,
				null, null);
		if (curUser == null) {
			return false;
		} else if (curUser.moveToFirst()) {
			curUser.close();
			return true;
		} else {
			curUser.close();
			return false;
		}
	}

	/**
	 * Splits the ids into consecutive groups of MAX_USERS_PER_REQUEST and runs refreshPosts on
	 * each in order; 23 ids give calls with 10, 10 and 3 ids, and an empty list makes no calls.
	 */
	public void refreshPostsInChunks(Context context, List<Long> sourcesIds)
			throws IOException, JSONException, AuthenticationFailure {
		final int sourcesIdsCount = sourcesIds.size();
        for (int offset = 0; offset < sourcesIdsCount; offset += MAX_USERS_PER_REQUEST){
            List<Long> sourcesIdsChunk = new ArrayList<Long>();
            // The break stops the last group at the end of the list.
            for (int i = 0; i < MAX_USERS_PER_REQUEST; i++) {
                if (offset + i >= sourcesIdsCount){
                    break;
                }
                sourcesIdsChunk.add(sourcesIds.get(offset+i));
            }
            refreshPosts(context, sourcesIdsChunk);
        }
	}
	/**
	 * Refreshes posts for the given sources with one caller-supplied since time for every source
	 * and a caller-supplied limit. Each source's latest posts are deleted first, then the
	 * downloaded posts, their media and any missing users are inserted, and unused media is
	 * purged, all in one batch applied at the end.
	 */
	public void refreshPosts(Context context, List<Long> sourcesIds, long since, long limit)
			throws IOException, JSONException, AuthenticationFailure {

		// Rejects a null or empty list, and any null or negative id, before any network or
		// provider call.
		if (sourcesIds == null || sourcesIds.isEmpty()) {
			throw new IllegalArgumentException(
					"invalid sourceIds list: null or empty");
		}
		Map<Long, Long> userid2since = new HashMap<Long, Long>();
		for (Long userId : sourcesIds) {
			if (userId == null || userId < 0) {
				throw new IllegalArgumentException(
						"invalid sourceId found in the sourceIds list: should be not null");
			}
			userid2since.put(userId, Long.valueOf(since));
		}
		// Resolves, and possibly refetches, the current uid that getLatestPost takes as its first
		// argument.
		long currentUserId = ensureCurrentIdIsValid(context);
		ArrayList<ContentProviderOperation> refreshDBOperations = new ArrayList<ContentProviderOperation>();
		JSONCursor latestPostsCursor = FacebookWebAPI.getLatestPost(
				currentUserId, sourcesIds, userid2since, limit);

		// These deletes are queued even if no posts come back, so an empty download still clears
		// each source's latest posts.
		for (Long userId : sourcesIds) {
			refreshDBOperations.add(ContentProviderOperation
					.newDelete(UriUtils.buildLatestPostUri(userId)).build());
		}
		if (latestPostsCursor != null && latestPostsCursor.moveToFirst()) {

			Set<String> columns = INQFacebookContract.Tables
					.getTableColumns(INQFacebookContract.Tables.StreamTable.class);
			// _id is dropped from the column set so any _id in the downloaded row is not written.
			columns.remove("_id");
			final int sourceIdColumnIdx = latestPostsCursor
					.getColumnIndex("source_id");
			final int targetIdColumnIdx = latestPostsCursor
					.getColumnIndex("target_id");
			final int actorIdColumnIdx = latestPostsCursor
					.getColumnIndex("actor_id");

			Set<Long> unknownUsersIds = new HashSet<Long>();
			final Uri postsUri = UriUtils.buildPostUri();

			do {
				// A null source, actor or target becomes 0, which the checks below treat as no
				// user.
				long sourceId = latestPostsCursor.isNull(sourceIdColumnIdx) ? 0
						: latestPostsCursor.getLong(sourceIdColumnIdx);
				long actorId = latestPostsCursor.isNull(actorIdColumnIdx) ? 0
						: latestPostsCursor.getLong(actorIdColumnIdx);
				long targetId = latestPostsCursor.isNull(targetIdColumnIdx) ? 0
						: latestPostsCursor.getLong(targetIdColumnIdx);
				ContentValues values = new ContentValues();

				INQFacebookContract.Tables.fillConentVaules(values, columns.iterator(),
						latestPostsCursor);
				refreshDBOperations.add(ContentProviderOperation
						.newInsert(postsUri).withValues(values).build());
				insertMedia(context, latestPostsCursor, refreshDBOperations,
						unknownUsersIds);
				// Each non-zero id without a local user row is collected once; the set test runs
				// after the provider query, so repeated ids are still queried.
				if (sourceId != 0 && !isUserInLocalDb(context, sourceId)
						&& !unknownUsersIds.contains(sourceId)) {
					unknownUsersIds.add(Long.valueOf(sourceId));
				}
				if (actorId != 0 && !isUserInLocalDb(context, actorId)
						&& !unknownUsersIds.contains(actorId)) {
					unknownUsersIds.add(Long.valueOf(actorId));
				}
				if (targetId != 0 && !isUserInLocalDb(context, targetId)
						&& !unknownUsersIds.contains(targetId)) {
					unknownUsersIds.add(Long.valueOf(targetId));
				}

			} while (latestPostsCursor.moveToNext());
			// One request fetches all missing users, and their inserts join the same batch as the
			// posts.
			Cursor cursor = FacebookWebAPI.getUsers(unknownUsersIds);
			if (cursor != null && cursor.moveToFirst()) {
				Set<String> userTableColumns = INQFacebookContract.Tables
						.getTableColumns(INQFacebookContract.Tables.UserTable.class);
				final Uri usersUri = UriUtils.buildUsersUri();
				do {
					ContentValues v = new ContentValues();
					INQFacebookContract.Tables.fillConentVaules(v, userTableColumns.iterator(),
							cursor);
					if (v != null) {
						refreshDBOperations.add(ContentProviderOperation
								.newInsert(usersUri).withValues(v).build());
					}

				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		if (latestPostsCursor != null) {
			latestPostsCursor.close();
		}

		// Unused media is removed after the media deletes and inserts queued above, as the last
		// step of the batch.
		refreshDBOperations.add(ContentProviderOperation.newDelete(
				UriUtils.buildUnusedMediaUri()).build());

		if (refreshDBOperations.size() > 0) {
			try {
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", refreshDBOperations);
			} catch (RemoteException e) {
				Log.d(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Refreshes posts, post counters, the current user's likes and comments, and notifications for
	 * the given sources, each source starting from the newest updated_time stored locally.
	 * Everything is queued into one operation list and applied in one batch at the end, after a
	 * delete of old posts for these sources and of unused media. Invalid input throws
	 * IllegalArgumentException; batch failures are only logged.
	 */
	@SuppressWarnings("unchecked")
	public void refreshPosts(Context context, List<Long> sourcesIds)
			throws IOException, JSONException, AuthenticationFailure {

		if (sourcesIds == null || sourcesIds.isEmpty()) {
			throw new IllegalArgumentException(
					"invalid sourceIds list: null or empty");
		}

		long currentUserId = ensureCurrentIdIsValid(context);
		/**
		 * sort out which entries are newer than ones in DB
		 */
		ArrayList<ContentProviderOperation> refreshDBOperations = new ArrayList<ContentProviderOperation>();
		// Per-source since values come from the post table rather than from an argument; sources
		// with no stored posts do not appear in the map.
		Map<Long, Long> userid2since = getMapUserIdAndLatestUpdatedTime(context,
				sourcesIds);

		JSONCursor latestPostsCursor = FacebookWebAPI.getLatestPost(
				currentUserId, sourcesIds, userid2since, MAX_POSTS_PER_USER);
		final Uri postsUri = UriUtils.buildPostUri();
		// Post ids downloaded in this call; used further down to skip counter updates for posts
		// whose inserted row already carries fresh counts.
		Set<String/* post_id */> uniquePostsInCursor = new HashSet<String>();
		if (latestPostsCursor != null && latestPostsCursor.moveToFirst()) {

			// A copy of the column set is made before _id is removed from it.
			Set<String> postable = new HashSet<String>(
					INQFacebookContract.Tables
							.getTableColumns(INQFacebookContract.Tables.StreamTable.class));
			postable.remove("_id");
			final int sourceIdColumnIdx = latestPostsCursor
					.getColumnIndex("source_id");
			final int targetIdColumnIdx = latestPostsCursor
					.getColumnIndex("target_id");
			final int actorIdColumnIdx = latestPostsCursor
					.getColumnIndex("actor_id");

			Set<Long> unknownUsersIds = new HashSet<Long>();

			do {
				long sourceId = latestPostsCursor.isNull(sourceIdColumnIdx) ? 0
						: latestPostsCursor.getLong(sourceIdColumnIdx);
				long actorId = latestPostsCursor.isNull(actorIdColumnIdx) ? 0
						: latestPostsCursor.getLong(actorIdColumnIdx);
				long targetId = latestPostsCursor.isNull(targetIdColumnIdx) ? 0
						: latestPostsCursor.getLong(targetIdColumnIdx);
				ContentValues post = new ContentValues();

				INQFacebookContract.Tables.fillConentVaules(post, postable.iterator(),
						latestPostsCursor);
				uniquePostsInCursor
						.add(latestPostsCursor
								.getString(latestPostsCursor
										.getColumnIndex("post_id")));
				refreshDBOperations.add(ContentProviderOperation
						.newInsert(postsUri).withValues(post).build());
				insertMedia(context, latestPostsCursor, refreshDBOperations,
						unknownUsersIds);
				// All three ids are added unconditionally, including 0 for empty columns; ids that
				// already have a user row are removed after the loop with one provider query.
				unknownUsersIds.add(sourceId);
				unknownUsersIds.add(actorId);
				unknownUsersIds.add(targetId);

			} while (latestPostsCursor.moveToNext());
			// The set becomes an array whose comma-joined values form the query's selection; every
			// uid the query returns is removed, leaving only users with no local row.
			Cursor existingUserIds = getExisingUsersIds(context, unknownUsersIds
					.toArray(new Long[] {}));
			if (existingUserIds.moveToFirst()) {
				do {
					Long existedUserId = existingUserIds.getLong(existingUserIds
							.getColumnIndex("uid"));
					unknownUsersIds.remove(existedUserId);
				} while (existingUserIds.moveToNext());
			}

			existingUserIds.close();

			// Fetches the remaining unknown users in one request.
			Cursor cursor = FacebookWebAPI.getUsers(unknownUsersIds);
			if (cursor != null && cursor.moveToFirst()) {
				Set<String> userTableColumns = INQFacebookContract.Tables
						.getTableColumns(INQFacebookContract.Tables.UserTable.class);
				final Uri usersUri = UriUtils.buildUsersUri();
				do {
					ContentValues v = new ContentValues();
					INQFacebookContract.Tables.fillConentVaules(v, userTableColumns.iterator(),
							cursor);
					if (v != null) {
						refreshDBOperations.add(ContentProviderOperation
								.newInsert(usersUri).withValues(v).build());
					}

				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		// The post cursor's custom data maps each source uid to a map from post id to its
		// following data (counts, whether the current user liked the post, that user's comments);
		// without a cursor an empty map is used and this section queues nothing.
		Map<Long, Map<String, FacebookWebAPI.PostFollowingData>> notUpdatedPosts = latestPostsCursor == null ? Collections
				.<Long, Map<String, FacebookWebAPI.PostFollowingData>> emptyMap()
				: (Map<Long, Map<String, FacebookWebAPI.PostFollowingData>>) latestPostsCursor
						.getCustomData();

		for (Long notUpdatedUserId : notUpdatedPosts.keySet()) {
			Map<String, FacebookWebAPI.PostFollowingData> notUpdatedUserPosts = notUpdatedPosts
					.get(notUpdatedUserId);
			// Per source, a delete on the not-existing-posts URI gets two selection arguments: the
			// uid, and the post ids joined as quoted values, so ids a and b give "a","b".
			refreshDBOperations.add(ContentProviderOperation
					.newDelete(UriUtils.buildNotExistingPostsUri())
					.withSelection(
							null,
							new String[] { String.valueOf(notUpdatedUserId),
									"\"" //$NON-NLS-1$
											+ TextUtils.join("\",\"", notUpdatedUserPosts.keySet()) //$NON-NLS-1$
											+ "\"" //$NON-NLS-1$
							}).build());

			for (String postId : notUpdatedUserPosts.keySet()) {
				FacebookWebAPI.PostFollowingData followingData = notUpdatedUserPosts
						.get(postId);
				if (followingData != null) {
					// in case post is newly downloaded, it is already with
					// updated
					// values, so no need to update
					if (!uniquePostsInCursor.contains(postId)) {
						// Only posts that were not downloaded in this call get their like and
						// comment counts updated, with the post id passed as the selection.
						values = new ContentValues();
						values.put("likes_dot_count",
								followingData.likesCount);
						values.put(
								"comments_dot_count",
								followingData.commentsCount);
						refreshDBOperations
								.add(ContentProviderOperation
										.newUpdate(UriUtils.buildUpdatePostUri())
										.withSelection(postId, null)
										.withValues(values).build());
					}

					// if user liked it, update also POST_LIKE
					if (followingData.userLikes) {
						// The like is stored as a synthetic post row whose post_id is like_
						// followed by the liked post's id, with the current user as actor, the
						// post's source uid as both source and target, and the current second as
						// both times.
						values.clear();

						values.put(
								"attachment_dot_fb_object_type",
								"interaction_like");
						values.put(
								"attachment_dot_fb_object_id",
								postId);
						values.put(
								"post_id",
								"like_" + postId); //$NON-NLS-1$
						values.put(
								"source_id",
								notUpdatedUserId);
						values.put(
								"target_id",
								notUpdatedUserId);
						values.put(
								"actor_id",
								currentUserId);
						values.put(
								"created_time",
								System.currentTimeMillis() / 1000); // seconds
						values.put(
								"updated_time",
								System.currentTimeMillis() / 1000); // seconds

						refreshDBOperations.add(ContentProviderOperation
								.newInsert(UriUtils.buildPostUri())
								.withValues(values).build());

					}

					// insert comments to DB
					for (FacebookWebAPI.PostFollowingData.Comment comment : followingData.userComments) {
						// Each comment by the current user becomes a synthetic post row with
						// post_id comment_ plus the comment id, the current user as source, the
						// post's source uid as target and the comment time as both timestamps.
						values.clear();
						values.put(
								"message",
								comment.text);
						// use attachment to store the communication type,
						// instead of creating a new table just for it
						values.put(
								"attachment_dot_fb_object_type",
								"interaction_comment");
						values.put(
								"attachment_dot_fb_object_id",
								postId);
						values.put(
								"post_id",
								"comment_" + comment.id); //$NON-NLS-1$
						values.put(
								"source_id",
								Long.valueOf(currentUserId));
						values.put(
								"target_id",
								notUpdatedUserId);
						values.put(
								"created_time",
								comment.time);
						values.put(
								"updated_time",
								comment.time);

						refreshDBOperations.add(ContentProviderOperation
								.newInsert(UriUtils.buildPostUri())
								.withValues(values).build());
					}
				}
			}
		}
		if (latestPostsCursor != null) {
			latestPostsCursor.close();
		}

		// load the notifications
		Log.d(TAG, "Refreshing notifications"); //$NON-NLS-1$
		// Notifications use the same sources and since map, and the same per-user cap, as posts.
		JSONCursor latestNotificationsCursor = FacebookWebAPI
				.getLatestNotifications(sourcesIds, userid2since,
						MAX_POSTS_PER_USER);
		Log.d( TAG, "Notifications = " + (latestNotificationsCursor == null ? 0 : latestNotificationsCursor.getCount())); //$NON-NLS-1$
		CursorReadHelper cr = null;
		if (latestNotificationsCursor != null) {
			try {
				if (latestNotificationsCursor.moveToFirst()) {
					cr = new CursorReadHelper(latestNotificationsCursor);
					do {
						values.clear();

						String body_text = cr.getString("body_text", ""); //$NON-NLS-1$ //$NON-NLS-2$
						String title_text = cr.getString("title_text", ""); //$NON-NLS-1$ //$NON-NLS-2$
						// A notification with both body and title empty is skipped; any other is
						// stored as a post row typed notification in
						// attachment_dot_fb_object_type.
						if (!TextUtils.isEmpty(body_text)
								|| !TextUtils.isEmpty(title_text)) {
							values.put(
									"message",
									body_text);
							values.put(
									"attachment_dot_description",
									title_text);
							values.put(
									"attachment_dot_fb_object_type",
									"notification");
							values.put(
									"attachment_dot_fb_object_id",
									cr.getString("object_id")); //$NON-NLS-1$
							values.put(
									"attachment_dot_name",
									cr.getString("object_type")); //$NON-NLS-1$
							// Missing notification, sender or recipient ids fall back to -1, which
							// gives post ids such as notification_-1, and missing times fall back
							// to the current second.
							values.put(
									"post_id",
									"notification_" //$NON-NLS-1$
											+ cr.getLong("notification_id", -1)); //$NON-NLS-1$
							values.put(
									"attachment_dot_href",
									cr.getString("href")); //$NON-NLS-1$
							values.put(
									"source_id",
									cr.getLong("sender_id", -1)); //$NON-NLS-1$
							values.put(
									"target_id",
									cr.getLong("recipient_id", -1)); //$NON-NLS-1$
							values.put(
									"created_time",
									cr.getLong("created_time", //$NON-NLS-1$
											System.currentTimeMillis() / 1000)); // seconds
							values.put(
									"updated_time",
									cr.getLong(
											"updated_time", System.currentTimeMillis() / 1000)); // seconds //$NON-NLS-1$
							// Photo notifications additionally keep the aid value in the
							// attribution column.
							if (!TextUtils.isEmpty(cr.getString("object_type")) //$NON-NLS-1$
									&& "photo".equals(cr.getString("object_type"))) { //$NON-NLS-1$
								Log.d(TAG,
										"Adding photo detials" //$NON-NLS-1$
												+ cr.getString("aid")); //$NON-NLS-1$
								values.put(
										"attribution",
										cr.getString("aid")); //$NON-NLS-1$
							}

							refreshDBOperations.add(ContentProviderOperation
									.newInsert(UriUtils.buildPostUri())
									.withValues(values).build());
							Log.d(TAG, "notification inserted: " + cr.getLong("notification_id", -1) + ", " + cr.getString("title_text") + ", " + cr.getLong("sender_id", -1)); //$NON-NLS-1$
						}
					} while (latestNotificationsCursor.moveToNext());

				}
			} finally {
				// The finally block closes the cursor even when reading a row throws.
				if (latestNotificationsCursor != null) {
					latestNotificationsCursor.close();
					latestNotificationsCursor = null;
				}
			}
		}

		// Source uids are passed as string selection arguments to the old-posts delete, leaving
		// the provider to apply them.
		String[] sourceUIdsArray = new String[sourcesIds.size()];
		for (int i = 0; i < sourceUIdsArray.length; i++) {
			sourceUIdsArray[i] = sourcesIds.get(i).toString();
		}
		refreshDBOperations.add(ContentProviderOperation.newDelete(
				UriUtils.buildDeleteOldPosts()).withSelection(null,
				sourceUIdsArray).build());

		// Unused media is purged last, after every media delete and insert queued above.
		refreshDBOperations.add(ContentProviderOperation.newDelete(
				UriUtils.buildUnusedMediaUri()).build());

		if (refreshDBOperations.size() > 0) {
			try {
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", refreshDBOperations);
			} catch (RemoteException e) {
				Log.d(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Returns the provider's cursor of user rows for the given ids; the ids are joined with commas
	 * and sent as the selection string, so 5 and 7 become 5,7, and the URI decides how that string
	 * is applied.
	 */
	public static Cursor getExisingUsersIds(final Context context,
			final Long[] userIds) {
		return context.getContentResolver().query(
				UriUtils.buildUsersExistingUri(), null,
				TextUtils.join(",", userIds), null, null); //$NON-NLS-1$
	}

	/**
	 * Builds a map from uid to its newest stored post time by querying post/latest/updated_time/
	 * with the comma-joined source ids as selection; each returned row adds its uid and time
	 * columns, and a later row with the same uid overwrites an earlier one.
	 */
	private Map<Long, Long> getMapUserIdAndLatestUpdatedTime(Context context,
			List<Long> sourcesIds) {
		// latest times
		final Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("content"); //$NON-NLS-1$
		uriBuilder.authority("com.tellerix.android.facebook.provider"); //$NON-NLS-1$
		uriBuilder.path("post/latest/updated_time/"); //$NON-NLS-1$

		final Cursor latestPosts = context.getContentResolver().query(
				uriBuilder.build(), null, TextUtils.join(",", sourcesIds),
				null, null); //$NON-NLS-1$

		Map<Long, Long> userid2since;
		try {
			userid2since = new HashMap<Long, Long>();
			latestPosts.moveToFirst();
			while (!latestPosts.isAfterLast()) {
				userid2since
						.put(latestPosts
								.getLong(latestPosts
										.getColumnIndex("uid")),
								latestPosts
										.getLong(latestPosts
												.getColumnIndex("time")));
				latestPosts.moveToNext();
			}
		} finally {
			if (latestPosts != null) {
				latestPosts.close();
			}
		}
		return userid2since;
	}

	/**
	 * Downloads comments for one post in the given window and replaces all of that post's stored
	 * comments with them; the delete passes -1 for both times, so it is not limited to the window.
	 * Nothing is deleted when post_id is null or the download returns no cursor.
	 */
	public static void refreshComments(Context context, String post_id,
			long since, long until, int limit) throws IOException,
			AuthenticationFailure {
		Cursor cursor = null;
		if (post_id != null) {
			cursor = FacebookWebAPI.getComments(post_id, since, until, limit);
		}
		if (cursor != null) {
			deleteComments(context, post_id, -1, -1);
			insertComments(context, cursor);
			cursor.close();
		}

	}

	/**
	 * Builds the where clause from whichever filters are present, joined with AND, and returns the
	 * number of rows deleted. For post p, since 100 and until -1 the clause is post_id = ?  AND
	 * time > ? with arguments p and 100; with no filters the clause is empty and the provider
	 * decides what an unfiltered delete removes.
	 */
	public static int deleteComments(Context context, String post_id,
			long since, long until) throws IOException, AuthenticationFailure {
		String whereClause = ""; //$NON-NLS-1$
		List<String> whereArgsList = new ArrayList<String>();
		if (post_id != null) {
			whereClause += "post_id" + " = ? "; //$NON-NLS-1$
			whereArgsList.add(post_id);
		}
		if (since > -1) {
			if (!TextUtils.isEmpty(whereClause)) {
				whereClause += " AND "; //$NON-NLS-1$
			}
			whereClause += "time" + " > ? "; //$NON-NLS-1$
			whereArgsList.add(String.valueOf(since));
		}
		if (until > -1) {
			if (!TextUtils.isEmpty(whereClause)) {
				whereClause += " AND "; //$NON-NLS-1$
			}
			whereClause += "time" + " < ? "; //$NON-NLS-1$
			whereArgsList.add(String.valueOf(until));
		}
		String[] whereArgs = new String[whereArgsList.size()];
		whereArgsList.toArray(whereArgs);
		return context.getContentResolver().delete(UriUtils.buildCommentsUri(),
				whereClause, whereArgs);
	}

	/**
	 * Inserts one comment row per cursor row, flushing once more than 100 are queued. The loop
	 * starts with moveToFirst, so an empty cursor inserts nothing but still records the
	 * refreshComments time. The caller keeps ownership of the cursor and closes it.
	 */
	static void insertComments(Context context, final Cursor cursor) {
		Uri uri = UriUtils.buildCommentsUri();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Set<String> columns = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.CommentTable.class);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ContentValues v = new ContentValues();
			INQFacebookContract.Tables.fillConentVaules(v, columns.iterator(), cursor);
			ops.add(ContentProviderOperation.newInsert(uri).withValues(v)
					.build());
			if (ops.size() > 100) {
				applyBatch(context, ops);
			}
		}
		OperationExecutionTimes.setOperationExecutionTime(context,
				"refreshComments"); //$NON-NLS-1$
		if (ops.size() > 0) {
			try {
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", ops);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				Log.e(TAG, e.getMessage());
			}
			ops.clear();
		}
	}

	/**
	 * JSON array overload; null or empty arrays insert nothing and record no time.
	 */
	public static void insertComments(final Context context,
			final JSONArray commentsArr) {
		if (commentsArr != null && commentsArr.length() != 0) {
			Cursor cursor = new JSONCursor(commentsArr);
			insertComments(context, cursor);
			cursor.close();
		}
	}

	/**
	 * Replaces the friend-pair table with the pairs returned by the web API in one batch; returns
	 * true only when that batch was applied, false when the web call gave no cursor or the batch
	 * threw.
	 */
	public static boolean refreshFriendsIds(final Context context)
			throws IOException, AuthenticationFailure {
		boolean result = false;
		Cursor cursor = CursorUtils.initialize(FacebookWebAPI.getFriendsIds());
		if (cursor != null) {
			final ArrayList<ContentProviderOperation> prepareFriends = new ArrayList<ContentProviderOperation>();
			prepareFriends(cursor, prepareFriends);
			cursor.close();
			try {
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", prepareFriends);
				result = true;
			} catch (final Exception e) {
				Log.e(TAG, "refresh friend ids failed", e); //$NON-NLS-1$
			}
		} else {
			Log.e(TAG, "Cannot get friends table from facebook"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Appends a delete of all friend rows, an insert per uid1/uid2 pair, and, when at least one
	 * pair exists, a delete of old favorite friends. The delete comes first so the pairs replace
	 * the table rather than add to it; an empty cursor queues only that delete.
	 */
	private static void prepareFriends(final Cursor cursor,
			final ArrayList<ContentProviderOperation> prepareFriends) {
		final Uri uri = UriUtils.buildFriendUri();
		prepareFriends.add(ContentProviderOperation.newDelete(
				UriUtils.buildFriendsUri()).build());
		if (cursor.moveToFirst()) {
			do {
				final ContentValues cv = new ContentValues();
				cv.put("uid1",
						cursor.getLong(cursor.getColumnIndex("uid1")));
				cv.put("uid2",
						cursor.getLong(cursor.getColumnIndex("uid2")));
				prepareFriends.add(ContentProviderOperation.newInsert(uri)
						.withValues(cv).build());
			} while (cursor.moveToNext());
			prepareFriends.add(ContentProviderOperation.newDelete(
					UriUtils.buildOldFavoriteFriendsUri()).build());
		}
	}

	/**
	 * Returns the newest profile_update_time (in seconds) stored for friends, or 0 when there is
	 * none, when the query throws IllegalStateException, or when that time is more than three days
	 * old.
	 */
	private static Long queryLastUpdateTime(final Context context) {
		final Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("content"); //$NON-NLS-1$
		uriBuilder.authority("com.tellerix.android.facebook.provider"); //$NON-NLS-1$
		uriBuilder.path("users/friends"); //$NON-NLS-1$
		long profileUpdatedTime = 0;
		final String[] projection = { "profile_update_time" };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					uriBuilder.build(),
					projection,
					"profile_update_time"
							+ " = (SELECT MAX(" //$NON-NLS-1$
							+ "profile_update_time"
							+ ") from user)", null, "desc"); //$NON-NLS-1$ //$NON-NLS-2$
			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					profileUpdatedTime = cursor.getLong(cursor
							.getColumnIndex("profile_update_time"));
				}
			}
		} catch (final IllegalStateException e) {
			Log.e(TAG, "Illegal state exception"); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The stored time is in seconds, so it is scaled to milliseconds; three days is
		// 259,200,000 ms, within int range. A value stored four days ago is reset to 0, and
		// updateUserFriends then passes 0 to getUpdatedUsers.
		if (System.currentTimeMillis() - profileUpdatedTime * 1000 > 3 * 24 * 3600 * 1000) {
			profileUpdatedTime = 0;
		}
		return profileUpdatedTime;
	}

	/**
	 * Synchronises friends incrementally from the time given by queryLastUpdateTime. The
	 * response's custom data must be an Object array holding the current friend id set at index 0
	 * and a JSON array of friend pairs at index 1. Updated users are inserted, local friends
	 * absent from the set are deleted, friends not yet stored are fetched and inserted, and the
	 * friend-pair table is rebuilt, all in one batch.
	 */
	@SuppressWarnings("unchecked")
	public static void updateUserFriends(final Context context)
			throws IOException, AuthenticationFailure {
		final long profileUpdatedTime = queryLastUpdateTime(context);
		JSONCursor cursor;
		try {
			cursor = FacebookWebAPI.getUpdatedUsers(profileUpdatedTime);
		} catch (final JSONException e) {
			Log.e(TAG, "Incorrect JSON"); //$NON-NLS-1$
			return;
		}
		if (cursor == null) {
			return;
		}

		// Any other custom data is rejected before an operation is queued.
		if (cursor.getCustomData() == null
				|| !(cursor.getCustomData() instanceof Object[])) {
			throw new IllegalArgumentException(
					"getUpdatedUsers should return correct custom data"); //$NON-NLS-1$
		}
		final Uri uri = UriUtils.buildUsersUri();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final Set<String> columns = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.UserTable.class);
		// first insert existing users only
		Object[] customDataObjects = (Object[]) cursor.getCustomData();
		Set<Long> friendIds = (Set<Long>) customDataObjects[0];
		if (cursor.moveToFirst()) {
			do {
				final ContentValues v = new ContentValues();
				INQFacebookContract.Tables.fillConentVaules(v, columns.iterator(), cursor);
				ops.add(ContentProviderOperation.newInsert(uri).withValues(v)
						.build());
			} while (cursor.moveToNext());
		}
		cursor.close();

		// query current friends
		final Cursor friends = context.getContentResolver().query(
				UriUtils.buildFriendUri(), null, null, null, null);
		if (friends.moveToFirst()) {
			do {
				long friendId = friends
						.getLong(friends
								.getColumnIndex("uid2"));
				// The set is consumed as local friends are matched: with local friends 1, 2, 3 and
				// a remote set 2, 3, 4, friend 1 is deleted and 4 is left for download.
				if (!friendIds.contains(Long.valueOf(friendId))) {
					ops.add(ContentProviderOperation.newDelete(
							UriUtils.buildFriendUri(friendId)).build());
				} else {
					friendIds.remove(Long.valueOf(friendId));
				}

			} while (friends.moveToNext());
		}
		friends.close();
		// all friendIds that are left should be inserted
		if (!friendIds.isEmpty()) {
			final Cursor newFriends = FacebookWebAPI.getUsers(friendIds);
			if (newFriends.moveToFirst()) {
				do {
					final ContentValues v = new ContentValues();
					INQFacebookContract.Tables.fillConentVaules(v, columns.iterator(), newFriends);
					ops.add(ContentProviderOperation.newInsert(uri).withValues(v)
							.build());
				} while (newFriends.moveToNext());
			}
			newFriends.close();
		}
		// prepareFriends queues its delete-all and pair inserts after the user operations, so the
		// friend table is rebuilt in the same batch.
		prepareFriends(new JSONCursor((JSONArray) customDataObjects[1]), ops);
		try {
			context.getContentResolver().applyBatch(
					"com.tellerix.android.facebook.provider", ops);
		} catch (final RemoteException e) {
			Log.d(TAG, e.getMessage());
		} catch (final OperationApplicationException e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Single-user form of refreshPosts; a JSONException is logged and not rethrown.
	 */
	public void refreshPosts(Context context, long userId) throws IOException,
			AuthenticationFailure {
		List<Long> sourcesIds = new ArrayList<Long>();
		sourcesIds.add(Long.valueOf(userId));
		try {
			refreshPosts(context, sourcesIds);
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception");
		}
	}

	/**
	 * Asks the provider to delete through the unused-user URI; returns false if any exception is
	 * thrown.
	 */
	static boolean deleteUnusedUsers(Context context) {
		boolean success = false;
		try {
			Uri uri = UriUtils.buildUnusedUserUri();
			context.getContentResolver()
					.delete(uri, null,
							null);
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "failed to delete old users!", e);
		}

		return success;
	}

	/**
	 * Chooses whether manageDownloadedPosts first calls deleteOldIfNotOverlap
	 * (DELETE_OLDER_NONOVERLAPPING_POSTS) or leaves stored posts untouched
	 * (PRESERVE_OLDER_NONOVERLAPPING_POSTS).
	 */
	public enum ManagePostOptions {
		DELETE_OLDER_NONOVERLAPPING_POSTS, PRESERVE_OLDER_NONOVERLAPPING_POSTS
	};

	/**
	 * Runs the calendar steps in a fixed order: download events and their creators, update the
	 * user's event statuses, refresh friend ids, drop old events, then drop events no longer
	 * listed remotely. The boolean results are ignored, so a step that returns false does not stop
	 * the later ones.
	 */
	public static void refreshCalendar(Context context) throws IOException,
			AuthenticationFailure {
		refreshEventsAndUsers(context);
		refreshEventsUserStatus(context);
		refreshFriendsIds(context);
		deleteRedundantEvents(context);
		removeDeletedEvents(context);

	}

	/**
	 * Loads all stored events, lets FacebookWebAPI.updateEventsStatus queue status operations for
	 * them, and applies those in one batch; any exception is logged and reported as false. The
	 * cursor is closed in finally whether or not the batch succeeds.
	 */
	static boolean refreshEventsUserStatus(Context context) throws IOException {
		boolean success = false;
		try {
			Uri uri = null;
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("content");
			builder.authority("com.tellerix.android.facebook.provider");
			builder.path("events/");
			uri = builder.build();
			Cursor cursor = context.getContentResolver().query(uri, null, null,
					null, null);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			try {
				FacebookWebAPI.updateEventsStatus(cursor, ops);
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", ops);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "failed to insert sn events into DB!", e);
		}
		return success;
	}

	/**
	 * Deletes through the events/old URI, leaving the choice of which events count as old to the
	 * provider; returns false on any exception.
	 */
	public static boolean deleteRedundantEvents(Context context) {
		// Delete old redundant events
		Uri uri = null;
		boolean success = false;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("events/old");
		uri = builder.build();
		try {
			context.getContentResolver().delete(uri, null, null);
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "failed to delete old events!", e);
		}
		return success;

	}

	/**
	 * Downloads events updated since the newest stored update_time (0 when none) and no older than
	 * 93 days, stores them, drops cached images whose picture URLs changed, then fetches the
	 * events' creators as users. Returns true only when all of this completed; exceptions are
	 * logged and yield false.
	 */
	public static boolean refreshEventsAndUsers(final Context context)
			throws IOException {

		boolean success = false;
		try {
			ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
			Uri uri = null;
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("content");
			builder.authority("com.tellerix.android.facebook.provider");
			builder.path("events/max_update_time");
			uri = builder.build();
			long latestUpdateTime = 0;
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null,
						null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					latestUpdateTime = cursor.getLong(cursor
							.getColumnIndex("update_time"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			cursor = FacebookWebAPI.getEvents(latestUpdateTime,
					System.currentTimeMillis() / 1000 - MAX_EVENTS_TIME_AGO);
			try {
				HashSet<Long> uidList = parseUserList(cursor);
				// parseUserList leaves the cursor past the last row, so it is rewound to before
				// the first row for prepareEvents, which also iterates with moveToNext.
				cursor.moveToPosition(-1);
				prepareEvents(cursor, updateOperations);
				// Images are compared before the batch writes the new event rows, while the
				// provider still holds the previous URLs.
				deleteOldImages(context, cursor);
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", updateOperations);
				if (uidList != null) {
					refreshUsers(context, new ArrayList<Long>(uidList));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			success = true;
		} catch (final JSONException e) {
			Log.e(TAG, "JSONException exception at synchronizeEvents", e);
		} catch (Exception e) {
			Log.e(TAG, "failed to insert sn events into DB!", e);
		}
		return success;
	}

	/**
	 * Collects the creator uid of every row after the cursor's current position; duplicates
	 * collapse in the set.
	 */
	private static HashSet<Long> parseUserList(Cursor cursor) {
		HashSet<Long> uidSet = new HashSet<Long>();
		while (cursor.moveToNext()) {
			uidSet.add(Long
					.valueOf(cursor.getLong(cursor
							.getColumnIndex("creator"))));
		}

		return uidSet;
	}

	/**
	 * Queues one insert per remaining cursor row with the event table's columns.
	 */
	private static void prepareEvents(Cursor cursor,
			ArrayList<ContentProviderOperation> updateOperations) {
		Uri uri = UriUtils.buildEventsUri();

		Set<String> columns = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.EventTable.class);
		ContentValues v;

		while (cursor.moveToNext()) {

			v = new ContentValues();
			INQFacebookContract.Tables.fillConentVaules(v, columns.iterator(), cursor);

			if (!(updateOperations.add(ContentProviderOperation.newInsert(uri)
					.withValues(v).build()))) {
				Log.v(TAG,
						"Could not create operation with values: "
								+ v.toString());
			}

		}

	}

	/**
	 * Finds events whose downloaded picture URLs differ from the stored ones and deletes their
	 * cached images. The map starts with every downloaded eid and its pic, pic_big and pic_small
	 * values; an eid is removed when its stored row has the same three values. Eids left over,
	 * including those with no stored row, get their pic and big-pic entries deleted; small
	 * pictures are not deleted here.
	 */
	private static void deleteOldImages(Context context, Cursor cursor) {

		String[] columns = { "pic",
				"pic_big",
				"pic_small" };
		Map<Long, String[]> map2delete = CursorUtils
				.extractValuesToMap(
						cursor,
						"eid",
						columns);
		if (map2delete.isEmpty()) {
			return;
		}
		String queryArgument = TextUtils.join(",", map2delete.keySet());
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					UriUtils.buildEventsByListUri(), null, queryArgument, null,
					null);
			if (cur != null && cur.moveToFirst()) {
				int eid_column = cur
						.getColumnIndex("eid");
				long eid = -1;
				int pic_column = cur
						.getColumnIndex("pic");
				int pic_big_column = cur
						.getColumnIndex("pic_big");
				int pic_small_column = cur
						.getColumnIndex("pic_small");
				String pic = null;
				String pic_big = null;
				String pic_small = null;
				do {
					eid = cur.getLong(eid_column);
					pic = cur.getString(pic_column);
					pic_big = cur.getString(pic_big_column);
					pic_small = cur.getString(pic_small_column);
					// For eid 7 downloaded with pics A, B, C: a stored row A, B, C keeps its
					// images, while a stored row A, X, C leaves 7 in the map for deletion.
					String[] oldData = map2delete.get(Long.valueOf(eid));
					if (oldData != null) {
						// oldData can be null if no data previously was
						// downloaded
						if (oldData[0].equals(pic)
								&& oldData[1].equals(pic_big)
								&& oldData[2].equals(pic_small)) {
							map2delete.remove(Long.valueOf(eid));
						}
					}
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		for (Long e : map2delete.keySet()) {
			context.getContentResolver().delete(UriUtils.buildEventPicUri(e),
					null, null);
			context.getContentResolver().delete(
					UriUtils.buildEventPicBigUri(e), null, null);
		}

	}

	/**
	 * Queues a delete of the current post's media rows, then one media insert per attachment media
	 * entry whose src is a plain non-empty string. Each row copies every media-table column except
	 * _id as a string ('' for null or absent), adds the post id and the photo pid, aid and owner,
	 * and a non-empty owner is parsed and added to the caller's set of users to fetch. A
	 * JSONException drops the rest of this post's media.
	 */
	private void insertMedia(Context context, JSONCursor cursor,
			ArrayList<ContentProviderOperation> ops, Set<Long> unknownUsersId) {
		final Set<String> postable = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.MediaTable.class);
		postable.remove("_id");
		try {
			JSONObject post = cursor.getCurrentRow();
			JSONObject attachment = post
					.optJSONObject("attachment");
			JSONArray media = attachment == null ? null : attachment
					.optJSONArray("media");
			String post_id = post.optString(
					"post_id", ""); //$NON-NLS-1$
			// The delete URI is parsed from the relative path media/post/ plus the post id, with
			// no scheme or authority.
			ops.add(ContentProviderOperation.newDelete(
					Uri.parse("media/post/" + post_id)).build()); //$NON-NLS-1$
			if (media != null && media.length() > 0) {
				final Uri mediaUri = UriUtils.buildMediaUri();
				for (int i = 0, n = media.length(); i < n; i++) {
					Iterator<String> iter = postable.iterator();
					JSONObject o = media.optJSONObject(i);
					JSONObject photo = o == null ? null : o.optJSONObject("photo");
					JSONObject src = o == null ? null : o.optJSONObject("src");
					// Entries whose src is an object, empty or absent are skipped.
					if (o != null && src == null
							&& !TextUtils.isEmpty(o.optString("src", ""))) { //$NON-NLS-1$
						ContentValues postEntry = new ContentValues();
						while (iter.hasNext()) {
							String name = iter.next();
							postEntry
									.put(name,
											o.isNull(name) ? "" : o.optString(name, "")); //$NON-NLS-1$ //$NON-NLS-2$
						}
						postEntry
								.put("post_id", post_id);
						postEntry
								.put("photo_dot_pid",
										photo == null ? "" : photo.isNull("pid") ? "" //$NON-NLS-1$ //$NON-NLS-2$
												: photo.optString("pid", "")); //$NON-NLS-1$
						postEntry
								.put("photo_dot_aid",
										photo == null ? "" : photo.isNull("aid") ? "" //$NON-NLS-1$ //$NON-NLS-2$
												: photo.optString("aid", "")); //$NON-NLS-1$
						postEntry
								.put("photo_dot_owner",
										photo == null ? "" : photo.isNull("owner") ? "" //$NON-NLS-1$ //$NON-NLS-2$
												: photo.optString("owner", ""));

						if (postEntry
								.getAsString(
										"photo_dot_owner")
								.length() > 0) {
							unknownUsersId
									.add(Long
											.parseLong(postEntry
													.getAsString(
															"photo_dot_owner")));
						}
						ops.add(ContentProviderOperation.newInsert(mediaUri)
								.withValues(postEntry).build());
					}
				}
			}

		} catch (JSONException je) {
		}
	}

	/**
	 * Downloads bitmap from URL and save into provided URI
	 */
	public static boolean downloadBitmap(Context context, String url, String uri) {
		// Uses -1 as the ttl passed to FacebookWebAPI.getBitmap.
		return downloadBitmap(context, url, uri, -1l);
	}

	/**
	 * Downloads an image into a content URI under the provider authority, with DownloadLockManager
	 * keeping one writer per URI. Returns true when the image was stored by this call or by
	 * another thread that held the lock first, and false when the lock could not be taken, the
	 * download returned nothing, or compression failed. After the lock is taken, every path
	 * releases it and notifies observers of the URI, and a write that did not complete is deleted.
	 */
	public static boolean downloadBitmap(Context context, String url,
			String uri, long ttl) {

		final Uri dest = new Uri.Builder()
				.scheme("content").authority("com.tellerix.android.facebook.provider").path(uri).build(); //$NON-NLS-1$ //$NON-NLS-2$
		// Seeing the lock held before waiting means another thread is writing this URI; once it
		// releases, this call takes the lock only to release it again and reports success.
		boolean createdInAnotherThread = false;
		// check lock first
		if (DownloadLockManager.query(context, dest) == DownloadLockManager.LockStatus.ALREADY_LOCKED) {
			createdInAnotherThread = true;
		}

		if (DownloadLockManager.waitAndLock(context, dest) == DownloadLockManager.LockStatus.LOCK_CREATED) {
			if (createdInAnotherThread) {
				// the other thread downloaded it
				// and unlocked
				// no need to download again
				DownloadLockManager.unlock(context, dest);
				return true;
			}
			OutputStream destStream = null;
			boolean downloaded = false;
			try {
				destStream = context.getContentResolver().openOutputStream(dest,
						"rw"); //$NON-NLS-1$

				Bitmap data = FacebookWebAPI.getBitmap(url, ttl);
				// A failed download returns through the finally block, which deletes the
				// destination because downloaded is still false.
				if (data == null) {
					return false;
				}
				if (destStream != null && data != null) {
					// JPEG at quality 95; the bitmap is recycled only after a successful write.
					if (!data.compress(Bitmap.CompressFormat.JPEG, 95,
							destStream)) {
						return false;
					}
					data.recycle();
				}
				downloaded = true;
				return true;
			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Could not store file", e);
				// FileNotFoundException when opening the stream leads to false; the destination is
				// deleted here and again in finally.
				context.getContentResolver().delete(dest, null, null);
			} finally {
				Log.d(TAG, "Notifying observers for " + dest);
				if (destStream != null) {
					try {
						destStream.close();
					} catch (IOException e) {
					}
				}
				if (!downloaded) {
					context.getContentResolver().delete(dest, null, null);
				}

				DownloadLockManager.unlock(context, dest);
				context.getContentResolver().notifyChange(dest, null);
			}

		}

		return false;
	}

	/**
	 * Replaces the stored albums of one user: a delete on that user's album URI followed by one
	 * insert per returned album, applied in one batch. The do/while reads the row the cursor is on
	 * when returned before advancing.
	 */
	public void refreshAlbums(Context context, long userId) {
		JSONCursor cursor = FacebookWebAPI.getAlbums(userId);
		ArrayList<ContentProviderOperation> refreshDBOperations = new ArrayList<ContentProviderOperation>();
		if (cursor != null) {
			Uri albums = UriUtils.buildAlbumUri(userId);
			refreshDBOperations.add(ContentProviderOperation.newDelete(albums)
					.build());

			Set<String> columns = INQFacebookContract.Tables
					.getTableColumns(INQFacebookContract.Tables.AlbumTable.class);
			columns.remove("_id");
			do {
				ContentValues v = new ContentValues();
				INQFacebookContract.Tables.fillConentVaules(v, columns.iterator(), cursor);
				refreshDBOperations.add(ContentProviderOperation
						.newInsert(albums).withValues(v).build());
			} while (cursor.moveToNext());
			cursor.close();

			if (refreshDBOperations.size() > 0) {
				try {
					context.getContentResolver().applyBatch(
							"com.tellerix.android.facebook.provider", refreshDBOperations);
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (OperationApplicationException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

		}

	}

	/**
	 * Only deletes unused users, through deleteUnusedUsers, and ignores its result.
	 */
	public static void deleteUnusedCalendarData(Context context) {
		// Look for unused users
		deleteUnusedUsers(context);

	}

	/**
	 * Returns the local event ids absent from the remote set: local 1, 2, 3 against remote 2, 3
	 * gives {1}. Returns null when the remote set is null or empty or the query gives no cursor,
	 * and skips rows whose eid reads as -1.
	 */
	private static Set<Long> getListOfDeletedEvents(
			Context contextToRemoveEventsFrom, Set<Long> fbEventIds) {

		if ((fbEventIds == null) || (fbEventIds.size() == 0)) {
			return null;
		}

		Cursor c = contextToRemoveEventsFrom.getContentResolver().query(
				UriUtils.buildEventsUri(),
				new String[] { "eid" }, null, null,
				null);
		if (c == null) {
			Log.d(TAG, "flushDeletedEvents - null as local cursor");
			return null;
		}

		Set<Long> eventsToRemove = new HashSet<Long>();
		while (c.moveToNext()) {
			long eid = CursorUtils.getLongColumn(c,
					"eid", -1);
			if (eid != -1) {
				if (!fbEventIds.contains(eid)) {
					eventsToRemove.add(eid);
				}
			}
		}

		c.close();

		return eventsToRemove;
	}

	/**
	 * Deletes both cached pictures of each event, then the event rows in one delete whose
	 * selection lists the ids inline, for example eid in (4,9). Always returns true.
	 */
	private static boolean deleteEvents(Context contextToRemoveEventsFrom,
			Set<Long> eventsToRemove) {
		String whereClause = TextUtils.join(",", eventsToRemove);

		for (Long e : eventsToRemove) {
			contextToRemoveEventsFrom.getContentResolver().delete(
					UriUtils.buildEventPicUri(e), null, null);
			contextToRemoveEventsFrom.getContentResolver().delete(
					UriUtils.buildEventPicBigUri(e), null, null);
		}

		contextToRemoveEventsFrom.getContentResolver().delete(
				UriUtils.buildEventsUri(),
				"eid" + " in (" + whereClause + ")",
				null);

		return true;
	}

	/**
	 * Deletes local events no longer listed remotely. Returns false when the remote id list cannot
	 * be fetched or is null, true without deleting when it is empty or when every local event is
	 * still listed, and otherwise the result of deleteEvents.
	 */
	public static boolean removeDeletedEvents(Context contextToRemoveEventsFrom)
			throws AuthenticationFailure {
		// Events to be removed if no longer available from FB
		Log.d(TAG, "Removing deleted events");
		Set<Long> fbEventIds = null;
		try {
			fbEventIds = FacebookWebAPI.getEventIds();
		} catch (IOException e) {
			Log.e(TAG,
					"Failed to get list of event ids from Facebook. Network problem.",
					e);
			return false;
		} catch (JSONException e) {
			Log.e(TAG,
					"Failed to get list of event ids from Facebook. Possibly invalid request",
					e);
			return false;
		}
		if (fbEventIds == null) {
			return false;
		}

		// An empty remote list returns before any local comparison, so local events are kept
		// rather than all treated as removed.
		if (fbEventIds.size() == 0) {
			return true;
		}
		Set<Long> removedEventsIds = getListOfDeletedEvents(
				contextToRemoveEventsFrom, fbEventIds);
		if (removedEventsIds.size() == 0) {
			return true;
		}
		Log.d(TAG, "Deleting " + removedEventsIds.size() + " events");

		return deleteEvents(contextToRemoveEventsFrom, removedEventsIds);
	}

	/**
	 * Downloads news-feed posts newer than the newest stored one, stores them, then refreshes
	 * stored posts at or before that time. The since value drops by one second and a non-negative
	 * limit grows by one: newest 1000 and limit 20 request since 999 with limit 21. With an empty
	 * table since stays -1.
	 */
	public static void refreshNewsFeed(final Context context, int limit)
			throws IOException, AuthenticationFailure {

		long sinceTimestamp = getNewestPostTimestampFromDB(context);
		if (limit > -1) {
			limit++;
		}
		if (sinceTimestamp > -1) {
			sinceTimestamp -= 1;
		}
		Cursor newsfeedCursor = FacebookWebAPI.getNewsFeed(sinceTimestamp,
				limit);
		manageDownloadedPosts(context, newsfeedCursor);
		// updateExistingNewsfeed receives the lowered timestamp, so in that example its candidates
		// are posts created at or before 999.
		updateExistingNewsfeed(context, sinceTimestamp);
	}

	/**
	 * Fetches specific posts by id and stores them without deleting existing posts.
	 */
	public static void downloadPosts(Context context, String[] postIds)
			throws IOException, AuthenticationFailure {

		Cursor newsfeedCursor = FacebookWebAPI.getPosts(postIds);
		manageDownloadedPosts(context, newsfeedCursor,
				ManagePostOptions.PRESERVE_OLDER_NONOVERLAPPING_POSTS);
	}

	/**
	 * Fetches a page of posts older than the oldest stored one; with an empty table the until
	 * value is -1.
	 */
	public static void fetchOlderPosts(final Context context, int limit)
			throws IOException, AuthenticationFailure {
		long until = getOldestPostTimestamp(context);
		Cursor newsfeedCursor = FacebookWebAPI.getNewsFeed(-1, until, limit);
		manageDownloadedPosts(context, newsfeedCursor);
	}

	private static void manageDownloadedPosts(final Context context,
			Cursor newsfeedCursor) throws IOException, AuthenticationFailure {
		manageDownloadedPosts(context, newsfeedCursor,
				ManagePostOptions.PRESERVE_OLDER_NONOVERLAPPING_POSTS);
	}

	/**
	 * Stores fetched news-feed rows, their embedded comments and the identities of post and
	 * comment authors. An empty cursor, or no account of this type on the device, closes the
	 * cursor and stores nothing. Rows are inserted in one batch, then the collected comments, then
	 * identities for all author ids above 0, fetched in one request.
	 */
	private static void manageDownloadedPosts(final Context context,
			Cursor justFetchedCursor, ManagePostOptions deleteOldPosts)
			throws IOException, AuthenticationFailure {
		if (justFetchedCursor != null) {
			int addedItems = justFetchedCursor.getCount();
			if (addedItems == 0) {
				justFetchedCursor.close();
				return;
			}

			if (!isFacebookAccountExists(context)) {
				Log.w(TAG,
						"Account was deleted, Discarding insert operation +com.tellerix.android.facebook"); //$NON-NLS-1$
				justFetchedCursor.close();
				return;
			}

			if (deleteOldPosts == ManagePostOptions.DELETE_OLDER_NONOVERLAPPING_POSTS) {
				deleteOldIfNotOverlap(context, justFetchedCursor);
			}
			Uri newsfeedUri = UriUtils.buildNewsFeedUri();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			Set<Long> identitiesIds = new HashSet<Long>(addedItems); // avoid
																		// duplicates
			JSONArray commentsJSONArray = new JSONArray();
			Set<String> columns = INQFacebookContract.Tables
					.getTableColumns(INQFacebookContract.Tables.NewsFeedTable.class);
			columns.remove("_id");
			ContentValues values;
			// Rewinds so the loop sees every row, including after deleteOldIfNotOverlap has moved
			// the cursor.
			justFetchedCursor.moveToPosition(-1);
			while (justFetchedCursor.moveToNext()) {
				long postAuthorIdentityId = justFetchedCursor
						.getLong(justFetchedCursor
								.getColumnIndex("actor_id"));
				if (postAuthorIdentityId > 0) {
					identitiesIds.add(Long.valueOf(postAuthorIdentityId));
				}
				values = new ContentValues();
				INQFacebookContract.Tables.fillConentVaules(values, columns.iterator(),
						justFetchedCursor);
				ops.add(ContentProviderOperation.newInsert(newsfeedUri)
						.withValues(values).build());
				try {
					// The comment column holds a JSON array string; each element is queued for the
					// comments table and its fromid, parsed as a long, contributes an identity id
					// when above 0. A malformed array is logged and leaves out the rest of that
					// post's comments.
					int JSONIdColumnIndex = justFetchedCursor
							.getColumnIndex("comment");
					JSONArray postCommentsJSONArray = new JSONArray(
							justFetchedCursor.getString(JSONIdColumnIndex));
					int commentsJSONObjectCount = postCommentsJSONArray
							.length();
					for (int commentJSONObjectIndex = 0; commentJSONObjectIndex < commentsJSONObjectCount; commentJSONObjectIndex++) {
						JSONObject commentJSONObject = (JSONObject) postCommentsJSONArray
								.get(commentJSONObjectIndex);
						commentsJSONArray.put(commentJSONObject);
						String commentAuthorIdentityIdStr = commentJSONObject
								.getString("fromid");
						if (commentAuthorIdentityIdStr != null) {
							Long commentAuthorIdentityId = Long
									.parseLong(commentAuthorIdentityIdStr);
							if (commentAuthorIdentityId > 0) {
								identitiesIds.add(commentAuthorIdentityId);
							}
						}
					}
				} catch (JSONException je) {
					Log.w(TAG,
							"Could not record the comments and identities coming from the FacebookWebAPI into their tables: " //$NON-NLS-1$
									+ je.getMessage());
				}
			}
			justFetchedCursor.close(); // Not needed anymore
			try {
				context.getContentResolver().applyBatch(
						"com.tellerix.android.facebook.provider", ops);
				// The getNewsFeed time is recorded only when the batch succeeds.
				OperationExecutionTimes.setOperationExecutionTime(context,
						"getNewsFeed"); //$NON-NLS-1$
			} catch (RemoteException e) {
				Log.d(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				Log.d(TAG, e.getMessage());
			}

			// Comments and identities are still processed when the post batch failed.
			JSONCursor commentsJSONCursor = new JSONCursor(commentsJSONArray);
			insertComments(context, commentsJSONCursor);
			refreshIdentities(context,
					Collections.list(Collections.enumeration(identitiesIds)));
		}
	}

	/**
	 * True when AccountManager has at least one account of this app's account type; used to
	 * discard writes once the account is gone.
	 */
	private static boolean isFacebookAccountExists(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(
				"com.tellerix.android.facebook");
		if (accounts != null && accounts.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes stored posts created at or before sinceTimestamp: their current data is fetched by
	 * post id and queued as updates, and those whose attachment marks a photo also get tagged-id
	 * updates. All updates are applied in one batch, and only if the account still exists.
	 */
	private static void updateExistingNewsfeed(final Context context,
			long sinceTimestamp) throws IOException, AuthenticationFailure {
		Uri newsfeedUri = UriUtils.buildNewsFeedUri();
		Cursor previousNewsfeedCursor = context.getContentResolver().query(
				newsfeedUri,
				new String[] { "post_id",
						}, //$NON-NLS-1$
				"created_time" + " <= ?", //$NON-NLS-1$
				new String[] { String.valueOf(sinceTimestamp) }, null);
		Set<String> columns = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.NewsFeedTable.class);
		columns.remove("_id");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int candidatesForUpdateCount = previousNewsfeedCursor == null ? 0
				: previousNewsfeedCursor.getCount();
		// No candidates means nothing is fetched and no batch is applied.
		if (candidatesForUpdateCount == 0) {
			if (previousNewsfeedCursor != null) {
				previousNewsfeedCursor.close();
			}
			return;
		}
		List<String> reloadIds = new ArrayList<String>(
				candidatesForUpdateCount);
		previousNewsfeedCursor.moveToPosition(-1);
		while (previousNewsfeedCursor.moveToNext()) {
			reloadIds.add(previousNewsfeedCursor
					.getString(previousNewsfeedCursor
							.getColumnIndex("post_id")));
		}
		previousNewsfeedCursor.close();

		if (reloadIds.size() > 0) {
			String[] reloadIdsArr = reloadIds.toArray(new String[0]);
			Cursor updatedNewsfeedCursor = FacebookWebAPI
					.getPostsUpdates(reloadIdsArr);
			List<String> postIdsExistingInFacebook = new ArrayList<String>();
			if (updatedNewsfeedCursor != null) {
				updatedNewsfeedCursor.moveToPosition(-1);
				while (updatedNewsfeedCursor.moveToNext()) {
					postIdsExistingInFacebook
							.add(updatedNewsfeedCursor
									.getString(updatedNewsfeedCursor
											.getColumnIndex("post_id")));
					ContentValues values = new ContentValues();
					INQFacebookContract.Tables.fillConentVaules(values,
							columns.iterator(), updatedNewsfeedCursor);
					// Updates carry no selection, so matching a row is left to the provider and
					// the values.
					ops.add(ContentProviderOperation.newUpdate(newsfeedUri)
							.withValues(values).build());
				}
				updatedNewsfeedCursor.close();
			}

			// One ? per candidate id, so three ids give ?,?,? and the ids bind as selection
			// arguments instead of being written into the SQL.
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < reloadIdsArr.length; i++) {
				if (i > 0) {
					placeholders.append(',');
				}
				placeholders.append('?');
			}
			// The like pattern matches attachments whose serialized JSON contains fb_object_type
			// set to photo.
			String selection = "attachment like '%\"fb_object_type\":\"photo\"%' and post_id in ("
					+ placeholders.toString() + ")";
			Cursor candidateNewsFeedCursor = context.getContentResolver()
					.query(newsfeedUri, null, selection,
					reloadIdsArr, null);

			if (candidateNewsFeedCursor != null) {
				try {
					FacebookNewsFeed newsFeedCursor = new FacebookNewsFeed(
							candidateNewsFeedCursor);
					try {
						Cursor updatedTaggedIdsCursor = FacebookWebAPI
								.getTaggedIds(newsFeedCursor);
						if (updatedTaggedIdsCursor != null) {
							updatedTaggedIdsCursor.moveToPosition(-1);
							while (updatedTaggedIdsCursor.moveToNext()) {
								ContentValues values = new ContentValues();
								INQFacebookContract.Tables.fillConentVaules(values, columns
										.iterator(), updatedTaggedIdsCursor);
								ops.add(ContentProviderOperation
										.newUpdate(newsfeedUri)
										.withValues(values).build());
							}
							updatedTaggedIdsCursor.close();
						}
					} catch (JSONException je) {
					}
					newsFeedCursor.close();
				} finally {
					if (candidateNewsFeedCursor != null) {
						candidateNewsFeedCursor.close();
					}
				}
			}

			if (candidateNewsFeedCursor != null) {
				candidateNewsFeedCursor.close();
			}

		}

		// The account check sits just before the write, so data fetched while the account was
		// being removed is dropped.
		if (!isFacebookAccountExists(context)) {
			Log.w(TAG,
					"Account was deleted, Discarding update operation +com.tellerix.android.facebook"); //$NON-NLS-1$
			return;
		}
		try {
			context.getContentResolver().applyBatch(
					"com.tellerix.android.facebook.provider", ops);
			OperationExecutionTimes.setOperationExecutionTime(context,
					"getNewsFeed"); //$NON-NLS-1$
		} catch (RemoteException e) {
			Log.d(TAG, e.getMessage());
		} catch (OperationApplicationException e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Computes the candidates absent from the remote list and queues one delete for them,
	 * returning the deleted ids or null. With candidates a, b, c and only a found remotely, b and
	 * c are deleted through post_id in plus the clause from DbUtils.buildSqlWhereInClause. Nothing
	 * is queued when the remote list is at least as long as the candidate list or the clause comes
	 * back empty.
	 */
	private static List<String> removeDeletedPostsFromDB(
			List<String> candidatesForUpdateIds,
			List<String> postIdsExistingInFacebook,
			ArrayList<ContentProviderOperation> ops, Uri newsFeedUri) {
		List<String> deleted = null;
		if (candidatesForUpdateIds.size() > postIdsExistingInFacebook.size()) {
			deleted = new ArrayList<String>(candidatesForUpdateIds);
			deleted.removeAll(postIdsExistingInFacebook);
			String idsStrs = DbUtils.buildSqlWhereInClause(deleted);
			if (!TextUtils.isEmpty(idsStrs)) {
				ops.add(ContentProviderOperation
						.newDelete(newsFeedUri)
						.withSelection(
								"post_id" + " in " //$NON-NLS-1$
										+ idsStrs, null).build());
			} else {
				deleted = null;
			}
		}
		return deleted;
	}

	/**
	 * Clears the whole news-feed table when the fetched rows do not contain the newest stored
	 * post. Nothing happens when the table is empty or the first fetched row is older than the
	 * newest stored post. Example: newest stored post x at 500 and first fetched row at 520:
	 * fetched rows are scanned for x, and the table is deleted only if x is absent.
	 */
	private static void deleteOldIfNotOverlap(final Context context,
			Cursor justFetchedCursor) {
		String newestStoredPostInDB = null;
		long newestStoredPostCreationTime = -1;
		Cursor newsfeedMaxTimestampPostCursor = null;
		try {
			newsfeedMaxTimestampPostCursor = context.getContentResolver()
					.query(UriUtils.buildNewsFeedUri(),
							new String[] {
									"post_id",
									"created_time" },
							null, null,
							"created_time" + " DESC" + " LIMIT 1"); //$NON-NLS-1$ //$NON-NLS-2$
			if (newsfeedMaxTimestampPostCursor.moveToFirst()) {
				// get the timestamp
				newestStoredPostInDB = newsfeedMaxTimestampPostCursor
						.getString(newsfeedMaxTimestampPostCursor
								.getColumnIndex("post_id"));
				newestStoredPostCreationTime = newsfeedMaxTimestampPostCursor
						.getLong(newsfeedMaxTimestampPostCursor
								.getColumnIndex("created_time"));
			}
		} finally {
			if (newsfeedMaxTimestampPostCursor != null) {
				newsfeedMaxTimestampPostCursor.close();
			}
		}
		if (newestStoredPostInDB != null) {
			justFetchedCursor.moveToFirst();
			if (justFetchedCursor
					.getLong(justFetchedCursor
							.getColumnIndex("created_time")) < newestStoredPostCreationTime) {
				return;
			}
			String newestDownloadedPostInDB = null;
			boolean done = false;
			// Moving past the end and stepping back with moveToPrevious visits the fetched rows
			// from last to first.
			justFetchedCursor.moveToPosition(justFetchedCursor.getCount() + 1);
			while (justFetchedCursor.moveToPrevious() && !done) {
				newestDownloadedPostInDB = justFetchedCursor
						.getString(justFetchedCursor
								.getColumnIndex("post_id"));
				if (newestStoredPostInDB.equals(newestDownloadedPostInDB)) {
					done = true;
				}
			}
			if (!done) {
				context.getContentResolver().delete(
						UriUtils.buildNewsFeedUri(), null, null);
			}
		}

	}

	/**
	 * Newest created_time in the news-feed table, or -1 when it is empty; LIMIT 1 is appended to
	 * the sort order argument.
	 */
	private static long getNewestPostTimestampFromDB(Context context) {
		long sinceTimestamp = -1;
		Cursor newsfeedMaxTimestampPostCursor = null;
		try {
			newsfeedMaxTimestampPostCursor = context.getContentResolver()
					.query(UriUtils.buildNewsFeedUri(),
							new String[] { "created_time" },
							null, null,
							"created_time" + " DESC" + " LIMIT 1"); //$NON-NLS-1$ //$NON-NLS-2$
			if (newsfeedMaxTimestampPostCursor.moveToFirst()) {
				// get the timestamp
				sinceTimestamp = newsfeedMaxTimestampPostCursor
						.getLong(newsfeedMaxTimestampPostCursor
								.getColumnIndex("created_time"));
			}
		} finally {
			if (newsfeedMaxTimestampPostCursor != null) {
				newsfeedMaxTimestampPostCursor.close();
			}
		}
		return sinceTimestamp;
	}

	/**
	 * Oldest created_time, found the same way with ascending order; -1 when the table is empty.
	 */
	private static long getOldestPostTimestamp(Context context) {
		long until = -1;
		Cursor oldestPostCursor = null;
		try {
			oldestPostCursor = context.getContentResolver().query(
					UriUtils.buildNewsFeedUri(),
					new String[] { "created_time" },
					null,
					null,
					"created_time" + " ASC" + " LIMIT 1"); //$NON-NLS-1$ //$NON-NLS-2$
			if (oldestPostCursor.moveToFirst()) {
				// get the timestamp
				until = oldestPostCursor
						.getLong(oldestPostCursor
								.getColumnIndex("created_time"));
			}
		} finally {
			if (oldestPostCursor != null) {
				oldestPostCursor.close();
			}
		}
		return until;
	}

	/**
	 * Deletes through the unused news-feed URI; returns false on any exception.
	 */
	public static boolean deleteUnusedNewsFeedData(Context context) {
		boolean success = false;
		try {
			Uri uri = UriUtils.buildUnusedNewsFeedUri();
			context.getContentResolver()
					.delete(uri, null,
							null);
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "failed to delete old users!", e);
		}

		return success;
	}

	/**
	 * Loads one post with its likers and comments, stores the users (a missing user array throws
	 * JSONException), the optional identities and comments, then writes the post's own columns
	 * into the news-feed table through an update with no selection. The post object is wrapped in
	 * a one-element array so JSONCursor can expose it as a row for fillConentVaules.
	 */
	public static void refreshPostDeep(Context context, String post_id,
			long currentUserId, int likesLimit, int commentsLimit)
			throws JSONException, IOException, AuthenticationFailure {
		JSONObject dataLoadPost = FacebookWebAPI.getPostDeep(post_id,
				currentUserId, likesLimit, commentsLimit);
		RefreshFacebookData.insertUsers(context, dataLoadPost.getJSONArray("user"));
		RefreshFacebookData.insertIdentities(context,
				dataLoadPost.optJSONArray("identity"));

		RefreshFacebookData.insertComments(context,
				dataLoadPost.optJSONArray("comment"));

		Uri uri = UriUtils.buildNewsFeedUri();
		ContentValues newsFeedTableValues = new ContentValues();

		Set<String> columns = INQFacebookContract.Tables
				.getTableColumns(INQFacebookContract.Tables.NewsFeedTable.class);
		columns.remove("_id");
		Cursor postCursor = new JSONCursor(new JSONArray("["
				+ dataLoadPost.toString() + "]"));
		INQFacebookContract.Tables.fillConentVaules(newsFeedTableValues, columns.iterator(),
				postCursor);
		postCursor.close();

		context.getContentResolver().update(uri, newsFeedTableValues,
				null, null);

	}

	/**
	 * Stores the users, identities and comments returned for one post and updates its like data; a
	 * null response changes nothing. The user array is required, identity and comment may be
	 * absent.
	 */
	public static void refreshPostCommentsAndLikesAndCurrentUser(
			Context context, String post_id, long currentUserId, int likersLimit,
			int commentsLimit) throws JSONException, IOException,
			AuthenticationFailure {
		JSONObject data = FacebookWebAPI.getPostCommentsAndLikesAndCurrentUser(
				post_id, currentUserId, likersLimit, commentsLimit);
		if (data != null) {
			insertUsers(context, data.getJSONArray("user"));
			insertIdentities(context, data.optJSONArray("identity"));
			insertComments(context, data.optJSONArray("comment"));
			updatePostLikes(context, data);
		}
	}

	/**
	 * Writes post_id, likes_count, user_likes and likers_list into a news-feed update with no
	 * selection; each key must be present, or JSONException is thrown before any write.
	 */
	private static void updatePostLikes(Context context, JSONObject data)
			throws JSONException {
		ContentValues vals = new ContentValues();
		vals.put("post_id",
				data.getString("post_id"));
		vals.put("likes_count",
				data.getInt("likes_count"));
		vals.put("user_likes",
				data.getInt("user_likes"));
		vals.put("likers_list",
				data.getString("likers_list"));

		context.getContentResolver().update(UriUtils.buildNewsFeedUri(),
				vals, null, null);
	}

}
