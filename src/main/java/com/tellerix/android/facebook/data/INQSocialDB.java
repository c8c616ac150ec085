/*
 * Stores and reads social network data through one shared SQLiteDatabase handle: users,
 * friendships, favorites, posts with their media, the signed-in account id per network, and a
 * contact table that groups users from different networks into one person. Each user row's cid
 * points at a contact row, and that contact names one of its users as main through main_uid and
 * main_ntype. insertSocialUser creates the contact, merge, split and setMainUser move users
 * between contacts, and socialContactRegenerate repairs contacts whose links broke. Multi-step
 * writes open their own transaction on the handle, and callers can wrap several calls in one using
 * the three transaction wrappers. After a merge or split commits, the new grouping is pushed on to
 * ContactSynchronizer.
 */
package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tellerix.android.facebook.util.CursorUtils;
import com.tellerix.android.social.lib.SocialAccountsManager;
import com.tellerix.android.social.lib.SocialAccountsManagerProvider;
import com.tellerix.android.social.merge.ContactSynchronizer;

import java.util.ArrayList;
import java.util.List;

public class INQSocialDB {
    private static final String TAG = INQSocialDB.class.getSimpleName();
    /**
     * Matches one user row by uid and network type; callers bind the uid first and the network
     * type second.
     */
    private static final String sUidNetworkTypeSelection = INQSocialDB.UserColumns.uid + "= ? AND "
            + INQSocialDB.UserColumns.ntype + " = ?";
    /**
     * Matches one contact row by its _id.
     */
    private static final String sContactSelection = INQSocialDB.ContactsColumns.id + " = ?";
    private static final String sContactInUserSelection = INQSocialDB.UserColumns.cid + " = ?";
    
    private Context mContext;
    private SQLiteDatabase mSQLiteDB;
    
    public INQSocialDB(Context context, SQLiteDatabase sqlLiteDBHandle) {
    	mContext = context;
        mSQLiteDB = sqlLiteDBHandle;
    }
    
    /**
     * The three wrappers pass through to the handle; callers must pair every begin with an end in
     * a finally block, and the work is committed only if setTransactionSuccessful was called in
     * between.
     */
    public void beginTransaction() {
        mSQLiteDB.beginTransaction();
    }
    public void endTransaction() {
        mSQLiteDB.endTransaction();
    }
    
    public void setTransactionSuccessful() {
        mSQLiteDB.setTransactionSuccessful();
    }
    
    /**
     * Reports true if this thread or any other thread holds the database lock, and false when
     * there is no handle at all.
     */
    public boolean isDbLocked() {
        if(mSQLiteDB != null) {
            return mSQLiteDB.isDbLockedByCurrentThread() || mSQLiteDB.isDbLockedByOtherThreads();
        }else{
            return false;
        }
    }
    
    /**
     * Runs every delete and the contact repair in one transaction, so an exception part way
     * through rolls the whole clean-up back. With a type, only the rows of that network are
     * removed from the tables that have a ntype column. The event, note, last-update, album and
     * news-feed tables are emptied whatever the type.
     */
    public void cleanDatabase(String type){
        try {
            mSQLiteDB.beginTransaction();
            // a null network type cleans the rows of all the networks
            final String[] ntypeArgs = type == null ? null : new String[] {type};
            mSQLiteDB.delete(FavoriteFriendColumns.TABLE_NAME, type == null ? null : INQSocialDB.FavoriteFriendColumns.ntype + " = ?", ntypeArgs);
            mSQLiteDB.delete(INQSocialDB.UserColumns.TABLE_NAME, type == null ? null : INQSocialDB.UserColumns.ntype + " = ?", ntypeArgs);
            mSQLiteDB.delete(INQSocialDB.EventsColumns.TABLE_NAME,null,null);
            mSQLiteDB.delete(INQSocialDB.NoteColumns.TABLE_NAME,null,null);
            mSQLiteDB.delete(INQSocialDB.StreamColumns.TABLE_NAME, type == null ? null : INQSocialDB.StreamColumns.ntype + " = ?", ntypeArgs);
            mSQLiteDB.delete(INQSocialDB.MediaColumns.TABLE_NAME, type == null ? null : INQSocialDB.MediaColumns.ntype + " = ?", ntypeArgs);
            mSQLiteDB.delete(INQSocialDB.CurrentUserIdColumns.TABLE_NAME, type == null ? null : INQSocialDB.CurrentUserIdColumns.ntype + " = ?", ntypeArgs);
            mSQLiteDB.delete(INQSocialDB.LastUpdateColumns.TABLE_NAME,null,null);
            mSQLiteDB.delete(INQSocialDB.FriendColumns.TABLE_NAME, type != null ? INQSocialDB.FriendColumns.ntype + " = ?" : null, ntypeArgs);
            mSQLiteDB.delete(INQSocialDB.AlbumsColumns.TABLE_NAME,null,null);
            mSQLiteDB.delete(INQSocialDB.NewsFeedColumns.TABLE_NAME, null, null);
            // Operation log ids are matched by prefix; for example, the type "X" deletes every row
            // whose op_id starts with "X".
            mSQLiteDB.delete(INQSocialDB.OperationLogColumn.TABLE_NAME, type == null ? null : OperationLogColumn.OP_ID + " like ?", type == null ? null : new String[] {type + "%"});
            final SocialAccountsManager accountManager = new SocialAccountsManagerProvider(mContext);
            // If none of the three accounts exist any more, the whole operation log is dropped,
            // including rows of other prefixes.
            if (! accountManager.accountExists("com.tellerix.android.facebook")
            		&& ! accountManager.accountExists("com.tellerix.android.social.twitter")
            		&& ! accountManager.accountExists("com.tellerix.android.foursquare")) {
            	mSQLiteDB.delete(INQSocialDB.OperationLogColumn.TABLE_NAME, null, null);
            }
            // The user deletes above can leave contacts whose main user is gone. This call runs
            // nested in the outer transaction, so it must mark its own part successful or the
            // whole clean-up is rolled back.
            socialContactRegenerate();
            mSQLiteDB.setTransactionSuccessful();
        } finally {
            mSQLiteDB.endTransaction();
        }
    }

    public int clearOperationLog() {
    	// Passing "1" as the where clause makes delete return the number of removed rows; a null
    	// where clause would make it return 0.
    	return mSQLiteDB.delete(INQSocialDB.OperationLogColumn.TABLE_NAME, "1", null);
    }
    
    public Cursor getSocialCurrentIds(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mSQLiteDB.query(CurrentUserIdColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    public int deleteSocialCurrentIds(String selection, String[] selectionArgs) {
        return mSQLiteDB.delete(CurrentUserIdColumns.TABLE_NAME, selection, selectionArgs);
    }
    
    /**
     * Keeps at most one current account id per network: any earlier row with the same ntype is
     * deleted before the new row is written.
     */
    public long insertSocialCurrentId(ContentValues values) {
        String ntype= values.getAsString(CurrentUserIdColumns.ntype);
        mSQLiteDB.delete(CurrentUserIdColumns.TABLE_NAME, CurrentUserIdColumns.ntype + " = ?", new String[]{ntype});
        return mSQLiteDB.insertWithOnConflict(CurrentUserIdColumns.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    public Cursor getSocialUsers(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mSQLiteDB.query(UserColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    /**
     * The projection must not be null, because its length sizes the prefixed copy; for example,
     * {"name"} becomes {"user.name"}, which keeps the column unambiguous across the join.
     */
    public Cursor getSocialFriendsFromUsers(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers pass bare column names; each one is prefixed with the user table name here.
        final String[] someProjection = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            someProjection[i] = UserColumns.TABLE_NAME + "." + projection[i];
        }
        
        // Join users with friends on both the uid and the network type.
        final String longTableName = UserColumns.TABLE_NAME 
                + " JOIN " + FriendColumns.TABLE_NAME + " ON (" 
                + UserColumns.uid + " = " + FriendColumns.uid2 
                + " AND " 
                + UserColumns.TABLE_NAME + "." + UserColumns.ntype + " = "
                + FriendColumns.TABLE_NAME + "." + UserColumns.ntype
                + ")";
        
        return mSQLiteDB.query(longTableName, someProjection, selection, selectionArgs, null, null, sortOrder);
    }
    
    public int deleteSocialUsers(String selection, String[] selectionArgs) {
        return mSQLiteDB.delete(UserColumns.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Inserts a user, or updates the user that already has the same uid and ntype, and returns the
     * user row's _id. A new user always gets a freshly created contact of its own. An existing
     * user keeps its contact, because cid has been removed from the values before the update.
     */
    public long  insertSocialUser(ContentValues values) {
        long retval = -1;
        
        final Long uid = values.getAsLong(UserColumns.uid);
        final String ntype= values.getAsString(UserColumns.ntype);
        // Both keys are required, because they decide whether this is an update or an insert.
        if (uid == null || ntype == null) {
            throw new IllegalArgumentException("Content values must contain values for "+ 
                    UserColumns.uid + " and " +
                    UserColumns.ntype);
        }
        
        final Long cid = values.getAsLong(UserColumns.cid);
        // A cid given by the caller is rejected, since contact membership may change only through
        // merge, split and regenerate.
        if (cid != null && cid != 0) {
            throw new IllegalArgumentException("The CONTACT_ID value int the content values must be set to 0 or not set at all");
        }
        
        // The contact id is assigned here, not by the caller.
        values.remove(UserColumns.cid);
        
        Cursor cursor = null;
        mSQLiteDB.beginTransaction();
        try {
            cursor = mSQLiteDB.query(UserColumns.TABLE_NAME, null, sUidNetworkTypeSelection, 
                    new String[] {Long.toString(uid.longValue()), ntype}, null, null, null);
        
        
            // Update path: exactly one row must change, otherwise the exception skips
            // setTransactionSuccessful and nothing is written.
            if(cursor != null && cursor.moveToFirst()){
                if(mSQLiteDB.update(UserColumns.TABLE_NAME, values, sUidNetworkTypeSelection, 
                        new String[] {Long.toString(uid.longValue()), ntype}) != 1) {
                        throw new RuntimeException("update of the user table failed");
                }
                // The _id comes from the row read before the update, which is possible because the
                // update never touches _id.
                retval = cursor.getLong(cursor.getColumnIndex(UserColumns.id));
            }
            else {
                // 1. for the inserted user insert a contact and link to it
                // 2. insert the user and link to the contact
                final long insertedCID = insertContactForUser(uid, ntype);
                values.put(UserColumns.cid, insertedCID);
                retval = mSQLiteDB.insertWithOnConflict(UserColumns.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if(retval == -1){
                    throw new RuntimeException("Insert into user table failed");
                }
            }
            
            mSQLiteDB.setTransactionSuccessful();
        } finally {
            mSQLiteDB.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return retval;
    }

    /**
     * Helper function that inserts a contact row, for the values filled in into the row.
     * uid and network type must be actual values, no checks are done.
     * @param uid the inserted user uid
     * @param ntype the inserted user ntype
     * @return the _id of the inserted row.
     */
    private long insertContactForUser(long uid, String ntype) {
        // The new contact starts with this user as its main user.
        final ContentValues cv = new ContentValues();
        cv.put(ContactsColumns.main_uid, uid);
        cv.put(ContactsColumns.main_ntype, ntype);
        long insertedCID = mSQLiteDB.insertWithOnConflict(ContactsColumns.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        if (insertedCID == -1) {
            throw new RuntimeException("Insert into contacts table failed");
        }
        return insertedCID;
    }
    
    public Cursor getSocialFriends(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mSQLiteDB.query(FriendColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    public int deleteSocialFriends(String selection, String[] selectionArgs) {
        return mSQLiteDB.delete(FriendColumns.TABLE_NAME, selection, selectionArgs);
    }

    public long insertSocialFriend(ContentValues values) {
        return mSQLiteDB.insertWithOnConflict(FriendColumns.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Returns the distinct contact ids of users that are favorites of a current account. The
     * working_uid is compared against the uid of every current account, whatever its network type.
     */
    public Cursor getFavoriteContactsIds() {
        final SQLRawQueryHelper stm = new SQLRawQueryHelper();
        stm .append("SELECT DISTINCT").setSeparator(" ")
            .append(UserColumns.cid)
            .append("FROM").append(null, UserColumns.TABLE_NAME, "u").append(',') 
            .append(null, FavoriteFriendColumns.TABLE_NAME, "f")
            .append("WHERE").append("(")
                .append("u",UserColumns.uid).append("=").append("f",FavoriteFriendColumns.uid)
            .append("AND")
                .append("u",UserColumns.ntype).append("=").append("f",FavoriteFriendColumns.ntype)
            .append(")")
            .append("AND")
                .append("f",FavoriteFriendColumns.working_uid).append("IN (SELECT " + UserColumns.uid + " FROM " + CurrentUserIdColumns.TABLE_NAME + ")");

        return mSQLiteDB.rawQuery(stm.toString(), null);
    }
    
    /**
     * cidSelection is appended as raw SQL behind an AND and has no bind arguments. When it is null
     * or empty, only the filter on current accounts applies.
     */
    public Cursor getFavoriteUsersIds(String cidSelection) {
        final StringBuilder selection;
        final String likeAClause =  FavoriteFriendColumns.working_uid + " IN (SELECT " + UserColumns.uid + " FROM " + CurrentUserIdColumns.TABLE_NAME + ")";
        if (TextUtils.isEmpty(cidSelection)) {
            selection = new StringBuilder(likeAClause);
        } else {
            selection = new StringBuilder().append(likeAClause).append(" AND ").append(cidSelection);
        }
        return mSQLiteDB.query(FavoriteFriendColumns.TABLE_NAME, null, selection.toString(), null, null, null, null);
    }
    
    /**
     * A favorite is recorded only for a network that has a current account. That account's uid is
     * written into working_uid. Without such an account, nothing is inserted and -1 is returned.
     */
    public long insertFavoriteUser(ContentValues values) {
        final String ntype = values.getAsString(FavoriteFriendColumns.ntype);
        final Cursor cursor = getSocialCurrentIds(null, CurrentUserIdColumns.ntype + " = ?", new String[] {ntype}, null);
        long result = -1;
        if (cursor != null && cursor.moveToFirst()) {
            values.put(FavoriteFriendColumns.working_uid, cursor.getLong(cursor.getColumnIndex(CurrentUserIdColumns.uid)));
            result = mSQLiteDB.insertWithOnConflict(FavoriteFriendColumns.TABLE_NAME,"",values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    
    public int deleteFavoriteUser(String where, String[] whereArgs) {
        return mSQLiteDB.delete(FavoriteFriendColumns.TABLE_NAME, where, whereArgs);
    }
    
    public Cursor getSocialPosts(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mSQLiteDB.query(StreamColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Deletes the matching posts together with their media, which are linked by post_id plus
     * ntype. Both deletes use the same selection, so the post ids are read before any row is
     * removed. The two deletes are not wrapped in a transaction here.
     */
    public int deleteSocialPosts(String selection, String[] selectionArgs) {
        //delete all the media associated with these posts
        //iterate through all the post that are to be deleted and get all the media for them
        final List<String> postIds = new ArrayList<String>();
        final List<String> postNetowrkTypes = new ArrayList<String>();
        Cursor allDeletePostsCursor = mSQLiteDB.query(StreamColumns.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (allDeletePostsCursor != null) {
            if (allDeletePostsCursor.moveToFirst()) {
                final int postIdIndex = allDeletePostsCursor.getColumnIndex(StreamColumns.post_id);
                final int networkTypeIndex = allDeletePostsCursor.getColumnIndex(StreamColumns.ntype);
                if (postIdIndex != -1 && networkTypeIndex != -1) {
                    do {
                        postIds.add(allDeletePostsCursor.getString(postIdIndex));
                        postNetowrkTypes.add(allDeletePostsCursor.getString(networkTypeIndex));
                    } while (allDeletePostsCursor.moveToNext());
                }
            }
        }
        if (allDeletePostsCursor != null) {
            allDeletePostsCursor.close();
        }
        final StringBuilder mediaDeleteBuilder = new StringBuilder();
        final int noOfPosts = postIds.size();
        // Builds one OR-ed condition per post; for example, posts ("p1","A") and ("o'k","B") give
        // " ( post_id='p1' AND ntype='A' ) OR  ( post_id='o''k' AND ntype='B' )".
        for(int i = 0; i < noOfPosts ; i ++) {
            if(i != 0) {
                mediaDeleteBuilder.append(" OR ");
            }
            // quotes inside the values are doubled to keep them inside the SQL literals
            mediaDeleteBuilder.append(" ( " + MediaColumns.post_id);
            mediaDeleteBuilder.append("=");
            mediaDeleteBuilder.append("'" + String.valueOf(postIds.get(i)).replace("'", "''") + "'");
            mediaDeleteBuilder.append(" AND ");
            mediaDeleteBuilder.append(MediaColumns.ntype);
            mediaDeleteBuilder.append("=");
            mediaDeleteBuilder.append("'" + String.valueOf(postNetowrkTypes.get(i)).replace("'", "''") + "'");
            mediaDeleteBuilder.append(" )");
        }
        
        // When no post matched, the builder stays empty and no media delete runs. An empty where
        // clause would delete every media row.
        if (mediaDeleteBuilder != null && mediaDeleteBuilder.length() > 0) {
            mSQLiteDB.delete(MediaColumns.TABLE_NAME, mediaDeleteBuilder.toString(), null);
        }
        
        // Returns the count of deleted posts only; removed media rows are not counted.
        return mSQLiteDB.delete(StreamColumns.TABLE_NAME, selection, selectionArgs);
    }

    public long  insertSocialPostMedia(ContentValues values) {
        return mSQLiteDB.insertWithOnConflict(INQSocialDB.MediaColumns.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    public Cursor getSocialPostMedia(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mSQLiteDB.query(INQSocialDB.MediaColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    public int deleteSocialPostMedia(String selection, String[] selectionArgs) {
        return mSQLiteDB.delete(INQSocialDB.MediaColumns.TABLE_NAME, selection, selectionArgs);
    }
    
    /**
     * After a successful insert, posts of the "TW" and "FS" network types flag the contact of the
     * user behind the post, by source_id or actor_id respectively. Values must carry ntype and the
     * matching id column for these branches.
     */
    public long  insertSocialPost(ContentValues values) {
        final long ret = mSQLiteDB.insertWithOnConflict(INQSocialDB.StreamColumns.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (ret != -1) {
            final String networkType = values.getAsString(INQSocialDB.StreamColumns.ntype);
            if (networkType.compareTo("TW") == 0) {
                //for twitter mark the contact of the post source as updated
                markSocialContactAsUpdated(values.getAsLong(INQSocialDB.StreamColumns.source_id));
            } else if (networkType.compareTo("FS") == 0) {
                //for foursquare update the user causing this post
                markSocialContactAsUpdated(values.getAsLong(INQSocialDB.StreamColumns.actor_id));
            }
        }
        return ret;
    }
    
    /**
     * Returns one row per contact whose main user is a friend of a current account. The row
     * carries that main user's name fields, picture and sex, plus the contact's is_updated flag.
     * It also carries the uid and ntype of every user in the contact, each joined into a
     * comma-separated string.
     */
    public Cursor getSocialContacts(String selection, String[] selectionArgs, String sortOrder) {
        final SQLRawQueryHelper stm = new SQLRawQueryHelper();
        // Joining users to friends by uid2 and then to userid by uid1 keeps only friends of a
        // signed-in account. Joining contacts on both _id = cid and the main uid and ntype keeps
        // only the contact's main user, so each contact yields one row.
        stm .append("SELECT ")
            .append("u",UserColumns.cid).setSeparator(", ")
            .append("u",UserColumns.name)
            .append("u",UserColumns.first_name)
            .append("u",UserColumns.last_name)
            .append("u",UserColumns.sex)
            .append("u",UserColumns.pic)
            .append("c",ContactsColumns.is_updated)
            .append("cgroup",UserColumns.uid,UserColumns.uid)
            .append("cgroup",UserColumns.ntype,UserColumns.ntype).setSeparator(" ")
            .append("FROM").append(null, UserColumns.TABLE_NAME, "u")
            .append("JOIN").append(null, FriendColumns.TABLE_NAME, "f")
            .append("ON (").append("u", UserColumns.uid).append("=").append("f", FriendColumns.uid2)
            .append("AND")
            .append("u", UserColumns.ntype).append("=").append("f", FriendColumns.ntype)
            .append(")")
            .append("JOIN").append(null, CurrentUserIdColumns.TABLE_NAME, "ui")
            .append("ON (").append("f", FriendColumns.uid1).append("=").append("ui", CurrentUserIdColumns.uid)
            .append("AND")
            .append("f", FriendColumns.ntype).append("=").append("ui", CurrentUserIdColumns.ntype)
            .append(")")
            .append("JOIN").append(null, ContactsColumns.TABLE_NAME, "c")
            .append("ON (").append("c", ContactsColumns.id).append("=").append("u", UserColumns.cid)
            .append("AND")
            .append("u", UserColumns.uid).append("=").append("c", ContactsColumns.main_uid)
            .append("AND")
            .append("u", UserColumns.ntype).append("=").append("c", ContactsColumns.main_ntype)
            .append(")")
            .append("JOIN (SELECT")
            .append(UserColumns.cid).setSeparator(", ")
            .append("group_concat(" + UserColumns.uid + ", ','" + ") AS " + UserColumns.uid)
            .append("group_concat(" + UserColumns.ntype + ", ','" + ") AS " + UserColumns.ntype).setSeparator(" ")
            .append("FROM").append(UserColumns.TABLE_NAME)
            .append("GROUP BY").append(UserColumns.cid)
            .append(") AS cgroup ON (").append("u",UserColumns.cid).append("=").append("cgroup", UserColumns.cid).append(")");
        
        final SQLRawQueryHelper stmExt = new SQLRawQueryHelper();
        // The inner query is wrapped so that the caller's selection and sortOrder can use the
        // plain output column names, without table aliases.
        stmExt.append("SELECT ")
        .append(UserColumns.cid).setSeparator(", ")
        .append(UserColumns.name)
        .append(UserColumns.first_name)
        .append(UserColumns.last_name)
        .append(ContactsColumns.is_updated)
        .append(UserColumns.sex)
        .append(UserColumns.pic)
        .append(UserColumns.uid)
        .append(UserColumns.ntype).setSeparator(" ")
        .append("FROM (").append(stm.toString()).append(")");

        // selection and sortOrder are inserted as raw SQL; selectionArgs bind only to the
        // placeholders in the caller's selection.
        if (!TextUtils.isEmpty(selection)) {
            stmExt.append(" WHERE " + selection);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            stmExt.append(" ORDER BY " + sortOrder);
        }
        
        return mSQLiteDB.rawQuery(stmExt.toString(), selectionArgs);
    }
    
    /**
     * Moves the user's contact into masterContact inside one transaction, then sets aggregation
     * exceptions after the commit. Step 1 reassigns every user of the old contact, not only the
     * given one. For example, if users A and B share contact 5 and A is merged into 9, both end up
     * in 9 and contact 5 is deleted.
     */
    public void socialContactsMerge(long masterContact, long uid, String ntype, boolean triggerSynchronization) {
        //  1. move user to the masterContact
        //  2. delete the old contact
        //  3. if a user of the masterContact is a favorite, make all the users of the masterContact favorites
        //  4. set the aggregation exception for the merged user (with its cid) in the android contacts database
        
        mSQLiteDB.beginTransaction();
        Cursor userCursor = null;
        Cursor cursor = null;
        try {
            userCursor = mSQLiteDB.query(UserColumns.TABLE_NAME, new String[] {UserColumns.cid},
                    "uid= ? AND ntype = ?", new String[] {Long.toString(uid), ntype}, null, null, null);
            
            if(userCursor == null || !userCursor.moveToFirst()) {
                throw new RuntimeException("the user to be merged is not in the database");
            }
            
            // A cid of zero or less means the user was never linked to a contact, and the merge is
            // refused.
            final long userOldCID = userCursor.getLong(userCursor.getColumnIndex(INQSocialDB.UserColumns.cid));
            if(userOldCID <= 0) {
                throw new RuntimeException("the user should have an valid contact id at this moment");
            }
            // If the user already belongs to masterContact, the method commits an empty
            // transaction and returns, which also skips the aggregation step below.
            if(userOldCID == masterContact) {
                mSQLiteDB.setTransactionSuccessful();
                return;
            }
            
            final ContentValues cv = new ContentValues();
            
            // 1. move the user to the new contact
            cv.put(UserColumns.cid, masterContact);
            mSQLiteDB.update(UserColumns.TABLE_NAME, cv, INQSocialDB.UserColumns.cid + " = ?", new String[] {Long.toString(userOldCID)});
            
            // 2. delete the contact entry
            mSQLiteDB.delete(ContactsColumns.TABLE_NAME, INQSocialDB.ContactsColumns.id + " = ?", new String[] {Long.toString(userOldCID)});
            
            // 3. look for a user of the master contact that is a favorite of a current user
            final SQLRawQueryHelper stm = new SQLRawQueryHelper();
            stm.setSeparator(" ")
                .append("SELECT")
                .append("u",UserColumns.uid)
                .append("FROM").append(null,UserColumns.TABLE_NAME,"u")
                .append("JOIN").append(null,FavoriteFriendColumns.TABLE_NAME,"ff")
                .append("ON (").append("u",UserColumns.uid).append("=").append("ff",FavoriteFriendColumns.uid)
                .append("AND")
                .append("u",UserColumns.ntype).append("=").append("ff",FavoriteFriendColumns.ntype)
                .append(")")
                .append("JOIN").append(null,CurrentUserIdColumns.TABLE_NAME,"ui")
                .append("ON (").append("ff",FavoriteFriendColumns.working_uid).append("=").append("ui",CurrentUserIdColumns.uid)
                .append("AND")
                .append("ff",FavoriteFriendColumns.ntype).append("=").append("ui",CurrentUserIdColumns.ntype)
                .append(")")
                .append("WHERE").append("u", UserColumns.cid).append("=").append(masterContact)
                .append("LIMIT 1");
            // The query finds a user of masterContact that is a favorite of a current account.
            // LIMIT 1 is enough, because only whether such a user exists matters.
            cursor = mSQLiteDB.rawQuery(stm.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                //if one of the contact users is already a favorite, the favorite is valid for all the users
                //of the contact, so every user of the contact is inserted as a favorite
                cursor.close();
                cursor = null;
                // Each user of the merged contact is passed to insertFavoriteUser. That call adds
                // the current account of the user's network as working_uid, and it skips users
                // whose network has no current account.
                cursor = mSQLiteDB.query(UserColumns.TABLE_NAME, new String[] {UserColumns.uid, UserColumns.ntype}, 
                        UserColumns.cid + " = ?", new String[] {Long.toString(masterContact)}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int uidInx = cursor.getColumnIndex(UserColumns.uid);
                    final int ntypeInx = cursor.getColumnIndex(UserColumns.ntype);
                    do {
                        cv.clear();
                        cv.put(FavoriteFriendColumns.uid, cursor.getLong(uidInx));
                        cv.put(FavoriteFriendColumns.ntype, cursor.getString(ntypeInx));
                        insertFavoriteUser(cv);
                    } while (cursor.moveToNext());
                }
            }
            
            mSQLiteDB.setTransactionSuccessful();
        } finally {
            if (userCursor != null) {
                userCursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            mSQLiteDB.endTransaction();
        }
        
        // The exceptions are set after endTransaction, so they describe the committed grouping.
        if(triggerSynchronization) {
            //set it for all of the merged contacts; 1 keeps the users together
            setAggregationExceptionForContactUser(masterContact, uid, ntype, 1);
        }
    }

    public void socialContactsMerge(long masterContact, long uid, String ntype) {
        socialContactsMerge(masterContact, uid, ntype, true);
    }
    
    public void socialContactsSplit(long masterContact, long uid, String ntype, boolean triggerSynchronization) {
        // 1. If user is master user for the contact find another network user and set it as master for this
        // contact
        // 2. create a new SQL contact for the user
        // 3. set the user to the new contact

        mSQLiteDB.beginTransaction();
        Cursor userCursor = null;
        
        try {
            final SQLRawQueryHelper stm = new SQLRawQueryHelper();
            // Every returned row belongs to masterContact, so all rows carry the same main_uid and
            // main_ntype, and each row names one member user.
            stm .append("SELECT ")
                .append("c",ContactsColumns.main_uid).setSeparator(", ")
                .append("c",ContactsColumns.main_ntype)
                .append("u",UserColumns.uid)
                .append("u",UserColumns.ntype).setSeparator(" ")
                .append("FROM").append(null,ContactsColumns.TABLE_NAME,"c")
                .append("JOIN").append(null,UserColumns.TABLE_NAME,"u")
                .append("ON (").append("c",ContactsColumns.id).append("=").append("u",UserColumns.cid).append(")")
                .append("WHERE").append("c",ContactsColumns.id).append("=").append(masterContact);
            
            userCursor = mSQLiteDB.rawQuery(stm.toString(), null);
            
            // A missing contact, or a contact without users, is an error.
            if(userCursor == null || !userCursor.moveToFirst()) {
            	throw new RuntimeException("the contact has no users to split of");
            }
            
            // a contact with a single user has nothing to split
            if(userCursor.getCount() == 1) {
                mSQLiteDB.setTransactionSuccessful();
                return;
            }
            
            final long mainUid = userCursor.getLong(userCursor.getColumnIndex(ContactsColumns.main_uid));
            final String mainNType = userCursor.getString(userCursor.getColumnIndex(ContactsColumns.main_ntype));
            
            // If the leaving user is the main user, the first other member becomes main. For
            // example, with main (7,"A") and rows (7,"A"),(8,"B"), the loop moves past the first
            // row and picks (8,"B").
            if(mainUid == uid && ntype.equals(mainNType)) {
                long newMainUid = userCursor.getLong(userCursor.getColumnIndex(UserColumns.uid));
                String newMainNType = userCursor.getString(userCursor.getColumnIndex(UserColumns.ntype));
                while(newMainUid == mainUid && mainNType.equals(newMainNType) && userCursor.moveToNext()) {
                    newMainUid = userCursor.getLong(userCursor.getColumnIndex(UserColumns.uid));
                    newMainNType = userCursor.getString(userCursor.getColumnIndex(UserColumns.ntype));
                }
                
                final ContentValues cv = new ContentValues();
                cv.put(ContactsColumns.main_uid, newMainUid);
                cv.put(ContactsColumns.main_ntype, newMainNType);
                mSQLiteDB.update(ContactsColumns.TABLE_NAME, cv,ContactsColumns.id + " = ?", new String[] {Long.toString(masterContact)});
            }
            
            // The leaving user gets a new contact of its own, with itself as main, and its cid is
            // switched to it. The other members stay in masterContact.
            final long insertedCID = insertContactForUser(uid, ntype);
            final ContentValues cv = new ContentValues();
            cv.put(INQSocialDB.UserColumns.cid, insertedCID);
            mSQLiteDB.update(UserColumns.TABLE_NAME, cv, sUidNetworkTypeSelection, new String[] {Long.toString(uid), ntype});
                
            mSQLiteDB.setTransactionSuccessful();
        } finally {
            if (userCursor != null) {
                userCursor.close();
            }
            mSQLiteDB.endTransaction();
        }
        
        // This runs after the commit, so the split user is no longer a member of masterContact
        // when the remaining members are paired with it.
        if(triggerSynchronization) {
            // 2 keeps the users separate
            setAggregationExceptionForContactUser(masterContact, uid, ntype, 2);
        }
    }

    public void socialContactsSplit(long masterContact, long uid, String ntype) {
        socialContactsSplit(masterContact, uid, ntype, true);
    }
    
    /**
     * Sets the aggregation exception between the given user and all the users of the Social contact
     * with the specified contactId.
     * @param contactId the Social contact id.
     * @param masterContact the uid of the merged or split user.
     * @param masterContactNtype the ntype of the merged or split user.
     * @param aggregationType the aggregation exception type passed to ContactSynchronizer
     */
    private void setAggregationExceptionForContactUser(long contactId, long masterContact, String masterContactNtype, int aggregationType) {
        // The query loads every user currently linked to contactId. The contact id is concatenated
        // into the selection, which is safe for a long value.
        Cursor userCursor = mSQLiteDB.query(UserColumns.TABLE_NAME,  new String[] {UserColumns.uid, UserColumns.ntype},  
                INQSocialDB.UserColumns.cid + " = " + contactId, null, null, null, null, null);

        if (userCursor != null) {
            try {
                while (userCursor.moveToNext()) {
                    final long uid = userCursor.getLong(userCursor.getColumnIndex(
                            INQSocialDB.UserColumns.uid));
                    final String ntype = userCursor.getString(userCursor.getColumnIndex(INQSocialDB.UserColumns.ntype));
                    // Each member is paired with the given merged or split user, using the
                    // aggregation type passed in (1 for a merge, 2 for a split).
                    ContactSynchronizer.setAggregationException(mContext, masterContact, masterContactNtype, uid, ntype, aggregationType);
                }
            } finally {
                userCursor.close();
            }
        }
    }

    /**
     * Makes a user the main user of a contact. The user must exist and already belong to that
     * contact, otherwise an exception rolls back the transaction and nothing changes.
     */
    public void socialContactsSetMainUser(long contact, long uid, String ntype) {
        
        mSQLiteDB.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = mSQLiteDB.query(UserColumns.TABLE_NAME,  new String[] {UserColumns.cid},  
                    sUidNetworkTypeSelection, 
                    new String[] {Long.toString(uid), ntype}
                    , null, null, null);
        
            if(cursor == null || !cursor.moveToFirst()) {
                throw new RuntimeException("user must be pressent in the user table to become a main for a contact");
            }
        
            if(cursor.getLong(cursor.getColumnIndex(UserColumns.cid)) !=  contact) {
                throw new RuntimeException("user must be member of a contact to become its main");
            }
            
            final ContentValues cv = new ContentValues();
            cv.put(ContactsColumns.main_uid, uid);
            cv.put(ContactsColumns.main_ntype, ntype);
            mSQLiteDB.update(ContactsColumns.TABLE_NAME, cv, sContactSelection, new String[] {Long.toString(contact)});
            mSQLiteDB.setTransactionSuccessful();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            mSQLiteDB.endTransaction();
        }
    }
    
    /**
     * Writes the flag without checking that the contact exists; an unknown id updates no rows.
     */
    public void setSocialContactUpdateFlag(long contactID, int updateFlag) {
        final ContentValues cv = new ContentValues();
        cv.put(ContactsColumns.is_updated, updateFlag);
        mSQLiteDB.update(ContactsColumns.TABLE_NAME, cv, sContactSelection, new String[] {Long.toString(contactID)});
    }
    
    /**
     * Repairs the links between users and contacts in two steps within one transaction. For
     * example, if contact 5 had main user (7,"A") and that user is deleted while (8,"B") still has
     * cid 5, step one deletes contact 5. Step two then recreates contact 5 with (8,"B") as its
     * main user.
     */
    public void socialContactRegenerate() {
        Cursor cursor = null;
        mSQLiteDB.beginTransaction();
        
        try {
            // delete the contacts whose main user is no longer in the user table
            final SQLRawQueryHelper stm = new SQLRawQueryHelper();
            // The LEFT JOIN leaves u.uid null exactly when no user matches the contact's main uid
            // and ntype, and those contacts are deleted.
            stm.append("DELETE FROM ").append(ContactsColumns.TABLE_NAME).setSeparator(" ")
                .append("WHERE").append(ContactsColumns.id)
                .append("IN (SELECT")
                    .append("c",ContactsColumns.id)
                    .append("FROM").append(null,ContactsColumns.TABLE_NAME,"c")
                    .append("LEFT JOIN").append(null, UserColumns.TABLE_NAME,"u")
                        .append("ON (").append("c",ContactsColumns.main_uid).append("=").append("u",UserColumns.uid)
                            .append("AND")
                            .append("c",ContactsColumns.main_ntype).append("=").append("u",UserColumns.ntype).append(")")
                    .append("WHERE").append("u",UserColumns.uid).append("IS NULL)");
            mSQLiteDB.execSQL(stm.toString());

            // recreate the contacts for the users whose contact is missing
            final SQLRawQueryHelper query = new SQLRawQueryHelper();
            // This selects the users whose cid points to no contact row. That includes the users
            // of contacts deleted just above.
            query.append("SELECT ")
                    .append("u",UserColumns.cid).setSeparator(", ")
                    .append("u",UserColumns.uid)
                    .append("u",UserColumns.ntype).setSeparator(" ")
                .append("FROM").append(null,UserColumns.TABLE_NAME,"u")
                .append("LEFT JOIN").append(null,ContactsColumns.TABLE_NAME,"c")
                    .append("ON (").append("c",ContactsColumns.id).append("=").append("u",UserColumns.cid).append(")")
                .append("WHERE").append("c",ContactsColumns.id).append("IS NULL");
            cursor = mSQLiteDB.rawQuery(query.toString(), null);
            // A null cursor aborts the repair, and the exception rolls back the delete above.
            if (cursor == null) {
                throw new RuntimeException("an error accured during contact retrieval");
            }
            // When there is nothing to recreate, the delete is still committed before returning.
            if (!cursor.moveToFirst()) {
                mSQLiteDB.setTransactionSuccessful();
                return;
            }
            final ContentValues cv = new ContentValues();
            do {
                cv.clear();
                // The recreated contact reuses the user's old cid as its _id, so the links stored
                // in the user rows become valid again without any update.
                cv.put(ContactsColumns.id, CursorUtils.getLongColumn(cursor, UserColumns.cid, -1L));
                cv.put(ContactsColumns.main_uid, CursorUtils.getLongColumn(cursor, UserColumns.uid, -1L));
                cv.put(ContactsColumns.main_ntype, CursorUtils.getStringColumn(cursor, UserColumns.ntype, null));
                // CONFLICT_IGNORE means that when several users share the same missing cid, the
                // first one inserted becomes main, and later conflicting inserts are skipped.
                mSQLiteDB.insertWithOnConflict(ContactsColumns.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            } while (cursor.moveToNext());

            mSQLiteDB.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
           
            mSQLiteDB.endTransaction();
        }
    }
    
    /**
     * Sets is_updated to 1 on the contact of the first user row with this uid, in any network. If
     * no user has the uid, nothing changes.
     */
    public void markSocialContactAsUpdated(long user_id) {
        Cursor user = getSocialUsers(new String[] {UserColumns.cid}, UserColumns.uid +" = " + 
                user_id, null, null);
        if (user != null) {
            if (!user.moveToFirst()) {
                // User not found in the table.
                user.close();
                return;
            }
            
            final long contact_id = user.getLong(user.getColumnIndex(UserColumns.cid));
            user.close();
            
            setSocialContactUpdateFlag(contact_id, 1);
        }
    }
    
    /**
     * Holds the signed-in account's uid for each network; insertSocialCurrentId keeps one row per
     * ntype.
     */
    public interface CurrentUserIdColumns {
        String TABLE_NAME = "userid";

        String uid = "uid";
        String ntype = "ntype";
    }
    
    /**
     * A user is identified by uid plus ntype, and cid links the user to the _id of its contact
     * row.
     */
    public interface UserColumns {
        String TABLE_NAME = "user";

        String id = "_id";
        String uid = "uid";
        String ntype = "ntype";
        String name = "name";
        String first_name = "first_name";
        String last_name = "last_name";
        String pic = "pic";
        String cid = "cid";
        String sex = "sex";
    }
    
    /**
     * main_uid and main_ntype name the user whose details getSocialContacts shows for this
     * contact.
     */
    public interface ContactsColumns {
        String TABLE_NAME = "contact";

        String id = "_id";
        String main_uid = "main_uid";
        String main_ntype = "main_ntype";
        String is_updated = "is_updated";
    }
    
    
    /**
     * In the joins above, uid1 is the current account and uid2 is its friend, within the same
     * ntype.
     */
    public interface FriendColumns {
        String TABLE_NAME = "friend";

        String uid1 = "uid1";
        String ntype = "ntype";
        String uid2 = "uid2";
    }
    
    /**
     * working_uid is the uid of the current account the favorite belongs to, as set by
     * insertFavoriteUser.
     */
    public interface FavoriteFriendColumns {
        String TABLE_NAME = "favoritefriends";

        String working_uid = "working_uid";
        String ntype = "ntype";
        String uid = "uid";
    }
    
    public interface NewsFeedColumns {
    	String TABLE_NAME = "newsfeeds";
	}

	public interface NoteColumns {
        String TABLE_NAME = "note";
    }

    /**
     * Posts and their media rows are linked by post_id together with ntype, which
     * deleteSocialPosts relies on.
     */
    public interface StreamColumns {
        String TABLE_NAME = "stream";

        String ntype = "ntype";
        String post_id = "post_id";
        String source_id = "source_id";
        String actor_id = "actor_id";
    }
    
    public interface MediaColumns {
        String TABLE_NAME = "media";

        String ntype = "ntype";
        String post_id = "post_id";
    }
    
    public interface AlbumsColumns {
        String TABLE_NAME = "album";
    }
    
    public interface LastUpdateColumns {
        String TABLE_NAME = "lastupdate";
    }
    
    /**
     * op_id values are matched by network-type prefix in cleanDatabase.
     */
    public interface OperationLogColumn {
        String TABLE_NAME = "operationlog";

        String OP_ID = "op_id";
    }
    
    public interface EventsColumns {
        String TABLE_NAME = "event";
    }
}
