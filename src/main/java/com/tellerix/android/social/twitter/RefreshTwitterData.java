/*
 * Downloads Twitter account data through a TwitterWebApi wrapper and stores it through a content
 * provider as rows tagged ntype "TW" under social/ URIs: the signed-in account, friends links,
 * user profiles, posts and media. Each refresh method sends one or more requests, streams the JSON
 * body with JsonIterator, turns objects into ContentValues and queues ContentProviderOperations,
 * which applyContentProviderOperations sends as one batch once more than MAX_OPERATIONS are queued
 * and again at the end. The signed-in account's id is cached in mCurrentTwitterUserId and resolved
 * on demand by getCurrentTwitterUserId, first from the stored currentuser row and otherwise from
 * the API; most refresh methods call it first. Status objects go through parseStatus, which
 * switches on the Field enum and hands user, geo, place, entities and retweet values to helper
 * parsers. Non-200 responses are read by parseError, which throws AuthenticationFailure for 401
 * and IOException for every other status.
 */
package com.tellerix.android.social.twitter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.social.utils.JsonIterator;
import com.tellerix.android.social.utils.JsonIterator.Token;
import com.tellerix.android.social.utils.UrlUtils.HttpStatus;
import com.tellerix.android.util.CryptoUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;

/**
 * Instances hold per-account state (API tokens and the cached current user id), so one instance
 * serves one set of tokens.
 */
@Deprecated
public class RefreshTwitterData {

    private final String TAG = RefreshTwitterData.class.getSimpleName();

    /**
     * Callers flush once the list holds more than this value, so a single applyBatch carries at
     * most 3001 operations.
     */
    private final int MAX_OPERATIONS = 3000;
    /**
     * Built once from the constructor tokens; the same tokens are hashed into hash_key so the
     * stored current-user row can be matched to them later.
     */
    private TwitterWebApi mTwitterApi;
    /**
     * Number of ids sent in each users lookup by refreshUsers and refreshFriends.
     */
    private static final int USERS_BATCH_SIZE = 100;

    /**
     * Maps a user object's JSON field to its users-table column; parseUser copies only these keys,
     * so every other user field is dropped.
     */
    private static final Map<String, String> USERTABLE_FIELD_MAPPING = new HashMap<String, String>() {{
        put("id", "uid");
        put("name", "name");
        put("profile_image_url", "pic");
    }};

    /**
     * Maps status fields to post columns; created_at and text reach their columns through their
     * own switch cases in parseStatus, while id and source go through its default branch.
     */
    private static final Map<String, String> STREAMTABLE_FIELD_MAPPING = new HashMap<String, String>() {{
        put("id", "post_id");
        put("text", "message");
        put("created_at", "created_time");
        put("source", "attribution");
    }};

    /**
     * -1 means not yet known; getCurrentTwitterUserId treats any negative value as a signal to
     * resolve the id from the provider or the API.
     */
    private long mCurrentTwitterUserId = -1;
    /**
     * Set only by refreshCurrentUserId, together with the id.
     */
    private String mCurrentTwitterUserName;

    /**
     * Parses created_at strings; Locale.US makes English day and month names parse whatever the
     * device locale is, and non-lenient mode rejects out-of-range fields instead of rolling them
     * into the next unit.
     */
    private final SimpleDateFormat mDateParser = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US) {{
        setLenient(false);
    }};

    /**
     * Provider URIs reused by parseStatus for inserts and by deleteUnusedData for deletes.
     */
    private final Uri mPostUri = UriUtils.build("social/posts/").build();
    private final Uri mUserUri = UriUtils.build("social/users/").build();
    private final Uri mMediaUri = UriUtils.build("social/media/").build();

    private Context mContext;

    /**
     * Nothing is fetched here; the current user id stays -1 until the first call that needs it.
     */
    public RefreshTwitterData(Context context, String authToken,
            String secretToken) {
        mContext = context;
        mTwitterApi = new TwitterWebApi(authToken, secretToken);
    }

    /**
     * Fetches the signed-in account and stores it as a currentuser row. The cached id and name are
     * reset first, so if the request or parsing fails they stay unset instead of keeping a
     * previous account's values.
     */
    public void refreshCurrentUserId() throws IOException, AuthenticationFailure {
        Log.d(TAG, "refreshCurrentUserId");
        mCurrentTwitterUserId = -1;
        mCurrentTwitterUserName = null;
        HttpStatus status = new HttpStatus();
        JsonIterator iter = new JsonIterator(mTwitterApi.getCurrentUser(status));
        try {
            // A non-200 body is read as an error object; parseError throws on both of its paths,
            // so control does not continue to the parsing below.
            if (status.code != 200) {
                parseError(iter, status.code);
                return;
            }
            Uri currentuserUri = UriUtils.build("social/currentuser/").build();
            String sid;

            ContentValues values = new ContentValues();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The body must begin with an object; its level is handed to nextField so the loop
            // reads this object's fields until the object ends.
            iter.ensureNextToken(Token.START_OBJECT);
            int userLevel = iter.getLevel();
            while (iter.nextField(userLevel) != Token.END) {
                String fieldName = iter.getRelativeName();
                if ("id".equals(fieldName)) {
                    sid = iter.readString();
                    mCurrentTwitterUserId = Long.valueOf(sid);
                    values.put("uid", sid);
                    values.put("ntype", "TW");
                    // hash_key is the SHA-1 of the auth token followed by the secret token;
                    // ensureCurrentIdIsValid recomputes it to decide whether the stored row was
                    // written with the tokens now in use.
                    values.put("hash_key", CryptoUtils.sha1(mTwitterApi.getAuthToken() + mTwitterApi.getSecretToken()));
                } else if ("screen_name".equals(fieldName)) {
                    mCurrentTwitterUserName = iter.readString();
                    values.put("username", mCurrentTwitterUserName);
                }
                // Reading stops as soon as both id and screen_name are known, leaving the rest of
                // the object unread; the finally block still closes the iterator.
                if (mCurrentTwitterUserId >= 0 && mCurrentTwitterUserName != null) {
                    break;
                }
            }
            Log.d(TAG, "refreshCurrentUserId (" + mCurrentTwitterUserId + ", " + mCurrentTwitterUserName + ")");
            // Without a uid the row could not be matched later, so a missing id is reported as an
            // IOException and nothing is inserted; mCurrentTwitterUserId stays -1 in that case.
            if (!values.containsKey("uid")) {
                throw new IOException("User skipped because doesn't have userId");
            }
            operations.add(ContentProviderOperation.newInsert(currentuserUri).withValues(values).build());
            // Applied at once, so the row is available to ensureCurrentIdIsValid on the next
            // lookup.
            applyContentProviderOperations(operations);
        } catch (IOException ex) {
            throw ex;
        } catch (AuthenticationFailure ex) {
            throw ex;
        } finally {
            iter.close();
        }
    }

    /**
     * Expects the iterator before the body's first token. The error and request strings default to
     * empty when absent, so a body with neither gives a message such as "status: 500 error:
     * request: ". Every path ends in a throw.
     */
    public void parseError(JsonIterator iter, int statusCode) throws IOException, AuthenticationFailure {
        iter.ensureNextToken(Token.START_OBJECT);
        int errorLevel = iter.getLevel();

        String error = "";
        String request = "";
        while (iter.nextField(errorLevel) != Token.END) {
            if (iter.getRelativeName().equals("error")) {
                error = iter.readString();
            } else if (iter.getRelativeName().equals("request")) {
                request = iter.readString();
            }
        }
        String message = "status: " + statusCode + " error: " + error + " request: " + request;
        if (statusCode == 401) {
            throw new AuthenticationFailure(message);
        } else {
            throw new IOException(message);
        }
    }

    /**
     * Inserts one friends row per followed id, with the current account as uid1 and the friend as
     * uid2. Copying the list into a HashSet drops ids that the API returned more than once.
     */
    public void refreshFriendsIds() throws IOException, AuthenticationFailure {
        long currentUserId = getCurrentTwitterUserId();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri friendsUri = UriUtils.build("social/friends/").build();

        ContentValues friendValues = new ContentValues();
        Set<Long> friendIds = new HashSet<Long>(getFriends());
        Iterator<Long> iterator = friendIds.iterator();
        while (iterator.hasNext()) {
            // The same ContentValues is cleared and refilled for each friend so nothing from the
            // previous row carries over.
            friendValues.clear();
            friendValues.put("ntype", "TW");
            friendValues.put("uid1", currentUserId);
            friendValues.put("uid2", iterator.next());
            Log.d(TAG, friendValues.toString());
            operations.add(ContentProviderOperation.newInsert(friendsUri).withValues(friendValues).build());
            // Flushing mid-loop keeps each batch below MAX_OPERATIONS plus one; the list is empty
            // again afterwards.
            if (operations.size() > MAX_OPERATIONS) {
                applyContentProviderOperations(operations);
            }
        }
        // Sends the rest; an empty list is skipped inside applyContentProviderOperations.
        applyContentProviderOperations(operations);
    }

    /**
     * Looks up profiles for the given ids in batches of USERS_BATCH_SIZE and inserts a users row
     * for each returned user; a friends row is added too, but only for ids that the API also lists
     * as followed by the current account.
     */
    public void refreshUsers(List<Long> ids) throws IOException, AuthenticationFailure {
        long currentUserId = getCurrentTwitterUserId();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri usersUri = UriUtils.build("social/users/").build();
        Uri friendsUri = UriUtils.build("social/friends/").build();

        Set<Long> friendIds = new HashSet<Long>(getFriends());

        Log.d(TAG, ids.size() + " friends");

        int nFriends = ids.size();
        // The step equals the batch length, so 230 ids are requested as 0-100, 100-200 and
        // 200-230, and subList never runs past the end.
        for (int i = 0; i < nFriends; i += Math.min(USERS_BATCH_SIZE, nFriends - i)) {
            List<Long> friendsBatch = ids.subList(i, i + Math.min(USERS_BATCH_SIZE, nFriends - i));
            Log.d(TAG, "Refreshing friends from " + i + " to " + (i + Math.min(USERS_BATCH_SIZE, nFriends - i)));

            HttpStatus status = new HttpStatus();
            JsonIterator iter = new JsonIterator(mTwitterApi.getUsers(friendsBatch, status));

            try {
                if (status.code != 200) {
                    parseError(iter, status.code);
                    return;
                }
                ContentValues values = new ContentValues();
                ContentValues friendValues = new ContentValues();

                // The users lookup must return an array of user objects; each item is handed to
                // parseUser at its start token.
                iter.ensureNextToken(Token.START_ARRAY);
                int usersLevel = iter.getLevel();
                while (iter.nextItem(usersLevel) != Token.END) {
                    parseUser(iter, values);
                    // parseUser always sets ntype, so uid is the key that tells whether the object
                    // held a usable user.
                    if (values.containsKey("uid")) {
                        operations.add(ContentProviderOperation.newInsert(usersUri).withValues(values).build());

                        // parseUser stores uid as a string; getAsLong converts it so it can be
                        // looked up among the Long friend ids.
                        Long userId = values.getAsLong("uid");
                        if (friendIds.contains(userId)) {
                            Log.d(TAG, userId + " is friend!");

                            friendValues.clear();
                            friendValues.put("ntype", "TW");
                            friendValues.put("uid1", currentUserId);
                            friendValues.put("uid2", userId);
                            Log.d(TAG, friendValues.toString());
                            operations.add(ContentProviderOperation.newInsert(friendsUri).withValues(friendValues).build());
                        }
                        // Checked after both inserts, so the flush never separates a user row from
                        // its friends row.
                        if (operations.size() > MAX_OPERATIONS) {
                            applyContentProviderOperations(operations);
                        }
                    } else {
                        Log.w(TAG, "User skipped because doesn't have userId");
                    }
                }
            } finally {
                iter.close();
            }
        }
        applyContentProviderOperations(operations);
    }

    /**
     * Returns the followed ids in response order. The body may be an object with an "ids" array or
     * a bare array; an empty body or any other shape yields an empty list.
     */
    private List<Long> getFriends() throws IOException, AuthenticationFailure {
        List<Long> friendIds = new ArrayList<Long>();

        HttpStatus status = new HttpStatus();
        JsonIterator iter = new JsonIterator(mTwitterApi.getFriendsIds(status));

        try {
            if (status.code != 200) {
                parseError(iter, status.code);
                return null;
            }

            // END right away means the body had no tokens, which leaves the list empty.
            Token token = iter.nextToken();
            if (token != Token.END) {
                if (iter.getCurrentToken() == Token.START_OBJECT) {
                    int rootLevel = iter.getLevel();
                    while (iter.nextField(rootLevel) != Token.END) {
                        if (iter.getRelativeName().equals("ids")) {
                            // Only the "ids" field is read; other fields of the root object are
                            // passed over by nextField.
                            iter.ensureToken(Token.START_ARRAY);
                            int level = iter.getLevel();
                            while (iter.nextValue(level) != Token.END) {
                                friendIds.add(iter.readLong());
                            }
                        }
                    }
                } else if (iter.getCurrentToken() == Token.START_ARRAY) {
                    int level = iter.getLevel();
                    while (iter.nextValue(level) != Token.END) {
                        friendIds.add(iter.readLong());
                    }
                }
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return friendIds;
    }

    /**
     * Full friends sync: fetches the followed ids, fetches their profiles in batches of
     * USERS_BATCH_SIZE, inserts a users row and a friends row for each, then deletes stored TW
     * friends rows whose uid2 is missing from the fetched ids.
     */
    public void refreshFriends() throws IOException, AuthenticationFailure {
        long currentUserId = getCurrentTwitterUserId();

        Log.d(TAG, "refreshFriends(" + currentUserId + ")");

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri usersUri = UriUtils.build("social/users/").build();
        Uri friendsUri = UriUtils.build("social/friends/").build();

        int totalFriends = 0;

        List<Long> friendIds = getFriends();

        Log.d(TAG, friendIds.size() + " friends");

        int nFriends = friendIds.size();
        // Same batching as refreshUsers: 250 ids are fetched as 0-100, 100-200 and 200-250.
        for (int i = 0; i < nFriends; i += Math.min(USERS_BATCH_SIZE, nFriends - i)) {
            List<Long> friendsBatch = friendIds.subList(i, i + Math.min(USERS_BATCH_SIZE, nFriends - i));
            Log.d(TAG, "Refreshing friends from " + i + " to " + (i + Math.min(USERS_BATCH_SIZE, nFriends - i)));

            HttpStatus status = new HttpStatus();
            JsonIterator iter = new JsonIterator(mTwitterApi.getUsers(friendsBatch, status));
            try {
                // parseError throws, so a failing batch ends the method and nothing queued in this
                // call is applied.
                if (status.code != 200) {
                    parseError(iter, status.code);
                } else {
                    iter.ensureNextToken(Token.START_ARRAY);

                    ContentValues values = new ContentValues();
                    ContentValues friendValues = new ContentValues();

                    int usersLevel = iter.getLevel();
                    while (iter.nextItem(usersLevel) != Token.END) {
                        parseUser(iter, values);
                        Log.d(TAG, values.toString());

                        if (values.containsKey("uid")) {
                            operations.add(ContentProviderOperation.newInsert(usersUri).withValues(values).build());

                            friendValues.clear();
                            friendValues.put("ntype", "TW");
                            friendValues.put("uid1", currentUserId);
                            // uid2 comes from the profile's own uid string rather than from the
                            // requested id list.
                            friendValues.put("uid2", values.getAsString("uid"));
                            Log.d(TAG, friendValues.toString());
                            operations.add(ContentProviderOperation.newInsert(friendsUri).withValues(friendValues).build());
                            // Counts only users that had a uid, so the logged total can be lower
                            // than the number of friend ids.
                            totalFriends++;
                        } else {
                            Log.w(TAG, "User skipped because doesn't have userId");
                        }
                    }
                }
            } finally {
                iter.close();
            }
        }
        // Applying here also empties the list, which the stale-row scan below reuses for delete
        // operations.
        applyContentProviderOperations(operations);

        // Reads every TW friends row whatever its uid1, so the scan compares all stored TW
        // friendships against this account's list.
        Cursor existingFriends = mContext.getContentResolver().query(
                friendsUri, null, "ntype = 'TW'",
                null, null);
        // A set makes each membership check constant time during the scan.
        HashSet<Long> friendsIdsSet = new HashSet<Long>(friendIds);
        if (existingFriends != null) {
            existingFriends.moveToFirst();
            while (!existingFriends.isAfterLast()) {
                long friendId = existingFriends.getLong(existingFriends.getColumnIndex("uid2"));
                // A stored friend absent from the fresh list is deleted by ntype and uid2; with
                // stored 1, 2, 3 and fetched 1, 3, one delete is queued for 2.
                if (!friendsIdsSet.contains(friendId)) {
                    operations.add(ContentProviderOperation.newDelete(friendsUri).
                            withSelection("ntype = 'TW' AND uid2 = " + friendId, null).
                            build());
                    if (operations.size() > MAX_OPERATIONS) {
                        applyContentProviderOperations(operations);
                    }
                }

                existingFriends.moveToNext();
            }

            existingFriends.close();
        }
        applyContentProviderOperations(operations);
        Log.d(TAG, "Friends inserted: " + totalFriends);

    }

    /**
     * Expects the iterator on a user object's start token. It clears values, then copies only
     * scalar fields named in USERTABLE_FIELD_MAPPING, read as strings, so uid ends up a string;
     * object or array fields are not copied. ntype is set even when no uid was found, which is why
     * callers test for uid.
     */
    private void parseUser(JsonIterator iter, ContentValues values) throws IOException {
        iter.ensureToken(Token.START_OBJECT);
        values.clear();
        int userLevel = iter.getLevel();
        while (iter.nextField(userLevel) != Token.END) {
            if (iter.getCurrentToken() == Token.VALUE) {
                if (USERTABLE_FIELD_MAPPING.containsKey(iter.getRelativeName())) {
                    values.put(USERTABLE_FIELD_MAPPING.get(iter.getRelativeName()), iter.readString());
                }
            }
        }
        values.put("ntype", "TW");
    }

    /**
     * Sends the whole list as one applyBatch to the provider authority. RemoteException and
     * OperationApplicationException are logged, not thrown, and the list is cleared in every case,
     * so a failed batch is dropped and not retried.
     */
    private void applyContentProviderOperations(ArrayList<ContentProviderOperation> operations) {
        try {
            if (!operations.isEmpty()) {
                mContext.getContentResolver().applyBatch("com.tellerix.android.facebook.provider", operations);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "OperationApplicationException", e);
        }
        operations.clear();
    }

    /**
     * The friend list comes from the provider's stored friends rows, not from the API, so
     * refreshFriends or refreshFriendsIds must have stored them for any timeline to be fetched.
     */
    public void refreshFriendsTimeline(int count) throws IOException, AuthenticationFailure {
        long currentUserId = getCurrentTwitterUserId();
        refreshUsersTimeline(getTwitterFriendsIds(currentUserId), count);
    }

    /**
     * Resolves the id once and then reuses the cached value until refreshCurrentUserId resets it.
     */
    public long getCurrentTwitterUserId() throws IOException, AuthenticationFailure {
        if (mCurrentTwitterUserId < 0) {
            mCurrentTwitterUserId = ensureCurrentIdIsValid();
        }
        return mCurrentTwitterUserId;
    }

    /**
     * Reads uid2 from the friends rows whose uid1 is the given account, with the filters passed as
     * URI query parameters; a null cursor yields an empty list.
     */
    private List<Long> getTwitterFriendsIds(long currentUserId) {
        Cursor friends = mContext.getContentResolver().query(
                UriUtils.build("social/friends/").
                appendQueryParameter("uid1", String.valueOf(currentUserId)).
                appendQueryParameter("ntype", "TW").
                build(), new String[] { "uid2" }, null,
                null, null);

        List<Long> ids;
        if (friends == null) {
            Log.d(TAG, "No friends returned");
            ids = Collections.emptyList();
        } else {
            ids = new ArrayList<Long>(friends.getCount());

            friends.moveToFirst();
            while (!friends.isAfterLast()) {
                ids.add(friends.getLong(friends.getColumnIndex("uid2")));
                friends.moveToNext();
            }
            friends.close();
        }
        return ids;
    }

    /**
     * Each user's newest stored post id becomes the since id of that user's request, so only newer
     * posts are asked for; users without stored posts get null. One operations list and one
     * known-users set serve every user, and downloadUserTimeline applies the list before
     * returning.
     */
    public void refreshUsersTimeline(List<Long> userIds, int count) throws IOException, AuthenticationFailure {
        Map<Long, Long> sinceIdsMap = getLastPostIds(userIds);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Iterator<Long> iter = userIds.iterator();

        Set<Long> twitterUserIds = getTwitterUsersIds();

        while (iter.hasNext()) {
            long userId = iter.next();
            Long sinceId = sinceIdsMap.get(userId);
            downloadUserTimeline(userId, sinceId, count, operations, twitterUserIds);
        }
    }

    /**
     * Builds a map from user id to the newest stored post id. Because rows come ordered by post_id
     * descending, the first row seen for a user is kept: rows (5, 900) then (5, 800) give 5 to
     * 900.
     */
    private Map<Long, Long> getLastPostIds(List<Long> userIds) {
        Map<Long, Long> sinceIdsMap;

        // A null or empty list returns early, which also keeps an empty "IN ()" out of the
        // selection.
        if (userIds == null || userIds.isEmpty()) {
            sinceIdsMap = Collections.emptyMap();
        } else {
            Cursor cursor = mContext.getContentResolver().query(
                    UriUtils.build("social/posts/").
                    build(), new String[] {
                            "source_id", "post_id" }, "ntype = 'TW' AND source_id"
                            + " IN (" + TextUtils.join(",", userIds) + ")",
                    null, "post_id DESC");
            if (cursor == null) {
                sinceIdsMap = Collections.emptyMap();
            } else {
                sinceIdsMap = new HashMap<Long, Long>(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String uid = cursor.getString(cursor.getColumnIndex("source_id"));
                    String pid = cursor.getString(cursor.getColumnIndex("post_id"));
                    // Rows with a null id, or an id that contains non-digit characters, are
                    // skipped.
                    if (uid != null && pid != null &&
                            TextUtils.isDigitsOnly(uid) && TextUtils.isDigitsOnly(pid)) {
                        Long userId = Long.parseLong(uid);
                        // Later rows for the same user come after the one already kept, so they
                        // are ignored.
                        if (!sinceIdsMap.containsKey(userId)) {
                            sinceIdsMap.put(userId, Long.parseLong(pid));
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return sinceIdsMap;
    }

    /**
     * Single-user form with a since id chosen by the caller; the queued rows are applied inside
     * downloadUserTimeline.
     */
    public void refreshUserTimeline(long userId, Long sinceId, int count) throws IOException, AuthenticationFailure {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Set<Long> twitterUserIds = getTwitterUsersIds();

        downloadUserTimeline(userId, sinceId, count, operations, twitterUserIds);
    }

    /**
     * Mention feed: passing -1 as userId makes parseStatus take each post's source_id from its
     * user object and add one extra post per mentioned user. Null postUserIDS means mentioned
     * users are not fetched here.
     */
    public void refreshMentionsAndReplies(Long sinceId, int count) throws IOException, AuthenticationFailure {
        Log.d(TAG, "refreshMentionsAndReplies");

        HttpStatus status = new HttpStatus();

        JsonIterator iter = new JsonIterator(
                mTwitterApi.getMentions(sinceId,
                        count, status));

        try {
            if (status.code != 200) {
                parseError(iter, status.code);
            } else {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                Set<Long> twitterUserIds = getTwitterUsersIds();
                // The body must be an array; items that are not objects are passed over without
                // parsing.
                iter.ensureNextToken(Token.START_ARRAY);
                int rootLevel = iter.getLevel();
                while (iter.nextItem(rootLevel) != Token.END) {
                    if (iter.getCurrentToken() == Token.START_OBJECT) {
                        parseStatus(operations, twitterUserIds, -1, iter, null);
                        if (operations.size() > MAX_OPERATIONS) {
                            applyContentProviderOperations(operations);
                        }
                    }
                }
                if (operations.size() > 0) {
                    applyContentProviderOperations(operations);
                }
            }
        } finally {
            iter.close();
        }
    }

    /**
     * Same flow as refreshMentionsAndReplies; in these objects the sender field makes parseStatus
     * set source_id from the sender and mark the post as direct_message.
     */
    public void refreshDirectMessages(Long sinceId, int count) throws IOException, AuthenticationFailure {
        Log.d(TAG, "refreshDirectMessages");

        HttpStatus status = new HttpStatus();

        JsonIterator iter = new JsonIterator(
                mTwitterApi.getDirectMessages(sinceId,
                        count, status));

        try {
            if (status.code != 200) {
                parseError(iter, status.code);
            } else {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                Set<Long> twitterUserIds = getTwitterUsersIds();
                iter.ensureNextToken(Token.START_ARRAY);
                int rootLevel = iter.getLevel();
                while (iter.nextItem(rootLevel) != Token.END) {
                    if (iter.getCurrentToken() == Token.START_OBJECT) {
                        parseStatus(operations, twitterUserIds, -1, iter, null);
                        if (operations.size() > MAX_OPERATIONS) {
                            applyContentProviderOperations(operations);
                        }
                    }
                }
                if (operations.size() > 0) {
                    applyContentProviderOperations(operations);
                }
            }
        } finally {
            iter.close();
        }
    }

    /**
     * Fetches one user's timeline starting after that user's newest stored post, but parses with
     * userId -1, so source_id comes from each status's user object and the per-mention extra posts
     * are added.
     */
    public void refreshCurrentUserTimeline(long userId, int count) throws IOException, AuthenticationFailure {
        List<Long> userIds = new ArrayList<Long>();
        userIds.add(userId);
        Map<Long, Long> lastPostIds = getLastPostIds(userIds);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        HttpStatus status = new HttpStatus();
        // get returns null when the user has no stored post, and that null is passed on as the
        // since id.
        JsonIterator iter = new JsonIterator(mTwitterApi.getUserTimeline(userId, lastPostIds.get(userId), count, status));


        // Read after the request, so it reflects users stored before this call's rows are applied.
        Set<Long> twitterUsersIds = getTwitterUsersIds();

        try {
            if (status.code != 200) {
                Log.e(TAG, "Resonse error from API");
                parseError(iter, status.code);
                return;
            }

            iter.ensureNextToken(Token.START_ARRAY);
            int rootLevel = iter.getLevel();

            while (iter.nextItem(rootLevel) != Token.END) {
                if (iter.getCurrentToken() == Token.START_OBJECT) {
                    parseStatus(operations, twitterUsersIds, -1, iter, null);
                    if (operations.size() > MAX_OPERATIONS) {
                        applyContentProviderOperations(operations);
                    }
                }
            }
        } catch (JsonParseException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (AuthenticationFailure e) {
            throw e;
        } finally {
            if (iter != null) {
                iter.close();
            }

            // Runs on every exit, including thrown exceptions, so posts queued before a parse
            // failure are still written.
            applyContentProviderOperations(operations);
        }
    }

    /**
     * Deletes TW posts whose source_id is neither a stored friend nor the current account, then TW
     * users that are not friends of the current account and appear as neither actor_id nor
     * target_id in any TW stream row. If the current account cannot be resolved, the error is
     * logged and nothing is deleted.
     */
    public void deleteUnusedData() {
        try {
            long currentTwitterUserId = getCurrentTwitterUserId();
            List<Long> twitterFriendsIds = getTwitterFriendsIds(currentTwitterUserId);
            twitterFriendsIds.add(currentTwitterUserId);
            // Joined as a comma list such as "12,34,5" for the NOT IN clause; the current
            // account's id is the last entry.
            String twitterFriends = TextUtils.join(",", twitterFriendsIds);
            mContext.getContentResolver().delete(mPostUri,
                    "source_id NOT IN (" + twitterFriends + ")" + " AND ntype = \"TW\"", null);

            mContext.getContentResolver().delete(mUserUri,
                    "uid NOT IN ( SELECT uid2 FROM friend WHERE uid1= \"" + currentTwitterUserId
                            + "\"" + " AND ntype = \"TW\" ) AND uid"
                            + " NOT IN ( SELECT DISTINCT actor_id FROM stream WHERE ntype = \"TW\" ) AND "
                            + "uid NOT IN ( SELECT DISTINCT target_id FROM "
                            + "stream WHERE ntype = \"TW\" ) AND ntype = \"TW\"",
                    null);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (AuthenticationFailure e) {
            Log.e(TAG, "AuthenticationFailure", e);
        }
    }

    /**
     * Collects the uid of every stored TW user; parseStatus and downloadUserTimeline use it to
     * skip inserting users that are already stored.
     */
    private Set<Long> getTwitterUsersIds() {
        Uri usersUri = UriUtils.build("social/users/").build();
        Cursor users = mContext.getContentResolver().query(
                usersUri, new String[] { "uid" },
                "ntype = 'TW'", null, null);
        Set<Long> userIds = new HashSet<Long>(users.getCount());
        users.moveToFirst();
        while (!users.isAfterLast()) {
            userIds.add(users.getLong(users.getColumnIndex("uid")));

            users.moveToNext();
        }
        users.close();
        return userIds;
    }

    /**
     * Uses the stored currentuser row only when its hash_key equals the SHA-1 of the current
     * tokens; no row, or a hash made from other tokens, triggers refreshCurrentUserId. It returns
     * the field, which refreshCurrentUserId sets itself, so both paths return the same value.
     */
    private long ensureCurrentIdIsValid() throws IOException, AuthenticationFailure {
        Log.d(TAG, "ensureCurrentIdIsValid");
        Cursor currentUser = mContext.getContentResolver().query(
                UriUtils.build("social/currentuser/").build(), null, "ntype = 'TW'", null, null);
        try {
            if (currentUser == null || !currentUser.moveToFirst()) {
                refreshCurrentUserId();
            } else {
                long userId = currentUser.getLong(currentUser.getColumnIndex("uid"));
                String hash = currentUser.getString(currentUser.getColumnIndex("hash_key"));
                String currentHash = CryptoUtils.sha1(mTwitterApi.getAuthToken() + mTwitterApi.getSecretToken());
                // A different hash means the row was stored for other tokens, so its uid may not
                // be the current account's and is not used.
                if (hash.equals(currentHash)) {
                    mCurrentTwitterUserId = userId;
                } else {
                    refreshCurrentUserId();
                }
            }
        } catch (IOException ex) {
            throw ex;
        } catch (AuthenticationFailure ex) {
            throw ex;
        } finally {
            if (currentUser != null) {
                currentUser.close();
            }
        }
        return mCurrentTwitterUserId;
    }

    /**
     * Fetches userId's timeline and queues posts, media and author rows through parseStatus, which
     * also adds to postUserIDS the single mentioned user of a mention post. Those not among users
     * are then fetched and inserted. The shared operations list is applied in finally, including
     * on early returns and thrown exceptions.
     */
    private void downloadUserTimeline(long userId, Long sinceId, int count, ArrayList<ContentProviderOperation> operations, Set<Long> users)
            throws IOException, AuthenticationFailure {
        Log.d(TAG, "downloadUserTimeline" + " userId: " + userId + " sinceId: " + ((sinceId != null) ? sinceId : "null") + " count: " + count);
        HttpStatus status = new HttpStatus();
        JsonIterator iter = new JsonIterator(mTwitterApi.getUserTimeline(userId, sinceId, count, status));

        // Filled by parseStatus and parseUserMentions; ids whose user row was already queued
        // during parsing are taken out again.
        Set<Long> postUserIDS = new HashSet<Long>();

        try {
            if (status.code != 200) {
                Log.e(TAG, "Resonse error from API");
                parseError(iter, status.code);
                return;
            }

            iter.ensureNextToken(Token.START_ARRAY);
            int rootLevel = iter.getLevel();

            while (iter.nextItem(rootLevel) != Token.END) {
                if (iter.getCurrentToken() == Token.START_OBJECT) {
                    parseStatus(operations, users, userId, iter, postUserIDS);
                    if (operations.size() > MAX_OPERATIONS) {
                        applyContentProviderOperations(operations);
                    }
                }
            }

            // Drops users already stored: collected {7, 8} with 8 stored leaves {7}, and only 7 is
            // requested.
            postUserIDS.removeAll(users);

            if (postUserIDS.size() > 0) {
                // The same HttpStatus is passed again so its code describes the users request
                // rather than the timeline request.
                JsonIterator usersIter = new JsonIterator(mTwitterApi.getUsers(new ArrayList<Long>(postUserIDS), status));
                // The timeline iterator is done; the finally block only closes the current one
                iter.close();
                // After the swap, the finally block closes the users iterator; the timeline
                // iterator was closed just above.
                iter = usersIter;

                Uri usersUri = UriUtils.build("social/users/").build();

                // An error here throws from parseError; posts queued earlier are still applied by
                // the finally block.
                if (status.code != 200) {
                    parseError(iter, status.code);
                    return;
                }

                ContentValues values = new ContentValues();

                iter.ensureNextToken(Token.START_ARRAY);
                int usersLevel = iter.getLevel();
                // Same per-user handling as refreshUsers, but without friends rows.
                while (iter.nextItem(usersLevel) != Token.END) {
                    parseUser(iter, values);
                    if (values.containsKey("uid")) {
                        operations.add(ContentProviderOperation.newInsert(usersUri).withValues(values).build());
                        if (operations.size() > MAX_OPERATIONS) {
                            applyContentProviderOperations(operations);
                        }
                    } else {
                        Log.w(TAG, "User skipped because doesn't have userId");
                    }
                }
            }

        } catch (JsonParseException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (AuthenticationFailure e) {
            throw e;
        } finally {
            if (iter != null) {
                iter.close();
            }
            applyContentProviderOperations(operations);
        }
    }

    /**
     * JSON field names that parseStatus and parseEntities switch on; any name not listed maps to
     * NONE and takes their default branch.
     */
    private enum Field {
        NONE(null),
        USER("user"),
        PLACE("place"),
        IN_REPLY_TO_ID_STR("in_reply_to_user_id_str"),
        SENDER("sender"),
        ENTITIES("entities"),
        USER_MENTIONS("user_mentions"),
        CREATED_AT("created_at"),
        TEXT("text"),
        ID_STR("id_str"),
        MEDIA("media"),
        URLS("urls"),
        IDS("ids"),
        GEO("geo"),
        RETWEET("retweeted_status");

        private final String mStr;

        private Field(String str) {
            mStr = str;
        }

        /**
         * Unknown names return NONE; a null name also returns NONE, since NONE's own key in the
         * index is null and HashMap accepts a null key.
         */
        public static Field fromString(String str) {
            Field value = index.get(str);
            if (value == null) {
                value = NONE;
            }
            return value;
        }

        /**
         * Declared after the constants, so values() already holds every constant when this
         * initializer runs.
         */
        private static final HashMap<String, Field> index = new HashMap<String, Field>(values().length) {{
            for (Field f : Field.values()) {
                put(f.mStr, f);
            }
        }};
    }

    private static Field getField(String fieldName) {
        Field field = Field.fromString(fieldName);
        if (field == null) {
            field = Field.NONE;
        }
        return field;
    }

    /**
     * Runs only when the place value is an object; a JSON null arrives as a scalar VALUE and is
     * skipped. The display name prefers full_name, then name, then country, and the caption is the
     * country or an empty string.
     */
    private void parsePlace(JsonIterator iter, ContentValues postValues) throws org.codehaus.jackson.JsonParseException, IOException {
        if (iter.getCurrentToken() != Token.VALUE && iter.getCurrentToken() != Token.END) {
            iter.ensureToken(Token.START_OBJECT);
            String country = null;
            String name = null;
            String fullName = null;
            String id = null;

            int placeLevel = iter.getLevel();
            while (iter.nextField(placeLevel) != Token.END) {
                if (iter.getRelativeName().equals("country")) {
                    country = iter.readString();
                } else if (iter.getRelativeName().equals("name")) {
                    name = iter.readString();
                } else if (iter.getRelativeName().equals("full_name")) {
                    fullName = iter.readString();
                } else if (iter.getRelativeName().equals("id")) {
                    id = iter.readString();
                } else if (iter.getRelativeName().equals("bounding_box")) {
                    // The bounding box writes its own lat and lon columns into postValues while
                    // the place fields are still being read.
                    parseBoundingBox(iter, postValues);
                }
            }
            postValues.put("attachment_dot_fb_checkin_dot_checkin_id", id);
            // For example, an empty full_name with name "Centro" and country "Spain" gives the
            // name "Centro" and the caption "Spain".
            postValues.put("attachment_dot_name", TextUtils.isEmpty(fullName) ? (TextUtils.isEmpty(name) ? country : name) : fullName);
            postValues.put("attachment_dot_caption", TextUtils.isEmpty(country) ? "" : country);
        }

    }

    /**
     * Reads coordinates as an array of [lon, lat] pairs and keeps a running mean, where after n
     * samples the new mean is (n*mean + x)/(n+1). Longitudes 10, 12, 12, 10 move the mean through
     * 10, 11, 11.333 and back to 11, the centre of the box.
     */
    private void parseBoundingBox(JsonIterator iter, ContentValues postValues) throws IOException {
        if (iter.getCurrentToken() != Token.VALUE && iter.getCurrentToken() != Token.END) {
            iter.ensureToken(Token.START_OBJECT);
            double longitude = 0;
            double latitude = 0;
            int numberOfSamples = 0;
            int boundingBoxLevel = iter.getLevel();
            while (iter.nextField(boundingBoxLevel) != Token.END) {
                if (iter.getRelativeName().equals("coordinates")) {
                    iter.ensureNextToken(Token.START_ARRAY);
                    int coordLevel = iter.getLevel();
                    // Each item must be a two-number array; the first number is stored as
                    // longitude and the second as latitude.
                    while (iter.nextItem(coordLevel) != Token.END) {
                        iter.ensureToken(Token.START_ARRAY);
                        int valuesLevel = iter.getLevel();
                        iter.nextItem(valuesLevel);
                        iter.ensureToken(Token.VALUE);
                        double lon = iter.readDouble();
                        iter.nextItem(valuesLevel);
                        iter.ensureToken(Token.VALUE);
                        double lat = iter.readDouble();
                        if (numberOfSamples == 0) {
                            longitude = lon;
                            latitude = lat;
                        } else {
                            longitude = (numberOfSamples * longitude + lon) / (numberOfSamples + 1);
                            latitude = (numberOfSamples * latitude + lat) / (numberOfSamples + 1);
                        }
                        numberOfSamples++;
                        // After two numbers the pair must close, so a pair with a third element
                        // fails this check.
                        iter.ensureNextToken(Token.END_ARRAY);
                    }
                }
            }

            // With no pairs no coordinate columns are written; Locale.US keeps the decimal
            // separator a dot, as in "11.0000000".
            if (numberOfSamples > 0) {
                postValues.put("attachment_dot_fb_checkin_dot_lon", String.format(Locale.US, "%.7f", longitude));
                postValues.put("attachment_dot_fb_checkin_dot_lat", String.format(Locale.US, "%.7f", latitude));
            }
        }
    }

    /**
     * Turns one status object into a post row, its media rows, an author user row and, for feed
     * calls, one extra post per mentioned user, all queued as inserts. userId is the timeline
     * owner or -1 when the owner comes from the status; users holds stored user ids; postUserIDS,
     * when not null, collects users to fetch afterwards.
     */
    private void parseStatus(ArrayList<ContentProviderOperation> operations, Set<Long> users, long userId, JsonIterator iter,
            Set<Long> postUserIDS) throws org.codehaus.jackson.JsonParseException, IOException, NumberFormatException,
            AuthenticationFailure {
        Log.d(TAG, "parseStatus");

        iter.ensureToken(Token.START_OBJECT);
        ContentValues postValues = new ContentValues();
        ContentValues userValues = new ContentValues();
        List<ContentValues> mediaValues = new ArrayList<ContentValues>();
        // Defaults to the timeline owner; feed calls pass -1, which the user or sender field
        // replaces below.
        postValues.put("source_id", userId);
        postValues.put("ntype", "TW");
        int statusLevel = iter.getLevel();
        while (iter.nextField(statusLevel) != Token.END) {
            String fieldName = iter.getRelativeName();
            Field field = getField(fieldName);
            switch (field) {
                case USER:
                    parseUser(iter, userValues);
                    // For feeds the author's uid becomes the post's source; for a timeline the
                    // owner stays the source and the author may become actor_id below.
                    if (userId == -1) {
                        postValues.put("source_id", userValues.getAsString("uid"));
                    }
                    break;
                case GEO:
                    parseGeo(iter, postValues);
                    break;
                case PLACE:
                    parsePlace(iter, postValues);
                    break;
                case IN_REPLY_TO_ID_STR:
                    // A post is marked as a reply only when it answers the current account; the
                    // literal text "null" is treated like a missing id. Looking up the current id
                    // may trigger an API call.
                    String replyIdString = iter.readString();
                    if (replyIdString != null && !replyIdString.equals("null")
                            && Long.parseLong(replyIdString) == getCurrentTwitterUserId()) {
                        postValues.put("target_id", replyIdString);
                        postValues.put("attachment_dot_fb_object_type", "reply");
                    }
                    break;
                case SENDER:
                    // The sender overrides any earlier source and marks the post as a direct
                    // message, which parseUserMentions may then turn into reply or mention.
                    parseUser(iter, userValues);
                    postValues.put("source_id", userValues.getAsString("uid"));
                    postValues.put("attachment_dot_fb_object_type", "direct_message");
                    break;
                case ENTITIES:
                    parseEntities(iter, postValues, mediaValues, operations, postUserIDS);
                    break;
                case CREATED_AT:
                    try {
                        // Stored in whole seconds: a date at 1,700,000,000,500 ms becomes
                        // 1700000000. An unparseable date leaves created_time unset.
                        Date createdDate = mDateParser.parse(iter.readString());
                        postValues.put(STREAMTABLE_FIELD_MAPPING.get(iter.getRelativeName()), createdDate.getTime() / 1000);
                    } catch (ParseException e) {
                        // Ignore invalid dates
                    }
                    break;
                case TEXT:
                    String text = iter.readString();
                    // Decodes HTML entities, for example "&amp;" becomes "&".
                    text = Html.fromHtml(text).toString();
                    postValues.put(STREAMTABLE_FIELD_MAPPING.get("text"), text);
                    break;
                case RETWEET:
                    // The retweeted status's id overwrites post_id, and the default branch does
                    // not copy "id" once post_id is set, so the retweeted id wins whichever field
                    // comes first.
                    parseRetweet(iter, postValues);
                    break;
                default:
                    // Copies a mapped scalar (id to post_id, source to attribution) only when its
                    // column is still empty, which is what keeps a retweet's post_id.
                    if (STREAMTABLE_FIELD_MAPPING.containsKey(fieldName) && (postValues.get(STREAMTABLE_FIELD_MAPPING.get(fieldName)) == null)) {
                        String value = iter.readString();
                        if (iter.getRelativeName().equals("text")) {
                            value = Html.fromHtml(value).toString();
                        }
                        postValues.put(STREAMTABLE_FIELD_MAPPING.get(iter.getRelativeName()), value);
                    }
                    break;
            }
        }

        // A post whose source is still -1, such as a feed status without a user or sender object,
        // is dropped along with its media and user rows.
        boolean canInsertPost = postValues.containsKey("source_id")
                && postValues.getAsLong("source_id") != -1;

        // Don't insert bogus data.
        if (canInsertPost) {
            if (postValues.containsKey("post_id")) {
                String postId = postValues.getAsString("post_id");
                // Media rows get the post's id and are queued from last to first, the reverse of
                // the order in which they were parsed.
                for (int i = mediaValues.size() - 1; i >= 0; i--) {
                    ContentValues values = mediaValues.get(i);
                    values.put("post_id", postId);
                    operations.add(ContentProviderOperation.newInsert(mMediaUri).withValues(values).build());
                }
            }

            if (userValues.containsKey("uid")) {
                String actorId = userValues.getAsString("uid");
                // actor_id is set only when the author differs from the timeline owner; with
                // userId -1 the comparison is against "-1", so any author is stored as actor.
                if (!actorId.equals(String.valueOf(userId))) {
                    postValues.put("actor_id", actorId);
                }
            }

            if (postValues.containsKey("post_id")) {
                operations.add(ContentProviderOperation.newInsert(mPostUri).withValues(postValues).build());
            } else {
                Log.w(TAG, "Post skipped because doesn't have postId");
            }
            if (userValues.containsKey("uid")) {
                // Only authors not among the stored ids are queued; removing the id from
                // postUserIDS keeps downloadUserTimeline from fetching a user already queued here.
                if (!users.contains(Long.parseLong((String) userValues.get("uid")))) {
                    operations.add(ContentProviderOperation.newInsert(mUserUri).withValues(userValues).build());
                    if (postUserIDS != null) {
                        postUserIDS.remove(Long.parseLong((String) userValues.get("uid")));
                    }
                }
            }
            // Feed posts mentioning others are copied once per mentioned id: a post by 5 tagging
            // "7,9" adds rows with source 7, actor 5, target 7 and source 9, actor 5, target 9,
            // all sharing the same post_id.
            if (userId == -1 && postValues.containsKey("tagged_ids")) {

                long actorUserId = postValues.getAsLong("source_id");

                String taggedIdsString = postValues.getAsString("tagged_ids");
                if (!TextUtils.isEmpty(taggedIdsString)) {
                    String[] taggedIds = taggedIdsString.split(",");
                    for (int i = 0; i < taggedIds.length; i++) {
                        long uid = Long.parseLong(taggedIds[i]);
                        postValues.put("source_id", uid);
                        postValues.put("actor_id", actorUserId);
                        postValues.put("target_id", uid);
                        if (postValues.containsKey("post_id")) {
                            operations.add(ContentProviderOperation.newInsert(mPostUri).withValues(postValues).build());
                        }
                    }
                }
            }

        }
    }

    /**
     * Reads the nested retweeted object into a map at depth 1 and takes its "id"; a missing or
     * empty id leaves post_id unchanged.
     */
    private void parseRetweet(JsonIterator iter, ContentValues postValues) throws IOException {
        iter.ensureToken(Token.START_OBJECT);
        String reTweetPostID = iter.readObjectToMap(1).get("id");
        if (!TextUtils.isEmpty(reTweetPostID)) {
            postValues.put("post_id", reTweetPostID);
        }
    }

    /**
     * Dispatches on the entities object's fields; media and urls both add to the same list, so
     * attachment_media_count is the running total, for example 2 photos then 1 link give 3.
     */
    private void parseEntities(JsonIterator iter, ContentValues streamValues, List<ContentValues> mediaValues,
            ArrayList<ContentProviderOperation> operations, Set<Long> postUserIDS)
            throws org.codehaus.jackson.JsonParseException, IOException {
        iter.ensureToken(Token.START_OBJECT);
        int userLevel = iter.getLevel();
        while (iter.nextField(userLevel) != Token.END) {
            String fieldName = iter.getRelativeName();
            Field field = getField(fieldName);
            switch (field) {
                case USER_MENTIONS:
                    parseUserMentions(iter, streamValues, operations, postUserIDS);
                    break;
                case MEDIA:
                    parseMedia(iter, mediaValues);
                    streamValues.put("attachment_media_count", mediaValues.size());
                    break;
                case URLS:
                    parseUrls(iter, mediaValues);
                    streamValues.put("attachment_media_count", mediaValues.size());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs only when geo is an object; a JSON null is a scalar VALUE and is skipped. The first
     * coordinate goes to lat and the second to lon, and columns are written only when both were
     * read.
     */
    private void parseGeo(JsonIterator iter, ContentValues postValues) throws org.codehaus.jackson.JsonParseException, IOException {
        Log.d(TAG, "Parsing GEO");
        if (iter.getCurrentToken() != Token.VALUE && iter.getCurrentToken() != Token.END) {
            iter.ensureToken(Token.START_OBJECT);
            String lat = null;
            String lon = null;
            int geoLevel = iter.getLevel();
            while (iter.nextField(geoLevel) != Token.END) {
                if ("coordinates".equals(iter.getRelativeName())) {
                    int coordinatesLevel = iter.getLevel();
                    iter.nextItem(coordinatesLevel);
                    lat = iter.readString();

                    iter.nextItem(coordinatesLevel);
                    lon = iter.readString();
                }
            }
            if (lat != null && lon != null) {
                postValues.put("attachment_dot_fb_checkin_dot_lat", lat);
                postValues.put("attachment_dot_fb_checkin_dot_lon", lon);
            }
        }

    }

    /**
     * Records the mentioned users of a status. If the current account cannot be resolved because
     * of AuthenticationFailure, userId stays -1 and no mention matches it; an IOException from
     * that lookup still propagates.
     */
    private void parseUserMentions(JsonIterator iter, ContentValues values,
            ArrayList<ContentProviderOperation> operations, Set<Long> postUserIDS)
            throws org.codehaus.jackson.JsonParseException, IOException {
        iter.ensureToken(Token.START_ARRAY);
        long userId = -1;
        try {
            userId = getCurrentTwitterUserId();
        } catch (AuthenticationFailure e) {
            Log.e(TAG, "AuthenticationFailure", e);
        }
        ArrayList<Long> mentioned = new ArrayList<Long>();
        int userLevel = iter.getLevel();
        while (iter.nextItem(userLevel) != Token.END) {
            Map<String, String> mapUser = iter.readObjectToMap(1);
            String idStr = mapUser.get("id_str");
            if (idStr != null) {
                Long id = Long.parseLong(idStr);
                // In a direct message, a mention of the current account turns the type into reply.
                // The first other mention sets the type to mention, after which even the current
                // account is treated as an ordinary mention and added to the list.
                if (id == userId && "direct_message".equals(values.get("attachment_dot_fb_object_type"))) {
                    values.put("attachment_dot_fb_object_type", "reply");
                } else {
                    values.put("attachment_dot_fb_object_type", "mention");
                    mentioned.add(id);
                }
            }
        }
        if (!mentioned.isEmpty()) {
            // Stored as a comma list such as "7,9"; parseStatus splits it again for feed calls.
            values.put("tagged_ids", TextUtils.join(",", mentioned.toArray(new Long[] {})));
            // With exactly one mention and type mention, that user becomes target_id and is queued
            // for fetching when a collection set was given.
            if (mentioned.size() == 1 && "mention".equals(values.get("attachment_dot_fb_object_type"))) {
                values.put("target_id", mentioned.get(0));
                if (postUserIDS != null) {
                    postUserIDS.add(mentioned.get(0));
                }
            }
        }
    }

    /**
     * Each media entry with a media_url becomes a photo row; entries without one are skipped.
     * post_id is added later by parseStatus.
     */
    private void parseMedia(JsonIterator iter, List<ContentValues> values) throws org.codehaus.jackson.JsonParseException, IOException {
        iter.ensureToken(Token.START_ARRAY);
        int userLevel = iter.getLevel();
        while (iter.nextItem(userLevel) != Token.END) {
            Map<String, String> image;
            image = iter.readObjectToMap(1);
            String url = image.get("media_url");
            if (url != null) {
                String id = image.get("id_str");
                ContentValues mediaItemValues = new ContentValues();
                mediaItemValues.put("src", url);
                mediaItemValues.put("type", "photo");
                mediaItemValues.put("ntype", "TW");
                // A missing id_str is stored as an empty pid rather than left out.
                mediaItemValues.put("photo_dot_pid", id != null ? id : "");
                values.add(mediaItemValues);
            }
        }
    }

    /**
     * Each entry with an expanded_url becomes a media row; any url containing "youtube.com" is
     * typed video and every other one link. Entries without expanded_url are skipped.
     */
    private void parseUrls(JsonIterator iter, List<ContentValues> values) throws org.codehaus.jackson.JsonParseException, IOException {
        iter.ensureToken(Token.START_ARRAY);
        int userLevel = iter.getLevel();
        while (iter.nextItem(userLevel) != Token.END) {
            Map<String, String> image;
            image = iter.readObjectToMap(1);
            String url = image.get("expanded_url");
            if (url != null) {
                boolean link = true;
                if (url.contains("youtube.com")) {
                    link = false;
                }
                ContentValues mediaItemValues = new ContentValues();
                mediaItemValues.put("src", url);
                mediaItemValues.put("type", link ? "link" : "video");
                mediaItemValues.put("ntype", "TW");
                values.add(mediaItemValues);
            }
        }

    }
}
