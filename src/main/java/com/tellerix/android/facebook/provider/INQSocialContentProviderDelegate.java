/*
 * Acts as a content provider over a database passed in at construction, handing each request to an
 * INQSocialDB wrapper chosen by matching the URI against fixed paths under one authority. The
 * insert, delete and query methods each switch on the match code and call one wrapper method per
 * path. The update method handles only the contacts path and reads its operation and arguments
 * from query parameters. The constructor has to set the database before attachInfo runs onCreate,
 * because onCreate builds the wrapper that every other method uses.
 */
package com.tellerix.android.facebook.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.tellerix.android.facebook.data.INQSocialDB;
import com.tellerix.android.facebook.util.UriUtils;

public class INQSocialContentProviderDelegate extends ContentProvider {

    private static final String TAG = INQSocialContentProviderDelegate.class.getSimpleName();
    /**
     * Use the provided database to proxy content requests.
     */
    private final SQLiteDatabase mDb;

    public INQSocialContentProviderDelegate(Context callerContext,
            SQLiteDatabase database) {
        // Assign before attachInfo: attachInfo calls onCreate, which hands mDb to the new
        // INQSocialDB, so a later assignment would give the wrapper null.
        mDb = database;
        // With a null ProviderInfo no authority or permissions are attached. The call stores the
        // caller's context for getContext() and triggers onCreate.
        attachInfo(callerContext, null);
    }

    /**
     * Match codes start at 1000 and rise by one. Each code must be unique because the code alone
     * selects the switch case in every request method, and none can equal NO_MATCH (-1).
     */
    private static final int SOCIAL_BASE_ID = 1000;
    private static final int SOCIAL_CURRENTUSER = SOCIAL_BASE_ID;
    private static final int SOCIAL_USERS = SOCIAL_BASE_ID + 1;
    private static final int SOCIAL_FRIENDS = SOCIAL_BASE_ID + 2;
    private static final int SOCIAL_POSTS = SOCIAL_BASE_ID + 3;
    private static final int SOCIAL_CONTACTS = SOCIAL_BASE_ID + 4;
    private static final int SOCIAL_POST_MEDIA = SOCIAL_BASE_ID + 5;
    private static final int SOCIAL_FAVORITE_CONTACTS_IDS = SOCIAL_BASE_ID + 6;
    private static final int SOCIAL_FRIENDS_FROM_USERS = SOCIAL_BASE_ID + 7;
    private static final int SOCIAL_FAVORITE_USERS_IDS = SOCIAL_BASE_ID + 8;
    
    
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH) {
        {
            addURI("com.tellerix.android.facebook.provider", "social/currentuser/",
                    SOCIAL_CURRENTUSER);
            addURI("com.tellerix.android.facebook.provider", "social/users/",
                    SOCIAL_USERS);
            // Only query has a case for this code, so insert and delete leave their defaults and
            // update returns 0.
            addURI("com.tellerix.android.facebook.provider", "social/users/friends/",
            		SOCIAL_FRIENDS_FROM_USERS);
            addURI("com.tellerix.android.facebook.provider", "social/friends/",
                    SOCIAL_FRIENDS);
            addURI("com.tellerix.android.facebook.provider", "social/posts/",
                    SOCIAL_POSTS);            
            // Contacts are read through query and changed through update only. Insert returns null
            // and delete returns -1 for this path.
            addURI("com.tellerix.android.facebook.provider", "social/contacts/",
                    SOCIAL_CONTACTS);            
            addURI("com.tellerix.android.facebook.provider", "social/media/",
            		SOCIAL_POST_MEDIA);
            // Both favourites paths share insertFavoriteUser and deleteFavoriteUser and differ
            // only in the result URI and in which query method runs.
            addURI("com.tellerix.android.facebook.provider", "social/friends_contacts_ids/",
            		SOCIAL_FAVORITE_CONTACTS_IDS);
            addURI("com.tellerix.android.facebook.provider", "social/friends_users_ids/",
            		SOCIAL_FAVORITE_USERS_IDS);
            
        }
    };

    /**
     * Set by onCreate, which runs from the constructor through attachInfo, so it is non-null once
     * construction returns.
     */
    private INQSocialDB mINQSocialDB;

    /*
     * Always return true, indicating that the
     * database is initiated/upgradeable
     * 
     */
    @Override
    public boolean onCreate() {
        Log.i(TAG, "onCreate() ");
        // The wrapper receives the provider's context and the caller-supplied database; no
        // database is opened here.
        mINQSocialDB = new INQSocialDB(getContext(), mDb);
        return true;
    }
    
    /**
     * Not part of the ContentProvider interface, so callers need a direct reference to this
     * object. It returns 1 whatever cleanDatabase does with the given ntype.
     */
    public int performLogoutAndCleanup(String ntype){
        Log.d(TAG, "Logout and cleanup");
        mINQSocialDB.cleanDatabase(ntype);  
        return 1;
    }
    /**
     * 
     * 
     * @{inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI.
        return CONTENT_TYPE;
    }

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";

    /**
     * Insert Uri and ContentValues into the proper database
     * 
     * @{inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert " + uri);
        // -1 doubles as the "nothing inserted" marker: it stays -1 when no case matches, for
        // example for social/contacts/.
        long id = -1;
        Uri result = null;
        switch (sURIMatcher.match(uri)) {
            case SOCIAL_CURRENTUSER:
                id = mINQSocialDB.insertSocialCurrentId(values);
                result = UriUtils.buildResultUri("social/currentuser/", id);
                break;
            case SOCIAL_USERS:
                id = mINQSocialDB.insertSocialUser(values);
                result = UriUtils.buildResultUri("social/users/", id);
                break;
            case SOCIAL_FRIENDS:
                id = mINQSocialDB.insertSocialFriend(values);
                result = UriUtils.buildResultUri("social/friends/", id);
                break;
            case SOCIAL_POSTS:
                id = mINQSocialDB.insertSocialPost(values);
                result = UriUtils.buildResultUri("social/posts/", id);
                break;
            case SOCIAL_POST_MEDIA:
                id = mINQSocialDB.insertSocialPostMedia(values);
                result = UriUtils.buildResultUri("social/media/", id);
                break;
            case SOCIAL_FAVORITE_CONTACTS_IDS:
                id = mINQSocialDB.insertFavoriteUser(values);
                result = UriUtils.buildResultUri("social/friends_contacts_ids/", id);
                break;
            case SOCIAL_FAVORITE_USERS_IDS:
            	id = mINQSocialDB.insertFavoriteUser(values);
                result = UriUtils.buildResultUri("social/friends_users_ids/", id);
                break;
        }

        // Any id of -1 discards the URI, so callers get null both for an unmatched path and for a
        // wrapper that returns -1. An id of 42 on social/posts/ instead returns
        // buildResultUri("social/posts/", 42).
        if (id == -1) {
            result = null;  // error - return null
        }
        return result;
    }

    /**
     * Delete Uri from the proper database
     * 
     * @{inheritDoc}
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete " + uri);
        // Unmatched paths (contacts, users/friends) return -1; matched paths return whatever the
        // wrapper returns.
        int result = -1;
        switch (sURIMatcher.match(uri)) {
            case SOCIAL_CURRENTUSER:
                result = mINQSocialDB.deleteSocialCurrentIds(selection, selectionArgs);
                break;            
            case SOCIAL_USERS:
                result = mINQSocialDB.deleteSocialUsers(selection, selectionArgs);
                break;
            case SOCIAL_FRIENDS:
                result = mINQSocialDB.deleteSocialFriends(selection, selectionArgs);
                break;
            case SOCIAL_POSTS:
                result = mINQSocialDB.deleteSocialPosts(selection, selectionArgs);
                break;        
            case SOCIAL_POST_MEDIA:
                result = mINQSocialDB.deleteSocialPostMedia(selection, selectionArgs);
                break;      
            case SOCIAL_FAVORITE_CONTACTS_IDS:
                result = mINQSocialDB.deleteFavoriteUser(selection, selectionArgs);
                break;
            case SOCIAL_FAVORITE_USERS_IDS:
            	result = mINQSocialDB.deleteFavoriteUser(selection, selectionArgs);
                break;
        }
        return result;
    }

    /**
     * Query from the proper database
     * 
     * @{inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.d(TAG, "query " + uri);
        // An unmatched URI yields null rather than an empty cursor.
        Cursor result = null;
        switch (sURIMatcher.match(uri)) {
        	case SOCIAL_CURRENTUSER:
                result = mINQSocialDB.getSocialCurrentIds(projection, selection, selectionArgs, sortOrder);
                break;
        	case SOCIAL_USERS:
        	    result = mINQSocialDB.getSocialUsers(projection, selection, selectionArgs, sortOrder);
        	    break;
        	case SOCIAL_FRIENDS:
        	    result = mINQSocialDB.getSocialFriends(projection, selection, selectionArgs, sortOrder);
        	    break;
        	case SOCIAL_POSTS:
        	    result = mINQSocialDB.getSocialPosts(projection, selection, selectionArgs, sortOrder);
        	    break;
        	case SOCIAL_CONTACTS:
        		// The projection is not passed on for contacts, so callers get the column set the
        		// wrapper chooses.
        		result = mINQSocialDB.getSocialContacts(selection, selectionArgs, sortOrder);
                break;
        	case SOCIAL_POST_MEDIA:
        	    result = mINQSocialDB.getSocialPostMedia(projection, selection, selectionArgs, sortOrder);
                break;
            case SOCIAL_FRIENDS_FROM_USERS:
            	result = mINQSocialDB.getSocialFriendsFromUsers(projection, selection, selectionArgs, sortOrder);
            	break;
            case SOCIAL_FAVORITE_CONTACTS_IDS:
            	// All query arguments are ignored on this path.
            	result = mINQSocialDB.getFavoriteContactsIds();
                break;
            case SOCIAL_FAVORITE_USERS_IDS:
            	// Only the selection string is passed on; selection arguments and sort order are
            	// dropped.
            	result = mINQSocialDB.getFavoriteUsersIds(selection);
                break;
        }

        return result;
    }

    /**
     * Update the proper database
     * 
     * @{inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Log.d(TAG, "update " + uri);
        // Stays 0 for every path except contacts.
        int result = 0;

        switch (sURIMatcher.match(uri)) {
            case SOCIAL_CONTACTS: {
                // The operation comes from the "op" query parameter. Anything other than the
                // update operation goes to the else branch, which checks its three parameters
                // before checking op. So an unknown op with a missing parameter fails with the
                // missing-parameter message, not "invalid op".
                INQFacebookContract.SocialContactOperation op = INQFacebookContract.SocialContactOperation.fromString(uri.getQueryParameter("op"));
                if(op == INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_UPDATE){
                    // For example, contactID=12 and updateFlag=1 lead to
                    // setSocialContactUpdateFlag(12, 1).
                    String contactIDStr = uri.getQueryParameter("contactID");
                    String updateFlagStr = uri.getQueryParameter("updateFlag");
                    if(contactIDStr == null || updateFlagStr == null){
                        throw new IllegalArgumentException("not all neccessary parameters ware provided");
                    }
                    long contactID = 0;
                    int updateFlag = 0;
                    // Both values are parsed in one try, so either failing gives the same
                    // exception and the flag is never set.
                    try{
                        contactID = Long.parseLong(contactIDStr);
                        updateFlag = Integer.parseInt(updateFlagStr);
                    } catch (NumberFormatException e){
                        throw new IllegalArgumentException("The contactID paramter must be of type long and updateFlag paramter must be of type integer");
                    }
                    mINQSocialDB.setSocialContactUpdateFlag(contactID, updateFlag);
                }
                else {
                    String masterContactStr = uri.getQueryParameter("masterContact");
                    String uidStr = uri.getQueryParameter("uid");
                    String ntype = uri.getQueryParameter("ntype");
                    if(masterContactStr == null || uidStr == null || ntype == null){
                        throw new IllegalArgumentException("not all neccessary parameters ware provided");
                    }
    
                    // Parsing happens before any database call, so a non-numeric uid such as "abc"
                    // throws without touching data.
                    long masterContact = 0;
                    long uid = 0;
                    try{
                        masterContact = Long.parseLong(masterContactStr);
                        uid = Long.parseLong(uidStr);
                    } catch (NumberFormatException e){
                        throw new IllegalArgumentException("the masterContact and uid paramter must be of type long");
                    }

                    // Merge, split and set-main take the same three arguments and differ only in
                    // the wrapper method called.
                    if(op == INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_MERGE){
                        mINQSocialDB.socialContactsMerge(masterContact, uid, ntype);
                    }
                    else if(op == INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_SPLIT){
                        mINQSocialDB.socialContactsSplit(masterContact, uid, ntype);
                    }
                    else if(op == INQFacebookContract.SocialContactOperation.SOCIAL_CONTACT_OP_SET_MAIN){
                        mINQSocialDB.socialContactsSetMainUser(masterContact, uid, ntype);
                    }
                    else {
                        throw new IllegalArgumentException("invalid op for contacts");
                    }
                }
                // Reports that the operation ran, not a row count: return values from the wrapper
                // calls are ignored.
                result = 1;
                break;
            }
        }

        return result;
    }

}
