package com.tellerix.android.social.lib;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.data.RefreshFacebookData;
import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.util.OperationExecutionTimes;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.social.data.INQSocialContract;
import com.tellerix.android.social.foursquare.RefreshFourSquareData;
import com.tellerix.android.social.twitter.RefreshTwitterData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Provides an Application Programming Interface to access social networks
 * (currently Facebook, Twitter and Foursquare) on the device. Last parameter of
 * all methods accept modifiers controlling behaviour of the methods (for exact
 * use see documentation of single methods).
 * 
 */
public class SocialLib {

    /**
     * Time that a task should have to finish in order to avoid it to wait
     * indefinitely.
     */
    private static final int REFRESH_TASK_TIMEOUT = 120; // Seconds

    private static final String TAG = SocialLib.class.getSimpleName();

    /**
     * The lock is static, so it is shared by all instances, unlike the executor.
     */
    private static final Object sGetFriendsLock = new Object();

    /**
     * This is the upper bound and default for favorite preselection in getFavoriteContactsIds.
     */
    private static final int sDefaultFavoriteFriendsPreselectionSize = 5;

    private final Context mContext;

    private final SocialAccountsManager mSocialAccountsManager;

    /**
     * Each instance has its own pool of 10 threads. invokeTasks submits at most a handful of tasks
     * per call.
     */
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Constructor that uses the default {@link SocialAccountsManagerProvider}
     * as social account manager.
     */
    public SocialLib(Context context) {
        mContext = context;
        mSocialAccountsManager = new SocialAccountsManagerProvider(mContext);
    }

    public SocialLib(Context context, SocialAccountsManager socialAccountManager) {
        mContext = context;
        mSocialAccountsManager = socialAccountManager;
    }

    public SocialAccountsManager getSocialAccountManager() {
        return mSocialAccountsManager;
    }

    /**
     * The check compares against the main looper's thread, so it works without a Looper on the
     * calling thread.
     */
    private static final void checkNotUiThread() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new RuntimeException("SocialLib methods can not be invoked from UI thread.");
        }
    }

    /**
     * Method that retrieves all the social friends from the network given
     * network type
     * 
     * @param flags : All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param networkType: Network account type
     * @throws {@link RuntimeException}
     */
    public void getSocialFriends(short flags, String networkType) {
        // This method takes account type strings such as "com.tellerix.android.facebook". The
        // getFriends variants take the short codes "FB", "TW" and "FS".
        checkNotUiThread();
        if ((INQSocialContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        List<SocialCallable> tasks = new ArrayList<SocialLib.SocialCallable>();
        // The static lock serializes friend refreshes across every SocialLib instance, and it is
        // held for the whole network call. The query that follows runs outside the lock.
        synchronized (sGetFriendsLock) {
            if (networkType.equals("com.tellerix.android.facebook")) {
                tasks.add(new RefreshFacebookFriendsCallable());
            }
            if (networkType.equals("com.tellerix.android.foursquare")) {
                tasks.add(new RefreshFoursquareFriendsCallable());
            }
            if (!tasks.isEmpty()) {
                invokeTasks(tasks);
            }
        }
    }

    /**
     * Initialises the social contact hash map from a given set of contact IDs
     * 
     * @param contactIDs: IDs of the contacts to look up
     * @param accountType: Account type to look up, or empty for all social
     *            networks
     */
    public HashMap<String, SocialContact> initializeSocialContacts(String[] contactIDs, String accountType) {
        HashMap<String, SocialContact> mergedContacts = new HashMap<String, SocialContact>();

        // First, lets get the merged social contact data with no basic contact
        // data attached
        for (int i = 0; i < contactIDs.length; i++) {
            String contactID = contactIDs[i];
            // Each id is queried separately, and its cursor is closed before the next one,
            // including when it is empty. An empty accountType queries all social networks.
            Cursor cursor = retrieveSocialFriend(mContext, contactID, accountType);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String retrievedContactID = cursor.getString(cursor.getColumnIndex("contact_id"));

                    if (!mergedContacts.containsKey(retrievedContactID)) {
                        // If this contact id doesnt exist, create a new
                        // social contact
                        mergedContacts.put(contactID, new SocialContact(cursor));
                    } else {
                        // Otherwise, lets associate this social network data
                        // with the existing contact
                        SocialContact socialContact = mergedContacts.get(retrievedContactID);
                        String networkType = cursor.getString(cursor.getColumnIndex("account_type"));
                        String socialID = cursor.getString(cursor.getColumnIndex("sourceid"));
                        String rawID = cursor.getString(cursor.getColumnIndex("_id"));
                        socialContact.setSocialNetworkIDs(networkType, socialID, rawID);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return mergedContacts;
    }

    /**
     * Initialize a map of social contacts for quick look-ups
     * 
     * @param networkType: Account type to look up, or empty for all social
     *            networks
     */
    public HashMap<String, SocialContact> initialiseSocialContactMap(String networkType) {
        // Raw contact rows that share a contact_id are folded into one SocialContact. The first
        // row builds it, and later rows only add their network, source id and raw id.
        Cursor usersCursor = retrieveSocialFriends(mContext, networkType);
        HashMap<String, SocialContact> mergedContacts = new HashMap<String, SocialContact>();

        if (usersCursor != null && usersCursor.moveToFirst()) {
            int accTypeNdx = usersCursor.getColumnIndex("account_type");
            int sourceNdx = usersCursor.getColumnIndex("sourceid");
            int idNdx = usersCursor.getColumnIndex("_id");

            do {
                String contactID = usersCursor.getString(usersCursor.getColumnIndex("contact_id"));

                if (mergedContacts.containsKey(contactID)) {
                    SocialContact newContact = mergedContacts.get(contactID);
                    String socialNetwork = usersCursor.getString(accTypeNdx);
                    String socialID = usersCursor.getString(sourceNdx);
                    String rawID = usersCursor.getString(idNdx);
                    newContact.setSocialNetworkIDs(socialNetwork, socialID, rawID);
                } else {
                    SocialContact newContact = new SocialContact(usersCursor);
                    mergedContacts.put(contactID, newContact);
                }

            } while (usersCursor.moveToNext());
        }

        if (usersCursor != null) {
            usersCursor.close();
        }

        return mergedContacts;
    }

    /**
     * Given a set of contact IDs, grab the basic contact data and add it to the
     * social contacts so that they have names , and photos
     * 
     * @param socialIDs: IDs of the contacts to look up
     * @param socialContacts: Map of social contacts to fill in
     */
    public void getSocialContactBasicData(String[] socialIDs, HashMap<String, SocialContact> socialContacts) {

        // Contacts missing from the map are added, and every row sets the display name. An empty
        // id array gives a null cursor and leaves the map unchanged.
        Cursor usersCursor = retrieveSocialContactsBasicData(mContext, socialIDs);

        if (usersCursor != null && usersCursor.moveToFirst()) {
            int idNdx = usersCursor.getColumnIndex("_id");
            int nameNdx = usersCursor.getColumnIndex("display_name");

            do {
                String contactID = usersCursor.getString(idNdx);

                SocialContact currContact = socialContacts.get(contactID);
                if (currContact == null) {
                    currContact = new SocialContact(usersCursor);
                    socialContacts.put(contactID, currContact);
                }

                currContact.setName(usersCursor.getString(nameNdx));

            } while (usersCursor.moveToNext());
        }

        if (usersCursor != null) {
            usersCursor.close();
        }
    }

    /**
     * Retrieve the social contact data - if account type is null, it will grab
     * ALL social contact data
     */
    public static Cursor retrieveSocialFriend(Context context, String contactID, String accountType) {

        // When no account type is given, one placeholder per configured social network is added.
        // With three networks the selection becomes "contact_id = ? AND (account_type = ? OR
        // account_type = ? OR account_type = ?)" with 4 args. The parentheses keep the ORs under
        // the contact_id condition, since AND binds tighter than OR.
        String selection = "contact_id = ? AND ";
        String selectionSubstring = new String();
        String[] selectionArgs;
        if (TextUtils.isEmpty(accountType)) {
            Iterator<String> accountTypes = INQSocialContract.NETWORKS_ACCOUNTS.values().iterator();
            selectionArgs = new String[1 + INQSocialContract.NETWORKS_ACCOUNTS.values().size()];
            selectionArgs[0] = contactID;
            int arrayIndex = 1;
            int numAccounts = INQSocialContract.NETWORKS_ACCOUNTS.values().size();
            do {
                selectionArgs[arrayIndex++] = accountTypes.next();
                selectionSubstring += "account_type = ?"
                        + (accountTypes.hasNext() ? " OR " : "");
            } while (accountTypes.hasNext());
            if (numAccounts > 1) {
                selectionSubstring = "(" + selectionSubstring + ")";
            }
            selection += selectionSubstring;
        } else {
            selectionArgs = new String[] {
                contactID, accountType
            };
            selection += "account_type = ?";
        }

        return context.getContentResolver()
                .query(buildContactBaseUri(),
                        new String[] {
                                "_id",
                                "contact_id",
                                "account_name",
                                "account_type",
                                "sourceid"
                        },
                        selection,
                        selectionArgs,
                        null);

    }

    /**
     * Retrieve all the social contact data, if account type is null, it will
     * grab the data for ALL social networks
     */
    public static Cursor retrieveSocialFriends(Context context, String accountType) {
        // Here there is no other condition, so no parentheses are needed. With three networks the
        // selection is "account_type = ? OR account_type = ? OR account_type = ?" with one
        // argument per network.
        String selection = new String("account_type = ?");
        String[] selectionArgs;

        if (TextUtils.isEmpty(accountType)) {
            Iterator<String> accountTypes = INQSocialContract.NETWORKS_ACCOUNTS.values().iterator();
            selectionArgs = new String[INQSocialContract.NETWORKS_ACCOUNTS.values().size()];
            int ndx = 0;
            if (accountTypes.hasNext()) {
                selectionArgs[ndx] = accountTypes.next();
            }
            while (accountTypes.hasNext()) {
                ndx++;
                selection += " OR account_type = ?";
                selectionArgs[ndx] = accountTypes.next();
            }
        } else {
            selectionArgs = new String[] {
                accountType
            };
        }

        return context.getContentResolver()
                .query(buildContactBaseUri(),
                        new String[] {
                                "_id",
                                "contact_id",
                                "account_name",
                                "account_type",
                                "sourceid"
                        },
                        selection,
                        selectionArgs,
                        null);
    }

    /**
     * Grabs basic contact data given a set of social IDs
     */
    public static Cursor retrieveSocialContactsBasicData(Context context, String[] contactIDs) {
        // One placeholder is built per id, so three ids give "_id IN (?,?,?)" and the array is
        // passed as the arguments. An empty array runs no query and returns null.
        String selection = "_id IN (";

        Cursor cursor = null;
        if (contactIDs.length > 0) {
            for (int i = contactIDs.length - 1; i >= 0; i--) {
                selection += "?";
                if (i >= 1) {
                    selection += ",";
                }
            }
            selection += ")";
            cursor = context.getContentResolver()
                    .query(buildContactBasicUri(),
                            new String[] {
                                    ContactsContract.Contacts._ID,
                                    ContactsContract.Contacts.LOOKUP_KEY,
                                    ContactsContract.Contacts.DISPLAY_NAME,
                                    ContactsContract.Contacts.PHOTO_ID,
                                    ContactsContract.Profile.PHOTO_URI
                            },
                            selection,
                            contactIDs,
                            null);
        }
        return cursor;
    }

    public static Uri buildContactBasicUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    public static Uri buildContactBaseUri() {
        return ContactsContract.RawContacts.CONTENT_URI;
    }

    /**
     * Returns specified {@link SocialContact} from the device. Optionally
     * {@link SocialContact} data can be refresh from network (see
     * DATA_FORCE_REFRESH flag in {@link INQFacebookContract}). If
     * {@link SocialContact} is not found null is returned.
     * 
     * <p>
     * <i>Contacts are defined by Id, UID and network type</i>
     */
    public SocialContact getContact(short flags, long contactId) {
        // With FORCE_REFRESH, every uid of every network merged into the contact is downloaded.
        // The contact is then read again so the returned object carries the fresh data. A contact
        // that is not found skips the refresh and returns null.
        checkNotUiThread();

        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        SocialContact resultContact = getSocialContactFromId(contactId);
        if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0 && resultContact != null) {
            List<Pair<Long, String>> usersToDownload = new ArrayList<Pair<Long, String>>();
            Iterator<String> iterator = resultContact.getNetworkTypes().iterator();

            while (iterator.hasNext()) {
                String networkType = iterator.next();
                Iterator<Long> uids = resultContact.getNetworkUids(networkType).iterator();
                while (uids.hasNext()) {
                    usersToDownload.add(new Pair<Long, String>(uids.next(), networkType));
                }
            }

            getUsers(INQFacebookContract.DATA_FORCE_REFRESH, usersToDownload).close();

            // Update the current social contact information
            resultContact = getSocialContactFromId(contactId);
        }

        return resultContact;
    }

    /**
     * The id is concatenated as a long, so the selection holds only digits.
     */
    private SocialContact getSocialContactFromId(long contactId) {
        // First retrieve some information from the database.
        Cursor contactCursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/"),
                null, "cid = " + contactId, null, null);

        SocialContact resultContact = null;

        if (contactCursor != null && contactCursor.moveToFirst()) {
            resultContact = new SocialContact(contactCursor);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return resultContact;
    }

    /**
     * Method that gets All the Social Contacts from the database. Unless
     * DATA_DB_ONLY is set, the friends of all networks are refreshed from the
     * network first if needed. This method delivers all the social contact
     * data, but does not download the basic contact data from the android
     * contacts db (done on demand for the UI)
     * 
     * @param flags: All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @return Cursor wrapped by SocialContacts
     * 
     * @throws {@link RuntimeException}
     */
    public SocialContacts getContacts(short flags) {
        return getContacts(flags, null, null, null, 0);
    }

    /**
     * Method that gets All the Social Contacts from the database. Unless
     * DATA_DB_ONLY is set, the friends of all networks are refreshed from the
     * network first if needed. This method delivers all the social contact
     * data, but does not download the basic contact data from the android
     * contacts db (done on demand for the UI)
     * 
     * @param flags: All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param limit: Maximum number of results to fetch
     * @return Cursor wrapped by SocialContacts
     * 
     * @throws {@link RuntimeException}
     */
    public SocialContacts getContacts(short flags, String[] projection, String selection, String sortOrder, int limit) {
        // Every public entry point refuses the main thread, because it does provider queries and,
        // depending on flags, network calls that block.
        checkNotUiThread();

        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        // The limit rides inside the WHERE text. With limit 10 an empty selection becomes " 1
        // LIMIT 10", and "a = 1" becomes "a = 1 AND 1 LIMIT 10".
        if (limit > 0) {
            if (TextUtils.isEmpty(selection)) {
                selection = " 1 LIMIT " + limit;
            } else {
                selection += " AND 1 LIMIT " + limit;
            }
        }

        // Retrieve the users if we aren't looking on the database only.
        if ((INQFacebookContract.DATA_DB_ONLY & flags) == 0) {
            // But the user returned can be ignored, the intention of getting
            // favMethod is to have results at database layer.
            SocialUsers users = getFriends(flags, projection, selection, sortOrder);
            if (users != null) {
                users.close(); // We need to close here as is unexpected to
                               // leave to the user to close them.
            }
        }

        // Get the users retrieved from the network and the data in the database
        // already (now is everthing in the database)
        Cursor usersCursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/"),
                projection, selection, null, sortOrder);

        return new SocialContacts(usersCursor);
    }

    /**
     * Each network is tried on its own, so a missing or failing account does not stop the others.
     * Failures are ignored, and the calls are made only for their side effect of validating and
     * storing the current id.
     */
    private void ensureCurrentUserIds() {
    	try {
            getCurrentUserId("FB");
    	} catch (AuthenticationFailure | IOException e) {
    		// nothing to do here
    	}
    	try {
            getCurrentUserId("TW");
    	} catch(AuthenticationFailure | IOException e) {
    		// nothing to do here
    	}
    	try {
            getCurrentUserId("FS");
    	} catch(AuthenticationFailure | IOException e) {
    		// nothing to do here
    	}
    }

    /**
     * Method that gets the favorite Social Contacts from the database. If no
     * Facebook favorites are stored yet, the Facebook friends that the user
     * interacted most with are preselected as favorites from the network
     * (up to 5). This method delivers all the social contact data, but does
     * not download the basic contact data from the android contacts db (done
     * on demand for the UI)
     * 
     * @param flags: All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param limit: Number of favorites to preselect, -1 for the default
     * @return Cursor wrapped by SocialContacts
     * 
     * @throws {@link RuntimeException}
     */
    public SocialContacts getFavoriteContacts(short flags, int limit) {
        checkNotUiThread();

        // Current ids and favorite users must be in the database before favorite ids are read.
        ensureCurrentUserIds();
        ensureFavoriteUsers(flags);

        // DATA_NO_FLAGS is passed, so preselection may run here when no Facebook favorites exist,
        // whatever flags the caller gave.
        ArrayList<Long> favoriteFriendsIds = getFavoriteContactsIds(INQFacebookContract.DATA_NO_FLAGS, limit);
        String choosenFriendsIds = TextUtils.join(",", favoriteFriendsIds);

        // Get the users retrieved from the network and the data in the database
        // already (now is everthing in the database)
        Cursor usersCursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/"),
                null, "cid IN (" + choosenFriendsIds + ")",
                null, null);

        return new SocialContacts(usersCursor);
    }

    /**
     * A DATA_DB_ONLY request is turned into DATA_NO_FLAGS, so favorite users missing from the
     * database are still downloaded. The cursor is closed at once because only the database side
     * effect is wanted.
     */
    private void ensureFavoriteUsers(short flags) {
        SocialUsers users = getUsers(
                (INQFacebookContract.DATA_DB_ONLY & flags) > 0 ? INQFacebookContract.DATA_NO_FLAGS : flags,
                getFavoriteUsersIds());
        users.close(); // We need to close here as is unexpected to leave to
                       // the user to close them.
    }

    /**
     * Update social data for contact specified by masterContact to list
     * possible other social resources. List of social resources is defined by
     * uid and networkType.<br>
     * If social resources are already part of list of social resources that are
     * merged to contact with <i>masterContact</i> id - no operation is
     * performed.<br>
     * This operation transactionally succeeds or fails.<br>
     * As most other SoicalLib methods this method should not be invoked from UI
     * thread.
     * 
     * @param masterContact
     * @param uid
     * @param networkType
     * @return true if merge was successful false otherwise.
     */
    public boolean mergeContact(long masterContact, long uid, String networkType) {
        checkNotUiThread();

        List<SocialUser> usersToMerge = new ArrayList<SocialUser>();
        SocialUser user = new SocialUser();
        user.setUID(uid);
        user.setNetworkType(networkType);
        usersToMerge.add(user);
        return mergeContact(masterContact, usersToMerge);
    }

    /**
     * Same as {@link #mergeContact(long masterContact, long uid, String networkType)} 
     * but several social resources are merged at once in the single operation.
     * 
     * @param masterContact
     * @param usersToMerge
     * @return true if application of batch operation was successful.
     * 
     * @see #mergeContact(long masterContact, long uid, String networkType)
     */
    public boolean mergeContact(long masterContact, List<SocialUser> usersToMerge) {
        checkNotUiThread();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (SocialUser user : usersToMerge) {
            ContentValues cv = new ContentValues();
            // The operation's parameters travel as query parameters. This value is only a
            // placeholder, since ContentProviderOperation rejects an update built with empty
            // values.
            cv.put("1", 1);
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                    Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/")
                            .buildUpon()
                            .appendQueryParameter("op",
                                    INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_MERGE.toString())
                            .appendQueryParameter("masterContact",
                                    Long.toString(masterContact))
                            .appendQueryParameter("uid",
                                    Long.toString(user.getUID()))
                            .appendQueryParameter("ntype",
                                    user.getNetworkType())
                            .build()
                    )
                    .withValues(cv).build();
            operations.add(operation);
        }
        try {
            // Either failure of the batch is reported as false. All other exceptions propagate.
            mContext.getContentResolver().applyBatch("com.tellerix.android.facebook.provider", operations);
        } catch (OperationApplicationException e) {
            return false;
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Splits social resource specified by uid and networkType from contact with
     * <i>masterContact</i> id. If given social resource is not part of a list
     * of social resources associated to given <i>masterContact</i> id noop
     * occurs. This operation transactionally succeeds or fails. As most other
     * SoicalLib methods this method should not be invoked from UI thread.
     * 
     * @param masterContact
     * @param uid
     * @param networkType
     * @return true if application of batch operation was successful.
     */
    public boolean splitContact(long masterContact, long uid, String networkType) {
        checkNotUiThread();
        List<SocialUser> usersToSplit = new ArrayList<SocialUser>();
        SocialUser user = new SocialUser();
        user.setUID(uid);
        user.setNetworkType(networkType);
        usersToSplit.add(user);
        return splitContact(masterContact, usersToSplit);
    }

    /**
     * Same as {@link #splitContact(long masterContact, long uid, String networkType)}
     * but several social resources are removed from contact with
     * <i>masterContact</i> id in one operation.
     * 
     * @param masterContact
     * @param usersToSplit
     * @return true if application of batch operation was successful.
     */
    public boolean splitContact(long masterContact, List<SocialUser> usersToSplit) {
        checkNotUiThread();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (SocialUser user : usersToSplit) {
            ContentValues cv = new ContentValues();
            cv.put("1", 1);
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                    Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/")
                            .buildUpon()
                            .appendQueryParameter("op",
                                    INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_SPLIT.toString())
                            .appendQueryParameter("masterContact",
                                    Long.toString(masterContact))
                            .appendQueryParameter("uid",
                                    Long.toString(user.getUID()))
                            .appendQueryParameter("ntype",
                                    user.getNetworkType())
                            .build()
                    )
                    .withValues(cv).build();
            operations.add(operation);
        }
        try {
            // Either failure of the batch is reported as false. All other exceptions propagate.
            mContext.getContentResolver().applyBatch("com.tellerix.android.facebook.provider", operations);
        } catch (OperationApplicationException e) {
            return false;
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Marks given social resource to be main resource of given contact in a
     * list of its resources. As most other SoicalLib methods this method should
     * not be invoked from UI thread.
     * 
     * @param masterContact
     * @param uid
     * @param networkType
     */
    public boolean setMainUserForContact(long masterContact, long uid, String networkType) {
        checkNotUiThread();
        boolean result = true;
        try {
            // Unlike the batch methods, this calls update directly, so empty ContentValues are
            // accepted. Any exception is turned into false.
            mContext.getContentResolver().update(
                    Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/")
                            .buildUpon()
                            .appendQueryParameter("op", INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_SET_MAIN.toString())
                            .appendQueryParameter("masterContact", Long.toString(masterContact))
                            .appendQueryParameter("uid", Long.toString(uid))
                            .appendQueryParameter("ntype", networkType)
                            .build()
                    , new ContentValues(), null, null);
        } catch (Exception e) {
            return false;
        }
        return result;
    }
    
    /**
     * Update the updateFlag of a Social contact
     * 
     * @param contactID : _ID of the Social contact
     * @param flag: The numeric Flag for the update

     * @throws {@link RuntimeException}
     */
    public boolean setUpdateFlagForContact(long contactID, int flag) {
        // Exceptions from update propagate. Otherwise the result is always true, whatever the
        // number of rows changed.
        checkNotUiThread();
        mContext.getContentResolver().update(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/contacts/")
                        .buildUpon().appendQueryParameter("op",
                                INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_UPDATE.toString())
                        .appendQueryParameter("contactID", Long.toString(contactID))
                        .appendQueryParameter("updateFlag", Integer.toString(flag))
                        .build(), new ContentValues(), null, null);

        return true;
    }

    /**
     * Current ids are ensured first. The list holds (uid, ntype) pairs and is empty, not null,
     * when the cursor is null.
     */
    public List<Pair<Long, String>> getFavoriteUsersIds() {
        checkNotUiThread();

        ensureCurrentUserIds();
        // Create the users
        Cursor friendsIds = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/friends_users_ids/"), null,
                null, null, null);
        List<Pair<Long, String>> ids = new ArrayList<Pair<Long, String>>();

        if (friendsIds != null) {
            while (friendsIds.moveToNext()) {
                long uid = friendsIds.getLong(friendsIds.getColumnIndex("uid"));
                String networkType = friendsIds.getString(friendsIds.getColumnIndex("ntype"));
                ids.add(new Pair<Long, String>(uid, networkType));
            }

            friendsIds.close();
        }

        return ids;
    }

    public ArrayList<Long> getFavoriteContactsIds(short flags, int limit) {
        checkNotUiThread();
        ensureCurrentUserIds();
        ensureFavoriteUsers(flags);

        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        boolean haveFacebookFriends = false;

        Cursor facebookFriendsIds = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/friends_users_ids/"), null,
                "ntype = 'FB'",
                null, null);

        // The count is taken from stored Facebook favorite ids. Any row at all means favorites
        // already exist and no preselection is needed.
        if (facebookFriendsIds != null) {
            // If the cursor has 1 or more, it has friends, if not we need to
            // bring more favorites (there are facebook accounts but no
            // friends).
            if (facebookFriendsIds.getCount() > 0) {
                haveFacebookFriends = true;
            } else {
                haveFacebookFriends = false;
            }
            facebookFriendsIds.close();
        }

        // If favorites exist but the preselection was never recorded, it is marked as done, so the
        // top friends are not later forced over the user's own choice. A DATA_DB_ONLY call leaves
        // the mark unset.
        if (OperationExecutionTimes.getOperationExecutionTime(mContext, "FB",
                "getFavoriteFriends") == 0
                && haveFacebookFriends) {
            if ((INQFacebookContract.DATA_DB_ONLY & flags) == 0) {
                OperationExecutionTimes.setOperationExecutionTime(mContext, "FB",
                        "getFavoriteFriends");
            }
        }

        // Preselection runs when it is forced, or on the first run with no Facebook favorites and
        // no DATA_DB_ONLY.
        if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0 ||
                OperationExecutionTimes.getOperationExecutionTime(mContext, "FB",
                        "getFavoriteFriends") == 0
                        && (INQFacebookContract.DATA_DB_ONLY & flags) == 0 && !haveFacebookFriends) {
            try {
                String facebookAuthToken = mSocialAccountsManager.getAuthToken(
                        "com.tellerix.android.facebook",
                        "com.tellerix.android.facebook",
                        "authtoken");
                
                FacebookWebAPI.setToken(facebookAuthToken);
                RefreshFacebookData refresh = new RefreshFacebookData();
                RefreshFacebookData.ensureCurrentIdIsValid(mContext);

                // Set the top N friends as your favorites. If -1 was set then
                // take the hardcoded default
                if (limit == -1) {
                    // A limit of -1 uses the default of 5, a larger limit is capped at 5 (8 gives
                    // 5, 3 gives 3), and 0 or other negatives select nothing. The execution time
                    // below is still recorded in every one of these cases.
                    refresh.setTopFriendsAsFavorites(mContext, sDefaultFavoriteFriendsPreselectionSize);
                } else if (limit > 0) {
                    refresh.setTopFriendsAsFavorites(mContext,
                            limit > sDefaultFavoriteFriendsPreselectionSize ?
                                    sDefaultFavoriteFriendsPreselectionSize : limit);
                }

                // This is reached only when the token and the top-friends call succeed. After an
                // AuthenticationFailure or IOException the time stays unset, so a later call tries
                // again.
                OperationExecutionTimes.setOperationExecutionTime(mContext, "FB",
                        "getFavoriteFriends");
            } catch (AuthenticationFailure af) {
            } catch (IOException e) {
            }
        }

        // The ids returned are contact ids ("cid") of the favorites, not network uids. The cursor
        // is closed inside copyIdsFromCursor.
        Cursor favFriendsIds = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/friends_contacts_ids/"),
                null, null, null, null);

        return copyIdsFromCursor(favFriendsIds, "cid");
    }

    /**
     * The cursor is always closed, and an empty list, never null, is returned for a null or empty
     * cursor.
     */
    private ArrayList<Long> copyIdsFromCursor(Cursor cursor, String idColumn) {
        ArrayList<Long> list;
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<Long>(cursor.getCount());
            do {
                list.add(cursor.getLong(cursor.getColumnIndex(idColumn)));
            } while (cursor.moveToNext());

            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }

            list = new ArrayList<Long>();
        }
        return list;
    }

    public void setFavoriteContactsIds(Collection<Long> contactIds) {
        checkNotUiThread();
        SocialContacts contacts = getContacts(INQFacebookContract.DATA_DB_ONLY, new String[] {
                "uid",
                "ntype"
            }, "cid IN (" + TextUtils.join(",", contactIds) + ")", null, 0);
        Map<String, Long> currentIds = new HashMap<String, Long>();

        Uri favoriteFriendsUri = UriUtils
                .build("social/friends_contacts_ids/")
                .build();
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Set<String> networks = getSocialAccountManager().getAuthenticatedNetworks();
        if (!networks.isEmpty()) {
	        // Only favorites of networks the user is signed in to are replaced. For networks FB
	        // and TW this gives "ntype IN ('FB', 'TW')". With no authenticated network the whole
	        // method does nothing.
	        String selection = "ntype IN ('" + TextUtils.join("', '", networks) + "')";
	        // The delete goes first in the batch, so the inserts below rebuild the favorites list
	        // from scratch.
	        operations.add(ContentProviderOperation.newDelete(favoriteFriendsUri).withSelection(selection, null).build());
	
	        Set<Long> sourceIDS = new HashSet<Long>();
	
	        for (int i = 0; i < contacts.size(); i++) {
	            values.clear();
	
	            // When building this, put in all the information for the contact
	            // and their corresponding UIDs for each network type
	            SocialContact contact = contacts.get(i);
	            Set<String> networkTypes = contact.getNetworkTypes();
	            Iterator<String> iter = networkTypes.iterator();
	            while (iter.hasNext()) {
	                String networkType = iter.next();
	                List<Long> networkUids = contact.getNetworkUids(networkType);
	
	                for (int j = 0; j < networkUids.size(); j++) {
	                    // The current user id is looked up once per network and cached. If the
	                    // lookup fails, nothing is cached: it is tried again for the next uid, and
	                    // working_uid is written as null.
	                    if (!currentIds.containsKey(networkType)) {
	                        try {
	                            currentIds.put(networkType, getCurrentUserId(networkType));
	                        } catch (AuthenticationFailure af) {
	                            Log.e(TAG, "AuthenticationFailure", af);
	                        } catch (IOException io) {
	                            Log.e(TAG, "IOException", io);
	                        }
	                    }
	
	                    values.put("working_uid", currentIds.get(networkType));
	                    values.put("uid", networkUids.get(j));
	                    values.put("ntype", networkType);
	
	                    operations.add(ContentProviderOperation.newInsert(favoriteFriendsUri).withValues(values).build());
	                    sourceIDS.add(networkUids.get(j));
	                }
	            }
	        }

	        // This must run before the batch is applied so that it still returns the previous
	        // favorites. After removeAll, only the contacts being dropped remain.
	        ArrayList<Long> oldFavoritecontactIDs = getFavoriteContactsIds(INQFacebookContract.DATA_DB_ONLY, -1);
            oldFavoritecontactIDs.removeAll(contactIds);
	        // Posts and post refresh logs are pruned only when at least one uid was inserted.
	        // removeOperationsForContacts writes immediately, outside the batch, so it takes
	        // effect even if applyBatch then fails.
	        if (!sourceIDS.isEmpty()) {
	            removePostsForUsers(operations, sourceIDS);
	            removeOperationsForContacts(oldFavoritecontactIDs);
	        }
	
	        // A failed batch is only logged. The caller gets no signal.
	        if (!operations.isEmpty()) {
	            try {
	                mContext.getContentResolver().applyBatch("com.tellerix.android.facebook.provider", operations);
	            } catch (RemoteException e) {
	                Log.d(TAG, e.getMessage());
	            } catch (OperationApplicationException e) {
	                Log.d(TAG, e.getMessage());
	            }
	        }
	
        }
        if (contacts != null) {
            contacts.close();
        }
    }

    /**
     * The names match the ones getPosts records, "social.getPosts_" plus the contact id, under FB,
     * TW and FS. Deleting them makes the next getPosts for those contacts fetch again. For contact
     * 7 three names are deleted.
     */
    private void removeOperationsForContacts(List<Long> contactIds) {
        if (!contactIds.isEmpty()) {
            List<String> operationName = new ArrayList<String>(contactIds.size());

            for (Long oldFavoritecontactID : contactIds) {
                String op = "social.getPosts_" + oldFavoritecontactID;
                operationName.add(OperationExecutionTimes.getOperationName("FB", op));
                operationName.add(OperationExecutionTimes.getOperationName("TW", op));
                operationName.add(OperationExecutionTimes.getOperationName("FS", op));
            }

            OperationExecutionTimes.deleteOperationLogs(mContext, operationName);
        }
    }

    /**
     * This adds a delete of every post whose source is not one of the given uids. For uids {1, 2,
     * 3} the selection is "source_id NOT IN (1,2,3)". The caller must pass a non-empty collection.
     */
    private void removePostsForUsers(List<ContentProviderOperation> operations, Collection<Long> uids) {
        Uri postUri = UriUtils
                .build("social/posts/")
                .build();

        String where = "source_id NOT IN (" + TextUtils.join(",", uids) + ")";

        operations.add(ContentProviderOperation.newDelete(postUri).withSelection(where,
                null).build());
    }

    public void removeContactFromFavorites(long contactId) {
        Uri favoriteFriendsUri = UriUtils
                .build("social/friends_contacts_ids/")
                .build();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Calling this off the UI thread is required, because getContact checks it. An unknown
        // contact results in no deletes and no batch.
        SocialContact contact = getContact(INQFacebookContract.DATA_DB_ONLY, contactId);
        if (contact != null) {
            Set<String> networkTypes = contact.getNetworkTypes();
            Iterator<String> iter = networkTypes.iterator();
            while (iter.hasNext()) {
                String networkType = iter.next();
                List<Long> networkUids = contact.getNetworkUids(networkType);

                for (int j = 0; j < networkUids.size(); j++) {
                    // Favorite rows are removed per uid and network, together with that network's
                    // posts sourced by those uids.
                    operations.add(ContentProviderOperation.newDelete(favoriteFriendsUri)
                            .withSelection("uid = " + networkUids.get(j)
                                    + " AND " + "ntype"
                                    + " = '" + networkType + "'", null)
                            .build());
                }

                Uri postUri = UriUtils
                        .build("social/posts/")
                        .build();

                String where = "source_id IN ("
                        + TextUtils.join(",", networkUids) + ") AND "
                        + "ntype"
                        + " = '" + networkType + "'";

                operations.add(ContentProviderOperation.newDelete(postUri).withSelection(where,
                        null).build());
            }

            // The post refresh logs are cleared at once, before the batch is applied, so the next
            // getPosts for this contact fetches again.
            ArrayList<Long> contactList = new ArrayList<Long>();
            contactList.add(contactId);
            removeOperationsForContacts(contactList);
        }

        if (!operations.isEmpty()) {
            try {
                mContext.getContentResolver().applyBatch("com.tellerix.android.facebook.provider", operations);
            } catch (RemoteException e) {
                Log.d(TAG, e.getMessage());
            } catch (OperationApplicationException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Get the UID of the currently logged in user (NOT ALWAYS THE ACCOUNT)
     * 
     * @param networkType - one of "FB", "FS" or "TW"
     * @return user id
     * @throws AuthenticationFailure
     */
    public long getCurrentUserId(String networkType) throws AuthenticationFailure, IOException {
        // Network codes here are "FB", "FS" and "TW". Any other value, null excepted, ends in
        // AuthenticationFailure.
        checkNotUiThread();
        if (networkType.equals("FB")) {
            String facebookAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.facebook",
                    "com.tellerix.android.facebook",
                    "authtoken");
            FacebookWebAPI.setToken(facebookAuthToken);
            return RefreshFacebookData.ensureCurrentIdIsValid(mContext);
        } else if (networkType.equals("FS")) {
            String foursquareToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.foursquare",
                    "com.tellerix.android.foursquare",
                    "authtoken");
            RefreshFourSquareData f4Refresh = new RefreshFourSquareData(mContext, foursquareToken);
            return f4Refresh.ensureCurrentIdIsValid();
        } else if (networkType.equals("TW")) {
            // Twitter needs both the auth token and the secret token, read from the same account
            // type.
            String twitterAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.social.twitter",
                    "com.tellerix.android.social.twitter.auth_token",
                    "authtoken");
            String twitterAuthTokenSecret = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.social.twitter",
                    "com.tellerix.android.social.twitter.secret_token",
                    "authtoken");
            RefreshTwitterData twitterRefresh = new RefreshTwitterData(mContext, twitterAuthToken, twitterAuthTokenSecret);
            return twitterRefresh.getCurrentTwitterUserId();
        } else {
            throw new AuthenticationFailure("Unable to get current user id");
        }
    }

    /**
     * Get the UID and user name of the currently logged in user as stored in
     * the database (NOT ALWAYS THE ACCOUNT)
     * 
     * @param networkType - one of "FB", "FS" or "TW"
     * @return user id and user name
     * @throws AuthenticationFailure
     */
    public Pair<Long, String> getCurrentUserInfoCached(String networkType) throws AuthenticationFailure {
        // This reads the database only and makes no network call. A missing row, or any other
        // error, is reported as AuthenticationFailure.
        Uri currentuserUri = UriUtils
                .build("social/currentuser/")
                .build();
        Cursor c = mContext.getContentResolver().query(currentuserUri, new String [] {
                "ntype",
                "uid",
                "username" }, "ntype = ?", new String[] {
                networkType}, null);

        try {
            if (c != null && c.moveToFirst()) {
                return new Pair<Long, String>(c.getLong(c
                        .getColumnIndex("uid")),
                        c.getString(c.getColumnIndex("username")));
            } else {
                throw new AuthenticationFailure("Unable to find current user id in database");
            }
        } catch (AuthenticationFailure af) {
            // This is rethrown as is, so the generic catch below does not rewrap it with a
            // different message.
            throw af;
        } catch (Exception e) {
            throw new AuthenticationFailure("Unable to get current user id from database");
        } finally {
            // The cursor is closed on every path, including the successful return.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * This returns, for example, "FB_12345", or null if the current id cannot be obtained. It
     * blocks on the network, so it must not run on the UI thread.
     */
    public String getNetworkWithId(String networkType) {
        try {
            long id = getCurrentUserId(networkType);
            return networkType + "_" + id;
        } catch (AuthenticationFailure af) {
            return null;
        } catch (IOException io) {
            return null;
        }

    }

    public List<Long> getTwitterFriendsIds(final short flags) {
        // The refresh time is recorded only after a successful refresh, so a failure is retried on
        // the next call.
        if (shouldRefresh(flags, "TW", "social.getFriendsIds")) {
            try {
                String twitterAuthToken = mSocialAccountsManager.getAuthToken(
                        "com.tellerix.android.social.twitter",
                        "com.tellerix.android.social.twitter.auth_token",
                        "authtoken");
                String twitterAuthTokenSecret = mSocialAccountsManager.getAuthToken(
                        "com.tellerix.android.social.twitter",
                        "com.tellerix.android.social.twitter.secret_token",
                        "authtoken");
                RefreshTwitterData twitterRefresh = new RefreshTwitterData(mContext, twitterAuthToken, twitterAuthTokenSecret);

                twitterRefresh.refreshFriendsIds();
                OperationExecutionTimes.setOperationExecutionTime(mContext,
                        "TW",
                        "social.getFriendsIds");
            } catch (AuthenticationFailure af) {
                Log.d(TAG, af.getMessage());
            } catch (IOException io) {
                Log.d(TAG, io.getMessage());
            }
        }

        // This returns every Twitter uid in the users table, whether or not the refresh ran or
        // succeeded.
        List<Long> ids = new ArrayList<Long>();
        // Now that we have done the refresh, let's grab the ids to put into the
        // method
        Cursor cursor = mContext.getContentResolver().query(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI,
                "social/users/"),
                new String[] {
                    "uid"
                },
                "ntype = 'TW'",
                null,
                null);
        // Add each if there's some
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex("uid")));
            }
            cursor.close();
        }

        return ids;
    }

    /**
     * Method that retrieves all the social friends from the network given
     * network type
     * 
     * @param flags : All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param networkType: Network type, one of "FB", "TW" or "FS"
     * @return SocialUsers, which is an extension of a Cursor and has the social
     *         users for the given network type
     * @throws {@link RuntimeException}
     */
    public SocialUsers getFriends(short flags, String networkType) {
        checkNotUiThread();
        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        // Refresh the friends of the requested network if needed
        List<SocialCallable> tasks = new ArrayList<SocialLib.SocialCallable>();
        // The lock is held across the refresh so that concurrent callers do not download the same
        // friends twice.
        synchronized (sGetFriendsLock) {
            if ("FB".equals(networkType)
                    && shouldRefresh(flags, "FB", "social.getFriends")) {
                tasks.add(new RefreshFacebookFriendsCallable());
            }
            if ("TW".equals(networkType)
                    && shouldRefresh(flags, "TW", "social.getFriends")) {
                tasks.add(new RefreshTwitterFriendsCallable());
            }
            if ("FS".equals(networkType) &&
                    shouldRefresh(flags, "FS", "social.getFriends")) {
                tasks.add(new RefreshFoursquareFriendsCallable());
            }
            if (!tasks.isEmpty()) {
                invokeTasks(tasks);
            }
        }

        // The query runs after the refresh, so it already sees the downloaded rows.
        Cursor cursor = mContext.getContentResolver()
                .query(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/users/"),
                        null,
                        "ntype = ?",
                        new String[] {
                            String.valueOf(networkType)
                        },
                        null);

        return new SocialUsers(cursor);
    }

    /**
     * Method that retrieves all the social friends from the network for every
     * supported network
     * 
     * @param flags : All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @return SocialUsers, which is an extension of a Cursor and has the social
     *         users
     * @throws {@link RuntimeException}
     */
    public SocialUsers getFriends(short flags) {
        return getFriends(flags, null, null, null);
    }

    /**
     * Method that retrieves all the social friends from the database and makes
     * any necessary requests to network (based on flags).
     * 
     * @param flags : All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param projection: The columns to grab from row
     * @param selection: The WHERE clause of the query
     * @param sortOrder: ORDER BY column
     * @return SocialUsers which is basically a Cursor
     * @throws {@link RuntimeException}
     */
    public SocialUsers getFriends(short flags, String[] projection, String selection, String sortOrder) {
        // The cursor is opened before the refresh and requeried afterwards only if some refresh
        // ran.
        checkNotUiThread();
        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        // Grab the cursor from DB, regardless of threading
        Cursor cursor = mContext.getContentResolver()
                .query(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/users/"),
                        projection,
                        selection,
                        null,
                        sortOrder);

        // If refresh is needed, get all user data fresh from the network
        List<SocialCallable> tasks = new ArrayList<SocialLib.SocialCallable>();
        // The lock also covers shouldRefresh, so two callers cannot both see "never ran" and both
        // start a refresh.
        synchronized (sGetFriendsLock) {
            if (shouldRefresh(flags, "FB", "social.getFriends")) {
                tasks.add(new RefreshFacebookFriendsCallable());
            }
            if (shouldRefresh(flags, "TW", "social.getFriends")) {
                tasks.add(new RefreshTwitterFriendsCallable());
            }
            if (shouldRefresh(flags, "FS", "social.getFriends")) {
                tasks.add(new RefreshFoursquareFriendsCallable());
            }
            if (!tasks.isEmpty()) {
                invokeTasks(tasks);
                cursor.requery();
            }
        }

        // Notice users that are returned may not be the users we are looking
        // for.
        return new SocialUsers(cursor);
    }

    /**
     * Method that retrieves all the social friends from the database and makes
     * any necessary requests to network(facebook, twitter, foursquare). This
     * method takes a list of Pair<Long, String> for requesting multiple users
     * at once , OR it can return the users for retrieval from DB
     * 
     * @param flags: All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param users: List of all the network users (UID and their social
     *            network)
     * @return a Cursor wrapped by SocialUsers
     * @throws {@link RuntimeException}
     */
    public SocialUsers getUsers(short flags, List<Pair<Long, String>> users) {
        checkNotUiThread();
        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        // The HashSet removes duplicate (uid, ntype) pairs. A user requested twice is downloaded
        // only once, while the selection below still lists both.
        Set<Pair<Long, String>> usersToDownload = new HashSet<Pair<Long, String>>(users);

        String selectionTemplate = "(uid = ? AND ntype = ?)";
        StringBuilder selection = new StringBuilder();
        // There are two arguments per user, at 2i and 2i+1. For two users the selection is "(uid =
        // ? AND ntype = ?) OR (uid = ? AND ntype = ?)" with args [uid0, ntype0, uid1, ntype1].
        String[] selectionArgs = new String[users.size() * 2];

        boolean first = true;
        for (int i = 0; i < users.size(); i++) {
            Pair<Long, String> user = users.get(i);
            selectionArgs[i * 2] = String.valueOf(user.first);
            selectionArgs[i * 2 + 1] = user.second;

            if (first) {
                first = false;
            } else {
                selection.append(" OR ");
            }

            selection.append(selectionTemplate);
        }

        Cursor cursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/users/"), null,
                selection.toString(), selectionArgs, null);

        // This is an exact comparison, not a bit test. Only a call with no flags at all drops
        // users already stored from the download set. Under FORCE_REFRESH every requested user is
        // downloaded.
        if (flags == INQFacebookContract.DATA_NO_FLAGS) {
            while (cursor.moveToNext()) {
                long userId = cursor.getLong(cursor.getColumnIndex("uid"));
                String networkType = cursor.getString(cursor.getColumnIndex("ntype"));
                usersToDownload.remove(new Pair<Long, String>(userId, networkType));
            }
        }

        // Any other flag combination without FORCE_REFRESH (DATA_DB_ONLY, for example) downloads
        // nothing and only returns what the database holds.
        if (flags == INQFacebookContract.DATA_NO_FLAGS
                || (INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
            // Create a download task for each network we are dealing with.
            // There are 3 because we only handle Facebook, Twitter and
            // Foursquare at this point. This should be updated if we add more.
            List<Long> facebookUids = new ArrayList<Long>();
            List<Long> twitterUids = new ArrayList<Long>();
            List<Long> foursquareUids = new ArrayList<Long>();

            // Fill the previously defined uids lists
            Iterator<Pair<Long, String>> iter = usersToDownload.iterator();
            while (iter.hasNext()) {
                Pair<Long, String> user = iter.next();
                if (user.second.equals("FB")) {
                    facebookUids.add(user.first);
                } else if (user.second.equals("TW")) {
                    twitterUids.add(user.first);
                } else if (user.second.equals("FS")) {
                    foursquareUids.add(user.first);
                }
            }

            List<SocialCallable> tasks = new ArrayList<SocialLib.SocialCallable>();
            if (!facebookUids.isEmpty()) {
                tasks.add(new RefreshFacebookUsersCallable(facebookUids));
            }

            if (!twitterUids.isEmpty()) {
                tasks.add(new RefreshTwitterUsersCallable(twitterUids));
            }

            if (!foursquareUids.isEmpty()) {
                // Any Foursquare uid triggers the full Foursquare friends refresh. The collected
                // foursquareUids are not passed on.
                tasks.add(new RefreshFoursquareFriendsCallable());
            }

            if (!tasks.isEmpty()) {
                invokeTasks(tasks);
                // The cursor was opened before the download, so it is requeried to include the
                // rows just written.
                cursor.requery();
            }
        }

        return new SocialUsers(cursor);
    }

    /**
     * The check groups as FORCE || (neverRan && !DB_ONLY) because && binds tighter than ||.
     * FORCE_REFRESH therefore wins even when DATA_DB_ONLY is also set. A stored execution time of
     * 0 means the operation has never been recorded.
     */
    private boolean shouldRefresh(short flags, String networkType, String opId) {
        // Refresh when forced, or when the operation never ran and we are not
        // restricted to the database.
        return ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0 ||
                OperationExecutionTimes.getOperationExecutionTime(mContext,
                        networkType,
                        opId) == 0 && (INQFacebookContract.DATA_DB_ONLY & flags) == 0);
    }

    public boolean shouldRefreshPosts(short flags, String networkType, String opId, long time) {
        // The stored time is compared with the clock in seconds. For an operation that never ran,
        // the stored value is 0, so the difference is the whole epoch time and is always larger
        // than a window such as 1200 (20 minutes).
        long timeSinceLastExecute = System.currentTimeMillis() / 1000 - OperationExecutionTimes
                .getOperationExecutionTime(mContext, networkType, opId);
        // Refresh when forced, or when the given time (in seconds) has passed
        // since the last run and we are not restricted to the database.
        return ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0 ||
                timeSinceLastExecute > time && (INQFacebookContract.DATA_DB_ONLY &
                flags) == 0);
    }

    /**
     * Method that gets All the social contact's posts. Syncs with network for
     * any and all posts (for all social resources merged in contact if any).
     * Returned posts are all <i>posts</i> that contact (and all social
     * resourced merged in contact) itself made or that were made by another
     * Social Contact to the wall of this contact or any of its social
     * resources.
     * 
     * @param flags: All possible flags according to INQFacebookContract other
     *            than DATA_NO_CACHE are supported
     * @param contact: The contact we wish to get posts from
     * @return Cursor wrapped by SocialPosts
     * @throws {@link RuntimeException}
     */
    public SocialPosts getPosts(short flags, SocialContact contact) {
        checkNotUiThread();
        if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
            throw new IllegalArgumentException("DATA_NO_CACHE not supported");
        }

        List<Long> mergedAllContactsUids = new ArrayList<Long>(5);
        List<Long> facebookUids = contact.getNetworkUids("FB");
        List<Long> foursquareUids = contact.getNetworkUids("FS");
        List<Long> twitterUids = contact.getNetworkUids("TW");

        mergedAllContactsUids.addAll(facebookUids);
        mergedAllContactsUids.addAll(foursquareUids);
        mergedAllContactsUids.addAll(twitterUids);

        List<SocialCallable> tasks = new ArrayList<SocialLib.SocialCallable>();
        // Pass the uids of facebook friends in so that only posts about them
        // get put in the DB
        long contactId = contact.getContactId();
        // The name is per contact, for example "social.getPosts_42" for contact 42, and the same
        // name is recorded under FB, TW or FS. removeOperationsForContacts deletes exactly these
        // names.
        String postsOperationName = "social.getPosts"
                + "_" + contactId;

        if (!facebookUids.isEmpty()
                && shouldRefreshPosts(flags, "FB",
                        postsOperationName, OperationExecutionTimes.POSTS_REFRESH_INTERVAL)) {
            tasks.add(new RefreshFacebookPostsCallable(facebookUids));
        }

        if (!twitterUids.isEmpty()
                && shouldRefreshPosts(flags, "TW",
                        postsOperationName, OperationExecutionTimes.POSTS_REFRESH_INTERVAL)) {
            tasks.add(new RefreshTwitterPostsCallable(twitterUids));
        }

        // The friendship refresh is shared by all contacts, so it has its own operation name and
        // 20-minute window, independent of postsOperationName.
        if (!twitterUids.isEmpty()
                && shouldRefreshPosts(flags, "TW",
                        "social.global.friendship", OperationExecutionTimes.OP_TIME_FRIENDSHIP)) {
            // Newest stored tweet, used as starting point for the refresh
            Cursor lastSeenCursor = mContext.getContentResolver().query(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI,
                    "social/posts/"),
                    new String[] {
                        "post_id"
                    },
                    "ntype = 'TW'", // query where clause
                    null, // selection values (ignore)
                    "created_time" + " " + "DESC"); // order by
            // This stays null when no Twitter post is stored yet. The newest post_id by
            // created_time is the starting point otherwise.
            Long lastSeenTweet = null;
            if (lastSeenCursor != null) {
                if (lastSeenCursor.moveToFirst()) {
                    lastSeenTweet = lastSeenCursor.getLong(lastSeenCursor.getColumnIndexOrThrow("post_id"));
                }
                lastSeenCursor.close();
            }

            tasks.add(new RefreshTwitterFriendshipCallable(lastSeenTweet));
        }

        if (!foursquareUids.isEmpty() &&
                shouldRefreshPosts(flags, "FS",
                        postsOperationName, OperationExecutionTimes.POSTS_REFRESH_INTERVAL)) {
            tasks.add(new RefresFoursquarePostsCallable());
        }

        // Times are recorded here only for tasks that succeeded. The posts callables do not record
        // them themselves, so a failed or timed-out network is retried on the next call.
        if (invokeTasks(tasks)) {
            for (SocialCallable task : tasks) {
                if (task.wasSuccessful()) {
                    if (task instanceof RefreshTwitterFriendshipCallable) {
                        // This isnt per contact, since its an external
                        // operation
                        OperationExecutionTimes.setOperationExecutionTime(mContext,
                                "TW",
                                "social.global.friendship");
                    } else {
                        OperationExecutionTimes.setOperationExecutionTime(mContext,
                                task.getNetworkType(), postsOperationName);
                    }
                }
            }
        }

        // Normal post columns
        List<String> columnList = new ArrayList<String>(INQFacebookContract.Tables
                .getTableColumns(INQFacebookContract.Tables.StreamTable.class));
        // Name of the target the post refers to (if it was posted on the wall
        // of someone)
        columnList.add("(SELECT name FROM user WHERE uid = target_id ) as target_name");
        // Name of who is actually written on the post
        columnList.add("(SELECT name FROM user WHERE uid = actor_id ) as actor_name");
        // Name of the author of the post, either in his or others wall
        columnList.add("(SELECT name FROM user WHERE uid = source_id ) as source_name");

        String[] columns = new String[columnList.size()];
        columnList.toArray(columns);

        // Now is where we bring up only contact's posts as requested by the
        // user, now that we added to the DB all the new ones
        StringBuilder postSelection = new StringBuilder();
        String mergedContactsString = TextUtils.join(",", mergedAllContactsUids);

        // Posts match when the contact's uids from any network appear as source, actor or target.
        postSelection.append("source_id IN ( "
                + mergedContactsString + " ) OR ");
        postSelection.append("actor_id IN ( "
                + mergedContactsString + " ) OR ");
        postSelection.append("target_id IN ( "
                + mergedContactsString + " ) ");

        return new SocialPosts(mContext.getContentResolver().query(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI,
                "social/posts/"),
                columns,
                postSelection.toString(), // query where clause
                null, // selection values (ignore)
                "created_time" + " " + "DESC ")); // order
                                                  // by
    }

    /**
     * Returns the cached comments, likes, tagged ids and bitmap urls of a post
     * 
     * @param postID
     * @return the cached values, or null if the post is not cached
     */
    public String[] getSocialMessagingPostCache(String postID) {
        Uri postsUri = com.tellerix.android.social.utils.UriUtils.buildSocialPostsUri();
        Cursor c = mContext.getContentResolver().query(postsUri,
                new String[] {
                        "comments_list",
                        "likes_ids",
                        "tagged_ids",
                        "bitmap_urls"
                }, "post_id = ?",
                new String[] {
                    postID
                }, null);
        // On a hit, the array is [comments_list, likes_ids, tagged_ids, bitmap_urls] in that
        // order. It is null when the post is not cached.
        String[] returnStrs = null;

        if (c != null && c.moveToFirst()) {
            returnStrs = new String[4];
            returnStrs[0] = c.getString(c.getColumnIndex("comments_list"));
            returnStrs[1] = c.getString(c.getColumnIndex("likes_ids"));
            returnStrs[2] = c.getString(c.getColumnIndex("tagged_ids"));
            returnStrs[3] = c.getString(c.getColumnIndex("bitmap_urls"));
        }

        if (c != null) {
            c.close();
        }

        return returnStrs;
    }

    /**
     * Inserts to cache the cached post information
     * 
     * @param postCache
     */
    public void putSocialMessagingPostCache(ContentValues postCache) {
        Uri postsUri = com.tellerix.android.social.utils.UriUtils.buildSocialPostsUri();

        mContext.getContentResolver().insert(postsUri, postCache);
    }

    /**
     * Likes the social content with the given id on Facebook
     * 
     * @param socialID
     */
    public void likeSocialContent(String socialID) {
        checkNotUiThread();

        // If the content is not stored, this stays 0 with a count of -1. The like is then sent,
        // hasliked is written, and the count is left alone.
        int isLiked = 0;
        int likeCount = -1;

        Uri scUri = com.tellerix.android.social.utils.UriUtils.buildSocialContentsUri();
        Cursor c = mContext.getContentResolver().query(scUri, new String[] {
                "social_id",
                "hasliked",
                "like" }, "social_id = ?", new String[] { socialID }, null);

        if (c != null && c.moveToFirst()) {
            isLiked = c.getInt(c.getColumnIndex("hasliked"));
            likeCount = c.getInt(c.getColumnIndex("like"));
        }

        if (c != null) {
            c.close();
        }

        // Only like if it currently isnt
        if (isLiked == 0) {
            ContentValues likeValues = new ContentValues();
            likeValues.put("social_id", socialID);

            try {
                FacebookLib fbLib = FacebookLib.getAuthenticatedLib(mContext);

                INQFacebookContract.NewsfeedNetworkOperation response = fbLib.likeAnObject(socialID);

                if (INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_SUCCESS == response) {
                    // The count is bumped only when a stored value was read.
                    if (likeCount >= 0) {
                        likeValues.put("like", likeCount + 1);
                    }
                    likeValues.put("hasliked", 1);
                } else {
                    likeValues.put("hasliked", 0);
                }
            } catch (AuthenticationFailure af) {
                likeValues.put("hasliked", 0);
            }

            mContext.getContentResolver().update(scUri, likeValues, null, null);
        }
    }

    /**
     * Unlikes the social content with the given id on Facebook
     * 
     * @param socialID
     */
    public void unlikeSocialContent(String socialID) {
        checkNotUiThread();

        Uri scUri = com.tellerix.android.social.utils.UriUtils.buildSocialContentsUri();
        Cursor c = mContext.getContentResolver().query(scUri, new String[] {
                "social_id",
                "hasliked",
                "like" }, "social_id = ?", new String[] { socialID }, null);

        // If the content is not stored, isLiked stays 0 and nothing is sent.
        int isLiked = 0;
        int likeCount = -1;

        if (c != null && c.moveToFirst()) {
            isLiked = c.getInt(c.getColumnIndex("hasliked"));
            likeCount = c.getInt(c.getColumnIndex("like"));
        }

        if (c != null) {
            c.close();
        }

        // Only unlike if it currently is liked (otherwise doesnt make sense)
        if (isLiked > 0) {

            ContentValues likeValues = new ContentValues();
            likeValues.put("social_id", socialID);

            try {
                FacebookLib fbLib = FacebookLib.getAuthenticatedLib(mContext);

                INQFacebookContract.NewsfeedNetworkOperation response = fbLib.unlikeAnObject(socialID);

                if (INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_SUCCESS == response) {
                    // The decrement is guarded so the stored count never goes below 0.
                    if (likeCount > 0) {
                        likeValues.put("like", likeCount - 1);
                    }
                    likeValues.put("hasliked", 0);
                } else {
                    // A refused or failed unlike keeps the content marked as liked.
                    likeValues.put("hasliked", 1);
                }
            } catch (AuthenticationFailure af) {
                likeValues.put("hasliked", 1);
            }

            mContext.getContentResolver().update(scUri, likeValues, null, null);
        }
    }

    /**
     * This uses the same placeholder scheme as retrieveSocialContactsBasicData. An empty array
     * returns null rather than an empty SocialPlaces.
     */
    public SocialPlaces getSocialPlaces(String[] placeIDs) {
        SocialPlaces places = null;

        Uri venueContentUri = com.tellerix.android.social.utils.UriUtils.buildPlacesUri();
        String selection = "place_id IN (";
        if (placeIDs.length > 0) {
            for (int i = placeIDs.length - 1; i >= 0; i--) {
                selection += "?";
                if (i >= 1) {
                    selection += ",";
                }
            }
            selection += ")";
            Cursor c = mContext.getContentResolver().query(venueContentUri, null, selection, placeIDs, null);
            places = new SocialPlaces(c);

        }

        return places;
    }

    /**
     * Executes all the callables and waits for them to finish until a timeout.
     * 
     * @param tasks
     * @return True if at least one refresh is successful. False otherwise.
     */
    private boolean invokeTasks(List<? extends Callable<Void>> tasks) {
        if (!tasks.isEmpty()) {
            try {
                // invokeAll takes one timeout for the whole batch, not one per task. Tasks still
                // running after REFRESH_TASK_TIMEOUT seconds are cancelled, and their get() throws
                // CancellationException. The futures come back in the same order as the tasks, so
                // futures.get(i) belongs to tasks.get(i).
                List<Future<Void>> futures = mExecutorService.invokeAll(tasks, REFRESH_TASK_TIMEOUT, TimeUnit.SECONDS);
                boolean success = false;
                if (futures != null) {
                    for (int i = 0; i < futures.size(); i++) {
                        try {
                            // get() returns normally only when the task finished without throwing.
                            // This result counts as a success, and its SocialCallable is flagged
                            // so that getPosts can record execution times for this task alone.
                            futures.get(i).get();
                            success = true;

                            if (tasks.get(i) instanceof SocialCallable) {
                                ((SocialCallable) tasks.get(i)).setWasSuccessful(true);
                            }
                        } catch (InterruptedException e) {
                        } catch (ExecutionException e) {
                            Log.d(TAG, "ExecutionException", e);
                        } catch (CancellationException e) {
                        }
                    }
                }
                // This is true when at least one task succeeded, even if the others failed, timed
                // out or were cancelled.
                return success;
            } catch (InterruptedException e) {
            } catch (CancellationException e) {
            }
        }

        return false;
    }

    /**
     * This is the base for all refresh tasks run through invokeTasks. The network type is what
     * getPosts uses to record execution times.
     */
    private abstract class SocialCallable implements Callable<Void> {
        private final String mNetworkType;

        /**
         * This is set by invokeTasks on the calling thread after get() returns. It stays false for
         * tasks that threw, timed out or were cancelled.
         */
        private boolean mWasSuccessful = false;

        public SocialCallable(String networkType) {
            mNetworkType = networkType;
        }

        public boolean wasSuccessful() {
            return mWasSuccessful;
        }

        public void setWasSuccessful(boolean result) {
            mWasSuccessful = result;
        }

        public String getNetworkType() {
            return mNetworkType;
        }
    }

    private final class RefreshFacebookFriendsCallable extends SocialCallable {
        public RefreshFacebookFriendsCallable() {
            super("FB");
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            String facebookAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.facebook",
                    "com.tellerix.android.facebook",
                    "authtoken");
            FacebookWebAPI.setToken(facebookAuthToken);
            RefreshFacebookData.ensureCurrentIdIsValid(mContext);
            RefreshFacebookData.refreshFriendsInterlaced(mContext);
            OperationExecutionTimes.setOperationExecutionTime(mContext,
                    getNetworkType(),
                    "social.getFriends");
            return null;
        }
    }

    private final class RefreshFoursquareFriendsCallable extends SocialCallable {
        public RefreshFoursquareFriendsCallable() {
            super("FS");
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            String foursquareToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.foursquare",
                    "com.tellerix.android.foursquare",
                    "authtoken");
            RefreshFourSquareData f4Refresh = new RefreshFourSquareData(mContext, foursquareToken);

            f4Refresh.refreshFriends();
            OperationExecutionTimes.setOperationExecutionTime(mContext,
                    getNetworkType(),
                    "social.getFriends");
            return null;
        }
    }

    private final class RefreshTwitterFriendsCallable extends SocialCallable {
        public RefreshTwitterFriendsCallable() {
            super("TW");
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            String twitterAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.social.twitter",
                    "com.tellerix.android.social.twitter.auth_token",
                    "authtoken");
            String twitterAuthTokenSecret = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.social.twitter",
                    "com.tellerix.android.social.twitter.secret_token",
                    "authtoken");
            RefreshTwitterData twitterRefresh = new RefreshTwitterData(mContext, twitterAuthToken, twitterAuthTokenSecret);

            twitterRefresh.refreshFriends();
            OperationExecutionTimes.setOperationExecutionTime(mContext,
                    getNetworkType(),
                    "social.getFriends");
            return null;
        }
    }

    private final class RefreshFacebookUsersCallable extends SocialCallable {
        private List<Long> mUids;

        public RefreshFacebookUsersCallable(List<Long> uids) {
            super("FB");
            mUids = uids;
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            String facebookAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.facebook",
                    "com.tellerix.android.facebook",
                    "authtoken");
            FacebookWebAPI.setToken(facebookAuthToken);

            RefreshFacebookData.refreshUsers(mContext, mUids);

            return null;
        }
    }

    private final class RefreshTwitterUsersCallable extends SocialCallable {
        private List<Long> mUids;

        public RefreshTwitterUsersCallable(List<Long> uids) {
            super("FB");

            mUids = uids;
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            String twitterAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.social.twitter",
                    "com.tellerix.android.social.twitter.auth_token",
                    "authtoken");
            String twitterAuthTokenSecret = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.social.twitter",
                    "com.tellerix.android.social.twitter.secret_token",
                    "authtoken");
            RefreshTwitterData twitterRefresh = new RefreshTwitterData(mContext, twitterAuthToken, twitterAuthTokenSecret);

            twitterRefresh.refreshUsers(mUids);
            return null;
        }
    }

    private final class RefreshFacebookPostsCallable extends SocialCallable {
        private final List<Long> mSources;

        public RefreshFacebookPostsCallable(List<Long> sources) {
            super("FB");

            mSources = sources;
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException, JSONException {
            String facebookAuthToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.facebook",
                    "com.tellerix.android.facebook",
                    "authtoken");
            FacebookWebAPI.setToken(facebookAuthToken);
            RefreshFacebookData.ensureCurrentIdIsValid(mContext);

            RefreshFacebookData refresh = new RefreshFacebookData();
            refresh.refreshPosts(mContext, mSources);
            return null;
        }
    }

    private final class RefresFoursquarePostsCallable extends SocialCallable {
        public RefresFoursquarePostsCallable() {
            super("FS");
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            String foursquareToken = mSocialAccountsManager.getAuthToken(
                    "com.tellerix.android.foursquare",
                    "com.tellerix.android.foursquare",
                    "authtoken");

            RefreshFourSquareData f4Refresh = new RefreshFourSquareData(mContext, foursquareToken);
            f4Refresh.refreshCheckins();
            return null;
        }
    }

    /**
     * Abstract class for getting a Refresh Instance, if one is available.
     */
    private abstract class RefreshTwitterCallable extends SocialCallable {
        protected RefreshTwitterData mTwitterRefresh;

        /**
         * The tokens are read in the constructor, on the calling thread. An AuthenticationFailure
         * leaves mTwitterRefresh null, and call() then throws so the task counts as failed.
         */
        public RefreshTwitterCallable() {
            super("TW");

            String twitterAuthToken;
            String twitterAuthTokenSecret;
            // Issues with getting the tokens, means theres no account
            try {
                twitterAuthToken = mSocialAccountsManager.getAuthToken(
                        "com.tellerix.android.social.twitter",
                        "com.tellerix.android.social.twitter.auth_token",
                        "authtoken");
                twitterAuthTokenSecret = mSocialAccountsManager.getAuthToken(
                        "com.tellerix.android.social.twitter",
                        "com.tellerix.android.social.twitter.secret_token",
                        "authtoken");
            } catch (AuthenticationFailure af) {
                mTwitterRefresh = null;
                return;
            }

            // If we havent had an error by now, there we go
            mTwitterRefresh = new RefreshTwitterData(mContext, twitterAuthToken, twitterAuthTokenSecret);
        }
    }

    private final class RefreshTwitterPostsCallable extends RefreshTwitterCallable {
        private List<Long> mUids;

        public RefreshTwitterPostsCallable(List<Long> uids) {
            super();

            mUids = uids;
        }

        @Override
        public Void call() throws Exception {
            if (mTwitterRefresh == null) {
                throw new AuthenticationFailure();
            }

            mTwitterRefresh.refreshUsersTimeline(mUids, 20);
            return null;
        }
    }

    private final class RefreshTwitterFriendshipCallable extends RefreshTwitterCallable {
        /**
         * This is null when no Twitter post is stored yet.
         */
        private Long mSince;

        public RefreshTwitterFriendshipCallable(Long since) {
            super();

            mSince = since;
        }

        @Override
        public Void call() throws AuthenticationFailure, IOException {
            if (mTwitterRefresh == null) {
                throw new AuthenticationFailure();
            }
            // This calls the outer SocialLib method, which fetches tokens again and passes the
            // UI-thread check, since it runs on a pool thread.
            mTwitterRefresh.refreshCurrentUserTimeline(getCurrentUserId("TW"),
                    20);
            mTwitterRefresh.refreshMentionsAndReplies(mSince, 20);
            mTwitterRefresh.refreshDirectMessages(mSince, 20);

            mTwitterRefresh.deleteUnusedData();
            return null;
        }
    }

}
