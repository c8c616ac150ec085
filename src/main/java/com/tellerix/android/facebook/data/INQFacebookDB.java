package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.util.UriUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class INQFacebookDB {

    private static final boolean DEBUG = false;
    private static final String TAG = INQFacebookDB.class.getSimpleName();
    private Context mContext;
    private SQLiteDatabase mSQLiteDB;
    private static final String CONTACT_SELECTION = "_id = ?";

    public INQFacebookDB(Context context, SQLiteDatabase db) {
        mContext = context;
        mSQLiteDB = db;
    }

    public void beginTransaction() {
        mSQLiteDB.beginTransaction();
    }
    
    public void endTransaction() {
        if(mSQLiteDB.inTransaction()){
            mSQLiteDB.endTransaction();
        }
    }
    
    public void setTransactionSuccessful() {
        mSQLiteDB.setTransactionSuccessful();
    }

    public boolean isDbLocked() {
        return (mSQLiteDB != null && (mSQLiteDB.isDbLockedByCurrentThread() || mSQLiteDB.isDbLockedByOtherThreads()));
    }

    /**
     * Returns the one and only current user set. Callers should close the cursor.
     * 
     * @return the user id explained above
     */
    public Cursor getCurrentUserId() {
        return mSQLiteDB.query("userid", null, "ntype = 'FB'", null, null, null, null);
    }

    public long setCurrentUser(ContentValues userProps) {
        // only one "current user" exists per ntype
        String ntype = userProps.getAsString("ntype");
        mSQLiteDB.delete("userid", "ntype = ?", new String[] { ntype });

        // insert the new current user
        return mSQLiteDB.insertWithOnConflict("userid", "", userProps, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the user with the given UId and ntype Facebook
     * 
     * @param uId the user's UId
     * @return How many rows were removed
     */
    public int deleteUser(long uId) {
        return mSQLiteDB.delete("user", "uid = " + uId + " AND ntype = 'FB'", null);
    }

    /**
     * Utility function that allows adding a user to the contact table and the user table<br/>
     * If we already have that user in the user table, that data will be overridden
     * 
     * @param userValues Data relative to user passed to the contact and user tables
     * @return The row ID of the inserted or updated user row
     * @throws IllegalArgumentException If the userValues do not have proper values for the UID and NTYPE fields
     * @throws RuntimeException If we cannot perform updates in the DB, even though the DB supports a mechanism for ignoring conflicting records
     */
    public long addUser(ContentValues userValues) {
        long addedUserUID = -1;
        boolean needToEndTransaction = false;
        boolean performingChangeIsOver = false;
        Long uid;
        String ntype;
        uid = userValues.getAsLong("uid");
        ntype = userValues.getAsString("ntype");
        // Default to Facebook when ntype is missing
        if (TextUtils.isEmpty(ntype)) {
            ntype = "FB";
        }
        // At this point, ntype mustn't be null anymore
        if (uid == null || ntype == null) {
            throw new IllegalArgumentException("Content values must contain values for uid and ntype");
        }

        Long cid = userValues.getAsLong("cid");

        if (cid != null && 0 != cid) {
            throw new IllegalArgumentException(
                    "The CONTACT_ID value int the content values must be set to 0 or not set at all");
        }
        userValues.remove("cid");

        Cursor c = null;
        try {
            needToEndTransaction = !mSQLiteDB.inTransaction();
            if (needToEndTransaction) {
                mSQLiteDB.beginTransaction();
            }

            c = mSQLiteDB.query("user", null, "uid = ? AND ntype = ?",
                    new String[] { Long.toString(uid), ntype }, null, null, null);

            if (c != null && c.moveToFirst()) {

                final String id_str = Long.toString(uid);
                final int update = mSQLiteDB.update("user", userValues, "uid = ? AND ntype = ?",
                        new String[] { id_str, ntype });

                if (update != 1) {
                    throw new RuntimeException("update of the user table failed");
                }

                addedUserUID = c.getLong((c.getColumnIndex("_id")));

            } else // No previous entry in the DB
            {
                final ContentValues contact_values = new ContentValues();
                contact_values.put("main_uid", uid);
                contact_values.put("main_ntype", ntype);
                cid = mSQLiteDB.insertWithOnConflict("contact", null, contact_values, SQLiteDatabase.CONFLICT_REPLACE);

                if (cid == -1) {
                    throw new RuntimeException("Insert into contacts table failed");
                }

                userValues.put("cid", cid);
                addedUserUID = mSQLiteDB.insertWithOnConflict("user", null, userValues,
                        SQLiteDatabase.CONFLICT_REPLACE);

                if (addedUserUID == -1) {
                    throw new RuntimeException("Insert into user table failed");
                }
            }
            performingChangeIsOver = true;
        } finally {
            if (performingChangeIsOver && needToEndTransaction) {
                mSQLiteDB.setTransactionSuccessful();
            }
            if (needToEndTransaction) {
                mSQLiteDB.endTransaction();
            }
            if (c != null) {
                c.close();
            }
        }
        return addedUserUID;
    }

    /**
     * Returns the one and only user specified by the UId. Callers should close the cursor.
     * 
     * @param uId Column identifier.
     * @return A cursor pointing to the row that represents the user with the given UId and ntype Facebook. May be an empty cursor (but not null) in the case of the userId not being in the DB.
     */
    public Cursor getUser(long uId) {
        return mSQLiteDB.query("user", null, "uid=" + uId + " AND ntype = 'FB'",
                null, null, null, null);
    }

    /**
     * Returns a cursor containing the rows of users marked as friends that match the selection, for the specified columns.
     * 
     * @return A cursor pointing to the requested rows, null in case of failure.
     */
    public Cursor getFriends(String[] projection, String selection) {
        if (selection != null) {
            return UsersQueryHolder.queryFriendsSortedByFirstNameWithSelection(mSQLiteDB, projection, selection);
        } else {
            return getFriends(projection);
        }
    }

    /**
     * Returns a cursor containing all rows of users marked as friends, for an unspecified number of columns. Callers should close the cursor
     * 
     * @return A cursor pointing to the requested rows, null in case of failure.
     */
    public Cursor getFriends() {
        return UsersQueryHolder.queryUserFriendsSortedByFirstName(mSQLiteDB, null);
    }

    /**
     * Returns a cursor containing all rows of users marked as friends, for the specified columns. Callers should close the cursor
     * 
     * @return A cursor pointing to the requested rows, null in case of failure.
     */
    public Cursor getFriends(String[] projection) {
        return UsersQueryHolder.queryUserFriendsSortedByFirstName(mSQLiteDB, projection);
    }

    /**
     * Returns a cursor pointing to rows whose UIDs are in the passed list of uids, for an unspecified number of columns. Callers should close the cursor.
     * 
     * @param idList List of strings containing the uids the rows should belong to.
     * @return A cursor pointing to the requested rows.
     */
    public Cursor getUsers(String idList) {
        return getUsers(null, idList);
    }

    /**
     * Returns a cursor pointing to rows whose UIDs are in the passed list of uids, for the specified list of columns. Callers should close the cursor.
     * 
     * @param columns List of columns that should appear in the result cursor (Column names must belong to USER table).
     * @param idList List of strings containing the uids the rows should belong to.
     * @return A cursor pointing to the requested rows.
     */
    public Cursor getUsers(String[] columns, String idList) {

        String selection = null;
        if (idList != null) {
            selection = new StringBuffer("uid").append(" IN (").append(idList).append(")")
                    .append(" AND ").append("ntype").append(" = '")
                    .append("FB").append("'").toString();
        } else {
            selection = "ntype = 'FB'";
        }

        StringBuilder sortOrder = new StringBuilder();

        sortOrder.append("first_name");
        sortOrder.append(" ASC");

        return mSQLiteDB.query("user", columns, selection, null, null, null,
                sortOrder.toString());
    }

    /**
     * Returns a cursor containing all rows of albums belonging to the given userIds, for all columns.
     * 
     * @return A cursor pointing to the requested rows, null in case of failure.
     */
    public Cursor getAlbums(String userIds) {
        String options = null;
        if (userIds != null) {
            options = "owner IN (" + userIds + ")";
        }
        return mSQLiteDB.query("album", null, options, null, null, null, null);
    }

    public Cursor getNewsFeeds() {
        return getNewsFeeds(null, null, null, null);
    }

    public Cursor getNewsFeeds(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return StreamQueryHelper.getNewsFeed(mSQLiteDB, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns the news feed entry specified by the post id. Callers should close the cursor.
     * 
     * @param postId Post identifier.
     * @return A cursor pointing to the matching news feed rows, or null if postId is empty.
     */
    public Cursor getNewsFeedPage(String postId) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(postId)) {
            cursor = mSQLiteDB.query("newsfeeds", null,
                    "post_id = ?", new String[] { postId }, null, null, null, null);
        }
        return cursor;
    }

    /**
     * @return Returns the UIds of the favorite friends. May return null
     */
    public Cursor getFavoriteFriends() {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ").append("f.uid FROM ");
        query.append("favoritefriends f LEFT JOIN ");
        query.append("userid u");
        query.append(" ON (");
        query.append("f.working_uid = u.uid");
        query.append(" AND u.ntype = 'FB')");

        return mSQLiteDB.rawQuery(query.toString(), null);
    }

    public long addFavoriteFriend(ContentValues values) {
        long favoriteFriendID = -1;
        Cursor c = null;
        try {
            c = getCurrentUserId();
            if (c != null) {
                if (c.moveToFirst()) {
                    values.put("working_uid", c.getLong(c.getColumnIndex("uid")));
                    values.put("ntype", c.getString(c.getColumnIndex("ntype")));
                    favoriteFriendID = mSQLiteDB.insertWithOnConflict("favoritefriends",
                            "", values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return favoriteFriendID;
    }

    public long addPost(ContentValues values) {
        long postId = -1;
        boolean isPostUpdated = false;
        Cursor cursor = null;
        // Like interactions are only inserted once
        if (values.getAsString("attachment_dot_fb_object_type") != null
                && "interaction_like".equals(values.getAsString("attachment_dot_fb_object_type"))) {
            try {
                cursor = mSQLiteDB.query("stream", new String[] { "_id", "post_id" },
                        "post_id = ?", new String[] { String.valueOf(values.getAsString("post_id")) },
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    postId = cursor.getLong(cursor.getColumnIndex("_id"));
                } else {
                    postId = mSQLiteDB.insertWithOnConflict("stream", "", values, SQLiteDatabase.CONFLICT_REPLACE);
                    isPostUpdated = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            postId = mSQLiteDB.insertWithOnConflict("stream", "", values, SQLiteDatabase.CONFLICT_REPLACE);
            isPostUpdated = true;
        }

        if (isPostUpdated && -1 != postId) {
            markSocialContactAsUpdated(values.getAsLong("source_id"));
        }

        return postId;
    }

    /**
     * Mark the specified social contact as updated
     * 
     * @param user_id social contact id
     */
    private void markSocialContactAsUpdated(long user_id) {
        long contact_id = -1;
        Cursor social_user = null;
        try {
            social_user = getSocialUsers(new String[] { "cid" }, "uid = " + user_id, null, null);

            if (social_user != null) {
                if (social_user.moveToFirst()) {
                    contact_id = social_user.getLong(social_user.getColumnIndex("cid"));

                    setSocialContactUpdateFlag(contact_id, 1);
                }
            }
        } finally {
            if (social_user != null) {
                social_user.close();
            }
        }

    }

    public Cursor getSocialUsers(String[] projection, String selection, String[] selectionArg, String sortOrder) {
        return mSQLiteDB.query("user", projection, selection, selectionArg,
                null, null, sortOrder);
    }

    /**
     * Set the social contact update flag value.
     * 
     * @param contact_id - contact identifier.
     * @param update_flag - flag value to store.
     */
    public void setSocialContactUpdateFlag(long contact_id, int update_flag) {

        ContentValues cv = new ContentValues();
        cv.put("is_updated", update_flag);
        mSQLiteDB.update("contact", cv, "_id = ?", new String[] { Long.toString(contact_id) });

    }

    public Cursor getFriendIds() {
        return mSQLiteDB.query("friend", null, null, null, null, null, null);
    }

    public int updateUser(long uId, ContentValues userProps) {
        // Don't allow CONTACT_ID field updates. Ignore the contents of that field
        userProps.remove("cid");
        return mSQLiteDB.update("user", userProps, "uid = " + uId + " AND ntype = 'FB'", null);
    }

    public Cursor getLatestUpdatedFriends() {
        List<String> listOfIDs = new ArrayList<String>();
        // Obtain the favorite friends uids so we can sort it in SQL
        Cursor cursor = null;
        cursor = getFavoriteFriends();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listOfIDs.add(String.valueOf(cursor.getLong((cursor.getColumnIndex("uid")))));
                cursor.moveToNext();
            }
            cursor.close();
        }

        List<String> columns = new ArrayList<String>(
                INQFacebookContract.Tables.getTableColumns(INQFacebookContract.Tables.UserTable.class));
        // Take out the NTYPE and UID of the user table, since ambiguous
        columns.remove("ntype");
        columns.add("user.ntype");
        columns.remove("uid");
        columns.add("user.uid as uid");
        columns.remove("_id");
        columns.add("user._id as _id"); // must add _id since SimpleCursorAdapter need it
        columns.add("MAX(stream.created_time) as time");

        final String stm = "SELECT " + TextUtils.join(",", columns)
                + " FROM user LEFT JOIN stream ON ( stream.source_id=user.uid AND stream.ntype='FB')"
                + " WHERE user.uid IN (" + TextUtils.join(",", listOfIDs) + ") AND user.ntype='FB'"
                + " GROUP BY uid ORDER BY time DESC";
        Log.d(TAG, stm);
        return mSQLiteDB.rawQuery(stm, null);
    }

    public Cursor getLatestPostsUpdateTime(String idList) {
        Cursor cursor = null;

        final String stm = "SELECT uid, MAX(stream.updated_time) as time"
                + " FROM user LEFT JOIN stream ON ( stream.source_id=user.uid AND stream.ntype='FB')"
                + " WHERE user.uid IN (" + idList + ") AND user.ntype='FB'"
                + " GROUP BY uid ORDER BY time DESC";

        cursor = mSQLiteDB.rawQuery(stm, null);
        return cursor;
    }

    public long addFriend(ContentValues cv) {
        return mSQLiteDB.replace("friend", "", cv);
    }

    public long addEvent(ContentValues cv) {
        return mSQLiteDB.replace("event", "", cv);
    }

    public long addAlbums(ContentValues cv) {
        return mSQLiteDB.replace("album", "", cv);
    }

    public long addNewsFeed(ContentValues cv) {
        return mSQLiteDB.replace("newsfeeds", "", cv);
    }

    public int updateEvent(ContentValues cv) {

        final String id_str = cv.getAsLong("eid").toString();
        cv.remove("eid"); // Don't allow modification of this field
        return mSQLiteDB.update("event", cv, "eid = ?", new String[] { id_str });

    }

    public int updateNewsFeeds(ContentValues cv) {

        final String post_id = cv.getAsString("post_id");
        return mSQLiteDB.updateWithOnConflict("newsfeeds", cv, "post_id = ?", new String[] { post_id },
                SQLiteDatabase.CONFLICT_REPLACE);

    }

    public String[] getListOfOldEvents() {
        return getListFromCursor(EventQueryHelper.getOldEvents(mSQLiteDB), "eid");
    }

    public List<String> getListOfOldNewsFeed() {
        return StreamQueryHelper.getOldNewsFeedIds(mSQLiteDB);
    }

    public String[] getListOfFutureRedundantEvents() {
        return getListFromCursor(EventQueryHelper.getRedundantFutureEvents(mSQLiteDB), "eid");
    }

    private String[] getListFromCursor(Cursor c, String columnName) {
        String[] ids = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    List<String> eidList = new ArrayList<String>();
                    final int columnIndex = c.getColumnIndex(columnName);
                    do {
                        eidList.add(c.getString(columnIndex));
                    } while (c.moveToNext());

                    ids = new String[eidList.size()];
                    ids = eidList.toArray(ids);
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    public int deleteRedundantEvents(String[] listOfEventIds) {
        final StringBuilder where = new StringBuilder();
        where.append("EID").append(" IN (").append(TextUtils.join(",", listOfEventIds)).append(")");
        return mSQLiteDB.delete("event", where.toString(), null);
    }

    public int deleteOldNewsFeed(List<String> listOfNewsFeedIds) {
        final StringBuilder where = new StringBuilder();
        where.append("POST_ID").append(" IN (").append(sqlStringJoin(listOfNewsFeedIds)).append(")");
        return mSQLiteDB.delete("newsfeeds", where.toString(), null);
    }
    
    public int deleteOldNewsFeed(int allowedNumberOfItems) {
            final String arg = String.valueOf(allowedNumberOfItems);
            return mSQLiteDB.delete("newsfeeds", "_id in (" + 
                      "select _id from newsfeeds order by " +
                              "created_time desc limit -1 offset ?)" 
                      , new String[]{ arg });
    }

    private String sqlStringJoin(List<String> listOfNewsFeedIds) {
        final StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (String token : listOfNewsFeedIds) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(",");
            }
            DatabaseUtils.appendEscapedSQLString(sb, token);
        }
        return sb.toString();
    }

	public int deleteUnusedUsers() {
        // Delete from user table where UID is neither a friend, an event creator, a post or news feed author nor the current user
        Cursor c_FriendTable, c_EventTable, c_StreamTable, c_NewsFeedsTable, c_UserIdTable;

        c_FriendTable = FriendQueryHelper.getFriend(mSQLiteDB);
        c_EventTable = EventQueryHelper.getEvents(mSQLiteDB);
        c_StreamTable = StreamQueryHelper.getPostAuthor(mSQLiteDB);
        c_NewsFeedsTable = StreamQueryHelper.getNewsFeed(mSQLiteDB);
        c_UserIdTable = getCurrentUserId();

        List<String> listOfUIDs = new ArrayList<String>();

        int columnIndex;

        if (c_FriendTable != null) {
            c_FriendTable.moveToFirst();
            while (!c_FriendTable.isAfterLast()) {
                columnIndex = c_FriendTable.getColumnIndex("uid2");
                long col = c_FriendTable.getLong(columnIndex);
                listOfUIDs.add(String.valueOf(col));
                c_FriendTable.moveToNext();
            }
            c_FriendTable.close();
        }

        if (c_EventTable != null) {
            c_EventTable.moveToFirst();
            while (!c_EventTable.isAfterLast()) {
                columnIndex = c_EventTable.getColumnIndex("creator");
                long col = c_EventTable.getLong(columnIndex);
                listOfUIDs.add(String.valueOf(col));
                c_EventTable.moveToNext();
            }
            c_EventTable.close();
        }

        if (c_StreamTable != null) {
            c_StreamTable.moveToFirst();
            while (!c_StreamTable.isAfterLast()) {
                columnIndex = c_StreamTable.getColumnIndex("actor_id");
                long col = c_StreamTable.getLong(columnIndex);
                listOfUIDs.add(String.valueOf(col));
                c_StreamTable.moveToNext();
            }
            c_StreamTable.close();
        }

        if (c_NewsFeedsTable != null) {
            c_NewsFeedsTable.moveToFirst();
            while (!c_NewsFeedsTable.isAfterLast()) {
                columnIndex = c_NewsFeedsTable.getColumnIndex("actor_id");
                long col = c_NewsFeedsTable.getLong(columnIndex);
                listOfUIDs.add(String.valueOf(col));
                c_NewsFeedsTable.moveToNext();
            }
            c_NewsFeedsTable.close();
        }

        if (c_UserIdTable != null) {
            c_UserIdTable.moveToFirst();
            while (!c_UserIdTable.isAfterLast()) {
                columnIndex = c_UserIdTable.getColumnIndex("uid");
                long col = c_UserIdTable.getLong(columnIndex);
                listOfUIDs.add(String.valueOf(col));
                c_UserIdTable.moveToNext();
            }
            c_UserIdTable.close();
        }

        String fixedListOfUids[] = new String[listOfUIDs.size()];
        listOfUIDs.toArray(fixedListOfUids);

        final StringBuilder where = new StringBuilder();
        where.append("UID").append(" NOT IN (")
                .append(TextUtils.join(",", fixedListOfUids)).append(")")
                .append(" AND ").append("ntype").append("='")
                .append("FB").append("'");
        return mSQLiteDB.delete("user", where.toString(), null);
	}

    public Cursor getLatestWallPosts(long source_id, String limit) {
        return getLatestWallPosts(new String[] { Long.toString(source_id) }, null, limit);
    }

    public Cursor getLatestWallPosts(String[] sources_ids, String since, String limit) {
        Cursor cursor = null;
        final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables("stream");

        List<String> columns = new ArrayList<String>(
                INQFacebookContract.Tables.getTableColumns(INQFacebookContract.Tables.StreamTable.class));
        columns.add("(SELECT name FROM user WHERE uid = target_id ) as target_name");
        columns.add("(SELECT name FROM user WHERE uid = actor_id ) as actor_name");
        columns.add("(SELECT name FROM user WHERE uid = source_id ) as source_name");
        final String[] projection = new String[columns.size()];
        columns.toArray(projection);

        StringBuffer where = new StringBuffer();
        if (sources_ids.length > 0) {
            where.append("source_id").append(" IN (");
            boolean comma = false;
            for (String source_id : sources_ids) {
                if (comma) {
                    where.append(',');
                } else {
                    comma = true;
                }
                where.append(source_id);
            }
            where.append(")");
        }
        if (since != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("created_time").append(" >= ").append(since);
        }
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append("ntype='FB'");

        final String selection = where.toString();

        cursor = qBuilder.query(mSQLiteDB, projection, selection, null/* selectionArgs */, null, null,
                "created_time DESC" /* sortOrder */, limit);

        return cursor;
    }

    public Cursor getLatestWallPosts() {
        Cursor cursor = null;
        final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables("stream");

        List<String> columns = new ArrayList<String>(
                INQFacebookContract.Tables.getTableColumns(INQFacebookContract.Tables.StreamTable.class));
        columns.add("(SELECT name FROM user WHERE uid=target_id AND ntype='FB' ) as target_name");
        columns.add("(SELECT name FROM user WHERE uid=actor_id AND ntype='FB' ) as actor_name");
        columns.add("(SELECT name FROM user WHERE uid=source_id AND ntype='FB' ) as source_name");
        final String[] projection = new String[columns.size()];
        columns.toArray(projection);

        cursor = qBuilder.query(mSQLiteDB, projection, null, null, null, null, "created_time DESC", null);
        return cursor;

    }

    /**
     * getExistingUserIds
     * 
     * @param source_ids comma separate user IDs
     * @return A cursor with the uids of the given users that exist in the user table
     */
    public Cursor getExistingUserIds(String source_ids) {
        // Only users with ntype='FB' shall be loaded
        final String query = "select uid from user where uid in (" + source_ids + ")" + " AND ntype='FB'";
        return mSQLiteDB.rawQuery(query, null);
    }

    public int updatePost(String postId, ContentValues post) {
        return mSQLiteDB.update("stream", post, "post_id = ? AND ntype='FB'",
                new String[] { String.valueOf(postId) });
    }

    public Cursor getPostMedia(String post_id) {
        return mSQLiteDB.query("media", null, "post_id = ? AND ntype='FB'",
                new String[] { String.valueOf(post_id) }, null, null, null);
    }

    public long addMedia(ContentValues media) {
        media.put("ntype", "FB");
        return mSQLiteDB.replace("media", "", media);
    }

    public int deleteMedia(String post_id) {
        return mSQLiteDB.delete("media", "post_id = ? AND ntype = 'FB'",
                new String[] { String.valueOf(post_id) });
    }

    /**
     * Retrieves the set of Post Ids, hashed (That is, its hashCode was computed and returned as the set's elements)
     * 
     * @return A set containing all Post IDs, hashcoded
     */
    public HashSet<String> getPostIdsHashes() {

        // Only wall posts (source_id) with ntype='FB' shall be loaded
        Cursor c = mSQLiteDB.rawQuery("SELECT s.post_id AS post_id FROM stream s JOIN favoritefriends f"
                + " ON (s.source_id=f.uid AND s.ntype=f.ntype) AND s.ntype='FB'", null);

        HashSet<String> h = null;
        int column;
        if (c != null && c.getCount() != 0) {
            h = new HashSet<String>(c.getCount());
            c.moveToFirst();
            while (!c.isAfterLast()) {
                column = c.getColumnIndex("post_id");
                String hash = Integer.toString(Math.abs(c.getString(column).hashCode()));

                h.add(hash);
                c.moveToNext();
            }
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            h = new HashSet<String>();
        }

        return h;

    }

    /**
     * Deletes all users in fb user table
     */
    public int deleteUsers() {
        return mSQLiteDB.delete("user", "ntype='FB'", null);
    }

    public int deleteUsers(String idList) {

        String where = null;
        if (idList != null) {
            where = new StringBuffer("uid").append(" IN (").append(idList).append(") AND ")
                    .append("ntype").append("='").append("FB").append("'").toString();
        } else {
            where = "ntype='FB'";
        }

        return mSQLiteDB.delete("user", where, null);
    }

    public int deleteEvents(String where, String[] whereArgs) {
        return mSQLiteDB.delete("event", where, whereArgs);
    }

    public int deleteOperationLog(String selection) {
        return mSQLiteDB.delete("operationlog", selection, null);
    }

    public int deleteFavoriteFriends() {
        return mSQLiteDB.delete("favoritefriends", "ntype='FB'", null);
    }

    /**
     * Returns all rows from the events table;
     * Callers should close the cursor when done with it to avoid leaks.
     * 
     * @return null or a cursor containing the wanted rows
     */
    public Cursor getEvents() {
        return EventQueryHelper.getEvents(mSQLiteDB);
    }

    /**
     * Returns the date of the latest event;
     * 
     * @return null or a cursor containing the maximum updated time in the Event table. Cursor must be closed afterwards (Values to be retrieved by querying index 0.)
     */
    public Cursor getMaxEventUpdatedTime() {
        return EventQueryHelper.getMaxEventUpdateTime(mSQLiteDB);
    }

    /**
     * Returns all rows from the events table;
     * Callers should close the cursor when done with it to avoid leaks.
     * 
     * @param eventIDs Comma separated event identifiers (represents UIDs in DB) that were returned from the server.
     * @return null or a cursor containing the wanted rows
     */
    public Cursor getEventsByIDs(String eventIDs) {
        return EventQueryHelper.getEventsByIDs(mSQLiteDB, eventIDs);
    }

    public Cursor getPhotos(String selection) {
        return mSQLiteDB.query("photos", null, selection, null, null, null, null);
    }

    public int deletePosts() {
        mSQLiteDB.delete("media", "ntype = 'FB'", null);
        return mSQLiteDB.delete("stream", "ntype='FB'", null);
    }

    public int deletePosts(long user_id) {
        mSQLiteDB.delete(
                "media",
                "post_id IN ( SELECT post_id FROM stream WHERE source_id = " + user_id
                        + " ) AND ntype = 'FB'", null);
        return mSQLiteDB.delete("stream", "source_id = " + user_id + " AND ntype='FB'", null);
    }

    public int deleteOldPosts(long user_id) {

        // Delete posts with update time older than 30 days and delete posts that
        // are older than 15-th post
        long period = 30l * 24l * 60l * 60l * 1000l;
        long now = System.currentTimeMillis();
        long update_time = (now - period) / 1000l;
        int rows = 0;
        StringBuffer where = new StringBuffer()
                .append("_id in (select _id from ").append("stream").append(" where ")
                .append("source_id").append(" = ").append(user_id)
                .append(" AND ").append("updated_time").append(" < ").append(update_time)
                .append(" AND ").append("ntype").append("='").append("FB").append("'")
                .append(") AND ").append("ntype").append("='").append("FB")
                .append("'");
        rows += mSQLiteDB.delete("stream", where.toString(), null);

        where.setLength(0);
        where.append("_id in (select _id from ")
                .append("stream").append(" where ").append("source_id")
                .append(" = ").append(user_id)
                .append(" AND ").append("ntype").append("='").append("FB").append("'")
                .append(" order by ").append("updated_time").append(" desc limit ")
                .append(-1)
                .append(" offset ").append(15)
                .append(") AND ").append("ntype").append("='").append("FB")
                .append("'");
        rows += mSQLiteDB.delete("stream", where.toString(), null);

        return rows;
    }

    /**
     * Deletes older posts - that is, posts of a particular source whose post ID is not in listOfPostIds
     * 
     * @param sourceId the source (user) the posts belong to
     * @param listOfPostIds comma separated list of post ids to keep
     * @return The number of deleted rows
     */
    public int deleteNotExistingPosts(Long sourceId, String listOfPostIds) {
        String additionalConstraints = "attachment_dot_fb_object_type NOT IN ('notification','interaction_comment','interaction_like')";
        StringBuffer where = new StringBuffer().append("source_id").append(" = ").append(sourceId)
                .append(" AND ").append("post_id").append(" not in (").append(listOfPostIds)
                .append(")").append(" AND ").append("ntype").append("='").append("FB").append("'");
        if (!TextUtils.isEmpty(additionalConstraints)) {
            where.append(" AND ").append(additionalConstraints);
        }
        return mSQLiteDB.delete("stream", where.toString(), null);
    }

    /**
     * Gets the timestamp of a given operation
     * 
     * @param operationID The operation's ID
     * @return A cursor with the row stored for the specified operation
     */
    public Cursor getOperationTime(String operationID) {
        return mSQLiteDB.query("operationlog", null, "op_id = ?", new String[] { String.valueOf(operationID) }, null, null, null);
    }

    /**
     * Sets the time for an operation (Requires an operationlog)
     * 
     * @param appValues, ContentValues with opId and op time
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long setOperationTime(ContentValues appValues) {
        return mSQLiteDB.insertWithOnConflict("operationlog", null, appValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Method used by sync service to reset all operation records.
     * 
     * @return the number of rows removed.
     */
    public int clearOperationLog() {
        return mSQLiteDB.delete("operationlog", "1", null);
    }

    /**
     * Gets the Friend (with its UIds) in the DB / FRIEND table
     * 
     * @return A cursor with all rows in the FriendTable
     */
    public Cursor getFriend() {
        return FriendQueryHelper.getFriend(mSQLiteDB);
    }

    /**
     * Retrieves the given event from the event table
     * 
     * @param eid The event's Id
     * @return The requested rows in a cursor object, may return null
     */
    public Cursor getEvent(long eid) {
        return EventQueryHelper.getEvent(mSQLiteDB, eid);
    }

    /**
     * Get list of epoch times for Birthday friends
     * 
     * @return A cursor with the birthday rows
     */
    public Cursor getBirthdays() {
        return EventQueryHelper.getBirthdays(mSQLiteDB);
    }

    public int deleteOldFavoriteFriends() {
        Cursor cursor = null;
        int rows = -1;
        try {
            cursor = getCurrentUserId();
            if (cursor != null) {
                final boolean result = cursor.moveToFirst();
                if (result) {
                    rows = mSQLiteDB.delete(
                            "favoritefriends",
                            "uid not in (select uid2 from friend where uid1 = "
                                    + cursor.getLong(cursor.getColumnIndex("uid"))
                                    + " AND ntype='FB') AND ntype='FB'", null);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Deletes the friend with the specified uid from the friends table
     * 
     * @param uid
     * @return The number of affected rows, if any
     */
    public int deleteFriend(long uid) {
        return mSQLiteDB.delete("friend", "uid2=" + uid + " AND ntype='FB'", null);
    }

    public int deleteFriends() {
        return mSQLiteDB.delete("friend", "ntype='FB'", null);
    }

    /**
     * Delete all albums of specified user.
     * 
     * @param uid - user identifier.
     * @return - number of rows affected.
     */
    public int deleteAlbums(long uid) {
        return mSQLiteDB.delete("album", "owner = " + uid, null);
    }

    public int deleteNewsFeeds(String where, String[] whereArgs) {
        return !TextUtils.isEmpty(where) ?
                mSQLiteDB.delete("newsfeeds", where, whereArgs) :
                mSQLiteDB.delete("newsfeeds", "1", null) ;  // deletes every row, but will return the number of affected rows
    }

    /**
     * Insert a settings data value.
     * 
     * @param values - settings values.
     * @return row identifier or < 0 if insert failed.
     */
    public long insertSetting(ContentValues values) {
        return mSQLiteDB.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Gets a settings value by specified key.
     * 
     * @param key - settings key.
     * @return cursor to the row that matches the specified key.
     */
    public Cursor getSetting(String key) {
        return mSQLiteDB.query("settings", null, "key = ?", new String[] { String.valueOf(key) },
                null, null, null);
    }

    /**
     * Add or update an identity to the identity table. If the identity already exists then it will be updated.
     * 
     * @param values the identity values to add to the identity table.
     * @return the row ID of the added identity, or -1 if an error occurred.
     */
    public long addIdentity(ContentValues values) {
        return mSQLiteDB.replace("identity", "", values);
    }

    /**
     * Add or update identities in the identity table. If the identity already exists then it will be updated.
     * 
     * @param values array of contact values to be added to the identity table.
     * @return the number of values added to the identity table.
     */
    public int addIdentities(ContentValues[] values) {
        mSQLiteDB.beginTransaction();
        try {
            for (ContentValues v : values) {
                mSQLiteDB.replace("identity", "", v);
            }
            mSQLiteDB.setTransactionSuccessful();
        } finally {
            mSQLiteDB.endTransaction();
        }
        return values.length;
    }

    /**
     * Delete an identity from the identity table.
     * 
     * @param uid UID field of the identity to be deleted.
     * @return number of rows affected is returned.
     */
    public int deleteIdentity(long uid) {
        return mSQLiteDB.delete("identity", "uid = " + uid, null);
    }

    public Cursor getIdentity(long uid) {

        return mSQLiteDB.query("identity", null, "uid=" + uid, null, null, null, null);
    }

    /**
     * Query the identity table and return every identity that contains a value in the passed list of ids (comma separated - no spaces). Callers should close the cursor
     * 
     * @param idList - a comma separated list of UIDs (no spaces).
     * @return a cursor pointing to the requested row.
     */
    public Cursor getIdentities(String idList) {
        return getIdentities(null, idList);
    }

    /**
     * Query the identity table and return every identity that contains a value in the passed list of ids (comma separated - no spaces). Callers should close the cursor
     * 
     * @param projection a list of columns that will appear in the cursor returned from the query.
     * @param idList - a comma separated list of UIDs (no spaces).
     * @return a cursor pointing to the requested rows.
     */
    public Cursor getIdentities(String[] projection, String idList) {
        String selection = null;
        if (idList != null) {
            selection = new StringBuffer("uid").append(" IN (").append(idList).append(")").toString();
        }

        return mSQLiteDB.query("identity", projection, selection, null, null, null, "name ASC");
    }

    /**
     * Delete every identity in the identity table.
     * 
     * @return number of rows affected.
     */
    public int deleteIdentities() {
        return mSQLiteDB.delete("identity", "1", null);
    }

    /**
     * Delete identities from the identity table. Deletes every identity if passed list of ids is null.
     * 
     * @param uidList list of comma separated UIDs.
     * @return number of rows affected.
     */
    public int deleteIdentities(String uidList) {
        String selection = uidList == null ? "1" : "uid IN (" + uidList + ")";

        return mSQLiteDB.delete("identity", selection, null);
    }

    public int updateIdentity(long uid, ContentValues value) {

        return mSQLiteDB.update("identity", value, "uid = " + uid, null);
    }

    public Cursor getComments(String[] columns, String where, String[] whereArgs, String limit) {
        return mSQLiteDB.query("comment", columns, where, whereArgs, null, null, "time DESC", limit);

    }

    public long addComment(ContentValues value) {
        return mSQLiteDB.replace("comment", "", value);
    }

    public int updateComments(String oldId, ContentValues values, String whereOld, String[] whereNew) {
        return mSQLiteDB.update("comment", values, whereOld, whereNew);
    }

    public int deleteComments(String where, String[] whereArgs) {
        return mSQLiteDB.delete("comment", where, whereArgs);
    }

    public Cursor getIgnoreList(String[] projection, String whereClause, String[] selectionArgs, String orderBy) {
        return mSQLiteDB.query("ignore_list", projection, whereClause, selectionArgs, null, null, orderBy);
    }

    public Uri insertInIgnoreList(ContentValues values) {
        mSQLiteDB.replace("ignore_list", null, values);
        return UriUtils.buildIgnoreListUri();
    }

    public Cursor plainQuery(final String sqlQuery, String[] sqlSelectionArgs) {
        return mSQLiteDB.rawQuery(sqlQuery, sqlSelectionArgs);
    }

    public int deleteFromIgnoreList(String selection, String[] selectionArgs) {
        return mSQLiteDB.delete("ignore_list", selection, selectionArgs);
    }

    public int deleteFavoriteFriendsForCurrentUserID() {
        return mSQLiteDB.delete("favoritefriends", "working_uid" +
                " IN ( SELECT uid FROM userid WHERE " +
                "ntype='FB' )" +
                " AND ntype='FB'", null);
    }


  }
