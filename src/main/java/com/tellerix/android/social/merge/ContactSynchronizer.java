/*
 * Mirrors the social friends stored in a local SQLite database into the Android contacts provider
 * as raw contacts, with one account type per network code (FB, TW, FS). It also copies the
 * provider's merges of those contacts back into the social database. synchronizeContacts drives a
 * full run in four steps. First it loads the favorite group ids and the favorite friends into
 * instance fields. Then uploadUsers compares friends against existing raw contacts using a hash
 * kept in SYNC1, and applies inserts, updates and deletes in batches. Next syncMerges reads how
 * the provider grouped the raw contacts and splits or merges social users to match, and finally a
 * contacts sync is requested. Static helpers remove all data of one account and set aggregation
 * exceptions between two users' raw contacts.
 */
package com.tellerix.android.social.merge;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.R;
import com.tellerix.android.facebook.data.INQSocialDB;
import com.tellerix.android.social.utils.MergeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSynchronizer {

	private Context mContext;
	private SQLiteDatabase mDb;
	
	private static final String TAG = ContactSynchronizer.class.getSimpleName();
	
	private static final String GROUP_FAVORITE_FRIENDS = "favorite";
	 
	// set of pairs (user id, network type) of favorite friends
	private Set<Pair<Long, String>> mFavoriteFriends = Collections.emptySet();
	
	// map of pairs (account type, group type) to group ids
	private Map<Pair<String, String>, Long> mGroups = Collections.emptyMap();
	
	/**
	 * The database must hold the user, friend and favoritefriends tables that the queries below
	 * read; it is also wrapped in an INQSocialDB during merge sync.
	 */
	public ContactSynchronizer(Context context, SQLiteDatabase db) {
		mContext = context;
		mDb = db;
	}
	

    /**
     * Maps a network code to a pair of (account type, account name). The name comes from string
     * resources for FB and TW and is a fixed literal for FS. Any other code, including a
     * lower-case one, throws IllegalArgumentException.
     */
    private static Pair<String, String> getAccountType(Context context, String networkType) {
    	
    	Pair<String, String> accountType;
		if (networkType.equals("FB")) {
			accountType = new Pair<String, String>("com.tellerix.android.facebook", context.getString(R.string.account_name_for_facebook));
		} else if (networkType.equals("TW")) {
			accountType = new Pair<String, String>("com.tellerix.android.social.twitter", context.getString(R.string.account_name_for_twitter));
		} else if (networkType.equals("FS")) {
			accountType = new Pair<String, String>("com.tellerix.android.foursquare", "Foursquare for INQ Mobile");
		}  else {
			throw new IllegalArgumentException("We do not support network: " + networkType);
		}
		return accountType;
    }
    
    /**
     * Inverse of the account type half of getAccountType. It runs on raw contact rows selected by
     * SyncHashQuery, whose three placeholders are always bound to exactly these three account
     * types, so the throw is not reached from there.
     */
    public static String getNetworkType(String accountType) {
    	String ntype =  null;
    	if (accountType.equals("com.tellerix.android.facebook")) {
    		ntype = "FB";
		} else if(accountType.equals("com.tellerix.android.social.twitter")) {
    		ntype = "TW";
		} else if(accountType.equals("com.tellerix.android.foursquare")) {
			ntype = "FS";
		} else {
			throw new IllegalArgumentException("We do not support account: " + accountType);
		}
    	return ntype;
    }
	
    protected Context getContext() {
        return mContext;
    }

	/**
	 * Deletes every raw contact and every group of the network's account. It then resets to
	 * automatic each aggregation exception that involved one of the deleted raw contacts.
	 */
	public static void clearContactsDB(Context context, String network) {
		Pair<String, String> accountInfo = getAccountType(context, network);
		if (accountInfo != null) {
        	ContentResolver resolver = context.getContentResolver();
            // The same single-argument array serves the raw contact id query and both deletes;
            // each of those selections has exactly one placeholder, for the account type.
            final String[] selectionArgs = { accountInfo.first };

        	//get ids of raw contacts for account
        	Set<Long> users = getUsers(context, selectionArgs);

        	//delete raw contacts of account type
            resolver.delete(RawContacts.CONTENT_URI, DeleteContactsQuery.SELECTION, selectionArgs);
            
            //delete groups of account type
            resolver.delete(Groups.CONTENT_URI, DeleteGroupsQuery.SELECTION, selectionArgs);
            
            //remove exception from aggregations that were made for just deleted raw contacts
            Cursor aggregationException = resolver.query(
                    AggregationExceptions.CONTENT_URI, ResetAggregationExceptionQuery.PROJECTION,
                    null, null, null);
            // The exception query has no selection, so every exception is read and filtered here
            // against the ids gathered before the delete. The ids have to be collected first,
            // because the raw contacts can no longer be found once they are deleted.
            try {
            while (aggregationException.moveToNext()) {
            	long aggregationExceptionId1 = aggregationException.getLong(aggregationException.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID1));
            	long aggregationExceptionId2 = aggregationException.getLong(aggregationException.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID2));
            	if (users.contains(aggregationExceptionId1) || users.contains(aggregationExceptionId2)) {
            		// TYPE_AUTOMATIC hands the pair back to the provider's own aggregation rules,
            		// undoing any forced keep-together or keep-apart.
            		updateAggregationException(resolver, AggregationExceptions.TYPE_AUTOMATIC, aggregationExceptionId1, aggregationExceptionId2);
            	}
            }
            } finally {
            	aggregationException.close();
            }
        }
    }

	/**
	 * Returns the _ID of every raw contact of the account type as a set, so the exception scan can
	 * check membership cheaply; the set is empty when the account has none.
	 */
	private static Set<Long> getUsers(Context context, final String[] selectionArgs) {
		Set<Long> contactsSetIds = new HashSet<Long>();
    	Cursor contactsSet = context.getContentResolver().query(RawContacts.CONTENT_URI, RawContactsSetQuery.PROJECTION, RawContactsSetQuery.SELECTION, selectionArgs, null);
    	try {
    	while( contactsSet.moveToNext()) {
    		long rawContactId = contactsSet.getLong(RawContactsSetQuery.COLUMN_ID);
    		contactsSetIds.add(rawContactId);
    	}
    	} finally {
    		contactsSet.close();
    	}
		return contactsSetIds;
	}


	/**
	 * Resolves both users to raw contact ids. lookupRawContact yields 0 when nothing matches, so
	 * nothing is written unless both raw contacts exist. The type is passed through unchanged to
	 * the AggregationExceptions row.
	 */
	public static void setAggregationException(Context context, long existingSourceId,
            String existingNetworkType, long newSourceId, String newNetworkType, int aggregationExceptionType) {
        long existingId = lookupRawContact(context, existingSourceId, existingNetworkType);
        long newId = lookupRawContact(context, newSourceId, newNetworkType);

        if (existingId > 0 && newId > 0) {
            ContentResolver resolver = context.getContentResolver();
            updateAggregationException(resolver, aggregationExceptionType, existingId, newId);
        }
    }

	/**
	 * The update has no selection: the contacts provider finds the exception row from the two raw
	 * contact ids in the values and sets its TYPE.
	 */
	private static void updateAggregationException(ContentResolver resolver,
			int type, long aggregationExceptionId1, long aggregationExceptionId2) {
		ContentValues aggregationExceptionValues = new ContentValues();
        aggregationExceptionValues.put(AggregationExceptions.RAW_CONTACT_ID1, aggregationExceptionId1);
        aggregationExceptionValues.put(AggregationExceptions.RAW_CONTACT_ID2, aggregationExceptionId2);
        aggregationExceptionValues.put(AggregationExceptions.TYPE, type);
        
        resolver.update(AggregationExceptions.CONTENT_URI, aggregationExceptionValues, null, null);
	}

    /**
     * Matches on account type plus SOURCE_ID, which holds the network user id as written by
     * addInsertContactOperations. The first matching row wins, and 0 is returned when none
     * matches. An unsupported network code throws through getAccountType before the query runs.
     */
    private static long lookupRawContact(Context context, long sourceId, String networkType) {
        long authorId = 0;
        Cursor existingUser = context.getContentResolver().query(RawContacts.CONTENT_URI,
        		UserIdQuery.PROJECTION, UserIdQuery.SELECTION,
                new String[] {
                        getAccountType(context, networkType).first, String.valueOf(sourceId)
                }, null);
        try {
            if (existingUser.moveToFirst()) {
                authorId = existingUser.getLong(UserIdQuery.COLUMN_ID);
            }
        } finally {
            if (existingUser != null) {
                existingUser.close();
            }
        }
        return authorId;
    }

    /**
     * Synchronized so that two runs on one instance cannot interleave their use of mGroups and
     * mFavoriteFriends. Per the log messages, 0 means no sync, 1 means existing contacts only
     * (only logged) and 2 means all friends.
     */
    public synchronized void synchronizeContacts() {
    	int sync = ContactSynchronizerOptions.getPreferredSyncMethod(getContext());
    	
    	switch(sync) {
    	case 0:
    		Log.d(TAG, "synchronizeContacts(SYNC_TYPE_NONE): skipping contacts sync");
    		break;
    	case 1:
    		// TODO not yet implemented
    		Log.e(TAG, "synchronizeContacts(SYNC_TYPE_EXISTING): not yet implemented!");
    		break;
    	case 2:
    		Log.d(TAG, "synchronizeContacts(SYNC_TYPE_ALL)");
    		long startTime = System.currentTimeMillis();
    		mGroups.clear();
    		mFavoriteFriends.clear();
    		// Both fields must be filled before uploadFriends, because computeHash,
    		// addInsertContactOperations and addUpdateContactOperations read them. A favorite
    		// whose group id is missing from mGroups gets no membership row.
    		mGroups = createGroups();
    	    mFavoriteFriends = getFavoriteFriends();
    	
    	    uploadFriends();
    	    
    		// Runs after the upload so that its raw contact query sees the rows just inserted and
    		// no longer sees those just deleted.
    		syncMerges(new INQSocialDB(mContext, mDb));		
    		
    		requestPictureSync();
    	    
    	    Log.d(TAG, "synchronizeContacts time: " + (System.currentTimeMillis() - startTime));      
    		break;
    	default:
    		Log.e(TAG, "synchronizeContacts("+ sync +"): not supported");
    		break;
    	}
    }

	/**
	 * Asks for a manual sync of the contacts authority once contact data has been written.
	 */
	private void requestPictureSync() {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);//perform immediate sync
		mContext.getContentResolver().startSync(Uri.parse(ContactsContract.AUTHORITY), extras);
	}

    // create favorite groups if they do not exist
	private Map<Pair<String, String>, Long> createGroups() {

		// Existing groups of the three account types are keyed by (account type, SOURCE_ID), with
		// SOURCE_ID serving as the group type. Groups with an empty SOURCE_ID are skipped, so only
		// groups carrying a type can be reused.
		final ContentResolver resolver = mContext.getContentResolver();
	    //collect existing groups
	    Cursor cursor = resolver.query(Groups.CONTENT_URI, GroupQuery.PROJECTION, GroupQuery.SELECTION, new String [] {"com.tellerix.android.facebook", "com.tellerix.android.social.twitter", "com.tellerix.android.foursquare"}, null);
	    
	    Map<Pair<String, String>, Long> groups = new HashMap<Pair<String, String>, Long>();
		if (cursor != null) {
	        try {
	            while (cursor.moveToNext()) {
	            	final String ACCOUNT_TYPE = cursor.getString(GroupQuery.COLUMN_ACCOUNT_TYPE);
	            	final String gr = cursor.getString(GroupQuery.COLUMN_GROUP_TYPE);
	            	
		    		if (TextUtils.isEmpty(gr)) {
		    			continue;
		    		}
		    		Long id = cursor.getLong(GroupQuery.COLUMN_ID);
		    		groups.put(new Pair<String, String>(ACCOUNT_TYPE, gr), id);
	            }
	        } finally {
	            cursor.close();
	        }
	    }
		
		// Each call inserts a group only when its key is still absent, so repeated runs keep
		// reusing the same three favorite groups.
		createGroup(groups, "FB", GROUP_FAVORITE_FRIENDS, mContext.getString(R.string.group_favorite_friends));
		createGroup(groups, "TW", GROUP_FAVORITE_FRIENDS, mContext.getString(R.string.group_favorite_friends));
		createGroup(groups, "FS", GROUP_FAVORITE_FRIENDS, mContext.getString(R.string.group_favorite_friends));
		
		return groups;
	}

	/**
	 * Inserts the group with formName as SOURCE_ID and the given title. The new row id, parsed
	 * from the returned URI, is added to the caller's map so that later lookups in the same run
	 * find it.
	 */
	private void createGroup(Map<Pair<String, String>, Long> groups, String networkType, String formName, String groupName) {
		
		final ContentResolver resolver = mContext.getContentResolver();
		ContentValues groupOp = new ContentValues();
		
	    Pair<String, String> account = getAccountType(mContext, networkType);
	    if (account != null && ( !groups.containsKey(new Pair<String, String>(account.first, formName)))) {
	    	groupOp.put(Groups.ACCOUNT_TYPE, account.first);
	    	groupOp.put(Groups.ACCOUNT_NAME, account.second);
	    	groupOp.put(Groups.TITLE, groupName);
	    	groupOp.put(Groups.SOURCE_ID, formName);
	    	Uri grpUri = resolver.insert(Groups.CONTENT_URI, groupOp);
			long id = ContentUris.parseId(grpUri);
			groups.put(new Pair<String, String>(account.first, formName), id);
	    }
		
	}

	/**
	 * Reads every favoritefriends row into (uid, network) pairs; a row with an empty network type
	 * counts as FB. For example, the row (42, null) becomes (42, "FB"), which matches friend rows
	 * of network FB.
	 */
	private Set<Pair<Long, String>> getFavoriteFriends() {
		Set<Pair<Long, String>> favoriteFriends = new HashSet<Pair<Long, String>>();
		Cursor cursor = mDb.query(FavoriteFriendsQuery.TABLE, FavoriteFriendsQuery.PROJECTION, null, null, null, null, null);
	    if (cursor != null) {
	        try {
	            while (cursor.moveToNext()) {
	            	final Long uid = cursor.getLong(FavoriteFriendsQuery.COLUMN_UID);
	            	String networkType = cursor.getString(FavoriteFriendsQuery.COLUMN_NETWORK_TYPE);
	            	if (TextUtils.isEmpty(networkType)) {
	            		networkType = "FB";
	            	}
	            	favoriteFriends.add(new Pair<Long, String>(uid, networkType));
	            }
	        } finally {
	            cursor.close();
	        }
	    }
	    return favoriteFriends;
	}
	
	/**
	 * Groups the users the provider has aggregated together: each contact id maps to the (uid,
	 * network) pairs of its raw contacts. For example, raw contacts FB 42 and TW 7 under contact
	 * 900 give 900 -> [(42, FB), (7, TW)]. Splits run before merges, so pairs no longer aggregated
	 * are separated before the current groups are merged.
	 */
	private void syncMerges(INQSocialDB socialDb) {

		final ContentResolver resolver = mContext.getContentResolver();
		
		//map contact ids to the users merged into them
		Cursor rawContacts = resolver.query(RawContacts.CONTENT_URI, SyncHashQuery.PROJECTION, 
				SyncHashQuery.SELECTION,
				new String[] {"com.tellerix.android.facebook", "com.tellerix.android.social.twitter", "com.tellerix.android.foursquare"},
				null);
		HashMap<Long, List<Pair<Long, String>>> mergeInfo = new HashMap<Long, List<Pair<Long, String>>>();
		if (rawContacts != null) {
			try {
				while(rawContacts.moveToNext()) {
					Long contactId = rawContacts.getLong(SyncHashQuery.COLUMN_CONTACT_ID);
					// SOURCE_ID holds the numeric user id written on insert. A row whose source id
					// is not numeric would throw NumberFormatException here.
					Long userId = Long.parseLong(rawContacts.getString(SyncHashQuery.COLUMN_SOURCE_ID));
					String accountType = rawContacts.getString(SyncHashQuery.COLUMN_ACCOUNT_TYPE);
					String networkType = getNetworkType(accountType);
					if (mergeInfo.containsKey(contactId)) {
						List<Pair<Long, String>> uids= mergeInfo.get(contactId);
						if(uids != null) {
							uids.add(new Pair<Long, String>(userId, networkType));
						}
					} else {
						List<Pair<Long, String>> uids= new ArrayList<Pair<Long, String>>();
						mergeInfo.put(rawContacts.getLong(SyncHashQuery.COLUMN_CONTACT_ID), uids);
						uids.add(new Pair<Long, String>(userId, networkType));
					}
				}
			} finally {
				rawContacts.close();
			}
			
			splitUsers (socialDb, mergeInfo);
			
			mergeUsers(socialDb, mergeInfo);
			
		}
	}

	/**
	 * For each provider contact with two or more users, the target is the social contact id of the
	 * first user in list order that already has a cid. That user and every later one are merged
	 * into it, and earlier users without a cid are passed over. A preferred main user is then set,
	 * and each failure is logged without stopping the loop.
	 */
	private void mergeUsers(INQSocialDB socialDb,
			HashMap<Long, List<Pair<Long, String>>> mergeInfo) {
		
		long currentContactId = -1;
		for(List<Pair<Long, String>> users: mergeInfo.values()) {
			if (users.size() > 1) {
				for(int i = 0 ; i < users.size() ;i++) {
					long uid1 = users.get(i).first;
					String networkType1 = users.get(i).second;
					// The assignment inside the condition runs getContactId only until a cid is
					// found. For example, with [(42, FB) having no cid, (7, TW) with cid 15], i=0
					// is skipped and i=1 merges 7 into 15.
					if (currentContactId >= 0 || (currentContactId = getContactId(socialDb, uid1, networkType1)) >= 0) {
						Pair<Long, String> userInfo = users.get(i);
						try {
							socialDb.socialContactsMerge(currentContactId, userInfo.first, userInfo.second, false);
						} catch (RuntimeException e) {
							Log.d(TAG, "mergeUsers failed for user: " + userInfo.first + " network: " + userInfo.second + " error: " + e.getMessage());
						}
					}
				}
			}
			// Lists with a single user, or with no user having a cid, leave the id at -1 and get
			// no main user.
			if (currentContactId != -1) {
				Pair<Long, String> mainUser = MergeUtils.getPerferredMainUserForContact(mContext, currentContactId);
				if (mainUser != null) {
					try {
						socialDb.socialContactsSetMainUser(currentContactId, mainUser.first, mainUser.second);
					} catch (RuntimeException e) {
						Log.d(TAG, "mergeUsers failed for user: " + mainUser.first + " network: " + mainUser.second + " error: " + e.getMessage());
					}
				}
			}
			// Reset so the next contact's users are looked up afresh rather than merged into this
			// contact.
			currentContactId = -1;
		}
	}

	/**
	 * The self-join lists every ordered pair of distinct users that share a cid, so each pair
	 * appears twice, as (a, b) and (b, a). When the provider no longer aggregates a pair together,
	 * both users are split from the cid. If a and b are still together but c has left, the pairs
	 * with c split all three users, and mergeUsers later merges a and b again.
	 */
	private void splitUsers (INQSocialDB socialDb, HashMap<Long, List<Pair<Long, String>>> mergeInfo) {
		// check for merges that are about to be split
		final String TABLE = "user u1 JOIN user u2 ON (u1.cid = u2.cid AND (u1.uid <> u2.uid OR u1.ntype <> u2.ntype))";
		
		final String[] PROJECTION = {
				"u1.uid as uid1",
				"u1.ntype as ntype1",
				"u2.uid as uid2",
				"u2.ntype as ntype2",
				"u1.cid as cid",
		};
		// These indexes follow the order of PROJECTION above.
		final int COLUMN_UDI1 = 0;
	    final int COLUMN_NTYPE1= 1;
	    final int COLUMN_UDI2= 2;
	    final int COLUMN_NTYPE2= 3;
	    final int COLUMN_CONTACT_ID= 4;
	    
	    Cursor unMerges = mDb.query(TABLE, PROJECTION, null, null, null, null, null);
	    if (unMerges != null) {
	        try {
	            while (unMerges.moveToNext()) {
	            	long uid1 = unMerges.getLong(COLUMN_UDI1);
	            	String ntype1 = unMerges.getString(COLUMN_NTYPE1);
	            	long uid2 = unMerges.getLong(COLUMN_UDI2);
	            	String ntype2 = unMerges.getString(COLUMN_NTYPE2);
	            	long cid = unMerges.getLong(COLUMN_CONTACT_ID);
	            	
	            	if (!willMerge(mergeInfo, uid1, ntype1, uid2, ntype2)) {
	            		socialDb.socialContactsSplit(cid, uid1, ntype1, false);
	            		socialDb.socialContactsSplit(cid, uid2, ntype2, false);
	            	}
	            }
	        } finally {
	        	unMerges.close();
	        }
	    }
	}

	/**
	 * Looks only at lists with at least two users. It returns true when both users sit in the same
	 * list, and false as soon as a list holds just one of them. It also returns false when neither
	 * user appears in any list with more than one user. For example, with the list [(42, FB), (7,
	 * TW)] and the pair 42/FB, 9/FS, 42 is found alone, so the result is false.
	 */
	private boolean willMerge(
			HashMap<Long, List<Pair<Long, String>>> mergeInfo,
			long uid1, String ntype1, long uid2, String ntype2) {
		for(List<Pair<Long, String>> users: mergeInfo.values()) {
			if (users.size() > 1) {
				boolean isUser1 = false, isUser2= false;
				for(int i = 0 ; i < users.size() ;i++) {
					long uid = users.get(i).first;
					String networkType = users.get(i).second;
					
					// With the else-if, a single entry can match only one side; this is enough
					// because the join never pairs a user with itself.
					if (uid == uid1 && networkType.equals(ntype1)) {
						isUser1 = true;
					} else if (uid == uid2 && networkType.equals(ntype2)) {
						isUser2 = true;
					}
					if (isUser1 && isUser2) {
						return true;
					}
				}
				if (isUser1 || isUser2) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the cid of the first social user row with this uid and network, or -1 when there is
	 * none.
	 */
	private long getContactId(final INQSocialDB socialDb, long uid, final String networkType) {
		long currentContactId = -1;
		String whereClause = "uid = " + uid +
		" AND ntype = '" + networkType + "'";
		
		Cursor cursor = socialDb.getSocialUsers(new String[] {"cid"}, whereClause, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				currentContactId = cursor.getLong(cursor.getColumnIndex("cid"));
			}
			cursor.close();
		}
		return currentContactId;
	}

	/**
	 * The query joins user to friend on uid and network; DISTINCT makes a user appear once even
	 * when several friend rows point at them.
	 */
	private void uploadFriends() {
		Cursor friends = mDb.rawQuery(FriendsQuery.QUERY, null);
		if (friends != null) {
			try {
				uploadUsers(friends);
			} finally {
				friends.close();
			}
		}
	}
	
	/**
	 * Compares the friend cursor against the raw contacts of all three accounts and then runs
	 * three batched passes. The first deletes raw contacts with no friend, the second inserts
	 * friends with no raw contact, and the third updates raw contacts whose stored hash differs
	 * from the current one.
	 */
	private void uploadUsers(Cursor users) {
		
		final ContentResolver resolver = mContext.getContentResolver();

		//get user id map of existing friends
		Cursor rawContacts = resolver.query(RawContacts.CONTENT_URI, SyncHashQuery.PROJECTION, 
				SyncHashQuery.SELECTION,
				new String[] {"com.tellerix.android.facebook", "com.tellerix.android.social.twitter", "com.tellerix.android.foursquare"},
				null);
		if (rawContacts != null) {
			// Keyed by (uid, network). When two raw contacts share a key, the later row replaces
			// the earlier in the map, and only that row can be updated or deleted here.
			final HashMap<Pair<Long, String>, ExistingContact> existingContacts = new HashMap<Pair<Long, String>, ExistingContact>(rawContacts.getCount());
			try {
				while(rawContacts.moveToNext()) {
					String accountType = rawContacts.getString(SyncHashQuery.COLUMN_ACCOUNT_TYPE);
					long userId = Long.parseLong(rawContacts.getString(SyncHashQuery.COLUMN_SOURCE_ID));
					String networkType = getNetworkType(accountType);
					if (TextUtils.isEmpty(networkType)) {
						continue;
					}
					existingContacts.put(new Pair<Long, String>(userId, networkType), new ExistingContact(rawContacts.getLong(SyncHashQuery.COLUMN_ID), rawContacts.getString(SyncHashQuery.COLUMN_SYNC1)));
				}
			} finally {
				rawContacts.close();
			}

			// The first collection holds cursor positions of friends lacking a raw contact. The
			// second maps a raw contact _ID to the cursor position of a friend whose hash has
			// changed.
			List<Integer> contactsToUpdate = new ArrayList<Integer>();
			HashMap<Long, Integer> contactsYetToBeUpdated = new HashMap<Long, Integer>();
			// On an empty cursor, isAfterLast is already true, so no friend is matched and every
			// existing raw contact is deleted below.
			users.moveToFirst();
			while(!users.isAfterLast()) {
				long userId = users.getLong(FriendsQuery.COLUMN_UID);
				String networkType = users.getString(FriendsQuery.COLUMN_NETWORK_TYPE);
				Pair<Long, String> user = new Pair<Long, String>(userId, networkType);
				ExistingContact existingUser = existingContacts.get(user);
				if (existingUser != null) {
					final String newHash = computeHash(users);
					if (!newHash.equals(existingUser.syncHash)) {
						contactsYetToBeUpdated.put(existingUser.localId, users.getPosition());
					}
					// Removing matched entries leaves only raw contacts without a friend, and
					// those are what the next block deletes.
					existingContacts.remove(user);
				} else {
					contactsToUpdate.add(users.getPosition());
				}
				users.moveToNext();
			}

			// Batches are capped at about 50 operations. applyOperationsToContacts empties the
			// list after each call, so the loop goes on with a fresh batch and the final call
			// flushes the remainder; an empty list is a no-op.
			if (existingContacts.size() > 0) {
				// Remove unused contacts
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(Math.min(existingContacts.size(),50));
				for (final ExistingContact existingContact : existingContacts.values()) {
					final Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, existingContact.localId);
					final ContentProviderOperation operation = newDeleteCpo(contactUri, true).build();
					operationList.add(operation);
					final int numberOfOperations = operationList.size();
					if (numberOfOperations >= 50) {
						applyOperationsToContacts(mContext.getContentResolver(), operationList);
					}
				}
				applyOperationsToContacts(mContext.getContentResolver(), operationList);
			}
		
			if (contactsToUpdate.size()>0) {
				//add new contacts
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(Math.min(contactsToUpdate.size(),50));
				// Each friend adds two or three operations, and the size check runs only after all
				// of one friend's operations are in. A batch may therefore reach 52, but a back
				// reference never points into an earlier batch. For example, at 49 operations a
				// favorite adds 3, reaching 52, and the batch is applied.
				for(Integer userId: contactsToUpdate) {
					if (users.moveToPosition(userId)) {
						addInsertContactOperations(operationList, users);
					}
					final int numberOfOperations = operationList.size();
					if (numberOfOperations >= 50) {
						applyOperationsToContacts(mContext.getContentResolver(), operationList);
					}
				}
				applyOperationsToContacts(mContext.getContentResolver(), operationList);
			}

			if (contactsYetToBeUpdated.size()>0) {
				//modify contacts with new syc hash
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(Math.min(contactsYetToBeUpdated.size(),50));

				// Positions are re-read through moveToPosition, so the friend cursor must still be
				// open, which uploadFriends ensures by closing it only afterwards.
				for (final Long localContactId : contactsYetToBeUpdated.keySet()) {
					if (users.moveToPosition(contactsYetToBeUpdated.get(localContactId))) {
						// The contact has been updated remotely
						addUpdateContactOperations(resolver, operationList, users, localContactId);
					}
					final int numberOfOperations = operationList.size();
					if (numberOfOperations >= 50) {
						applyOperationsToContacts(mContext.getContentResolver(), operationList);
					}
				}
				
				applyOperationsToContacts(resolver, operationList);
			}
		}
	}
	
	/**
	 * Sends the list as one batch to the contacts provider and empties it afterwards. An empty
	 * list is not sent.
	 */
	private void applyOperationsToContacts(ContentResolver resolver,
			ArrayList<ContentProviderOperation> operationList) {

		if (!operationList.isEmpty()) {
	      try {
	      	// A failure logs and loses the whole batch. Clearing in the finally block means
	      	// back-reference indexes restart at 0 for the next batch either way.
	      	resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
	      } catch (final OperationApplicationException e) {
	      	Log.e(TAG, "storing contact data failed", e);
	      } catch (final RemoteException e) {
	      	Log.e(TAG, "storing contact data failed", e);
	      } finally {
	      	operationList.clear();
	      }
		}	
	}

    /**
     * Yield allowed marks a point where the provider may commit and yield inside a long batch.
     * Data inserts below pass false, so a raw contact and its data rows are never split by a
     * yield.
     */
    protected ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newDelete(uri)
                .withYieldAllowed(yield);
    }

    protected ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newInsert(uri)
                .withYieldAllowed(yield);
    }

    protected ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(uri)
                .withYieldAllowed(yield);
    }

	/**
	 * Builds "uid-network-name-grouptype" and returns the decimal text of String.hashCode, which
	 * is the same on every run. For example, 42, FB, Ann and a favorite give "42-FB-Ann-favorite";
	 * a null name appends "null". A change of name or favorite status changes the string and so,
	 * barring a hash collision, the stored SYNC1.
	 */
	protected String computeHash(final Cursor cursor) {
		long uid = cursor.getLong(FriendsQuery.COLUMN_UID);
		String networktType= cursor.getString(FriendsQuery.COLUMN_NETWORK_TYPE);
		
		StringBuilder contactData = new StringBuilder();
		contactData.append(uid);
		contactData.append("-");
		contactData.append(networktType);
		contactData.append("-");		
		contactData.append(cursor.getString(FriendsQuery.COLUMN_NAME));
		contactData.append("-");
		contactData.append(getUserGroupType(uid, networktType));

		return Integer.toString(contactData.toString().hashCode());
	}

	/**
	 * Returns the favorite group type for a user in mFavoriteFriends, otherwise the empty string;
	 * this value feeds both the hash and the group comparison on update.
	 */
	private String getUserGroupType(long uid, String networktType) {
		if (mFavoriteFriends.contains(new Pair<Long, String>(uid, networktType))) {
			return GROUP_FAVORITE_FRIENDS;
		}
		return "";
	}

	/**
	 * Reverse lookup of a group row id to its group type across every entry of mGroups; it returns
	 * the empty string when the id is not one of the known groups.
	 */
	private String getGroupType(String accountType, long breachingId) {
		
		for (Iterator<Pair<String,String>> iterator = mGroups.keySet().iterator(); iterator.hasNext();) {
			Pair<String,String> fromAndGroup = iterator.next();
			if (fromAndGroup == null) {
				continue;
			}
			long groupId = mGroups.get(fromAndGroup);
			if (groupId == breachingId) {
				return fromAndGroup.second;
			}
		}
		return "";
	}
	
	/**
	 * Reads uid and network by column name, which match the first two columns of
	 * FriendsQuery.QUERY. Throws through getAccountType for an unsupported network.
	 */
	protected void addInsertContactOperations(
			final ArrayList<ContentProviderOperation> operationList,
			final Cursor cursor) {
		
		final ContentValues values = new ContentValues();
		final String networkType = cursor.getString(cursor.getColumnIndex("ntype"));
		Pair<String, String> accountType = getAccountType(getContext(), networkType);
		if (accountType != null) {
			final String accountTypeValue = accountType.first;
			final String accountNameValue = accountType.second;
			final long sourceIdValue = cursor.getLong(cursor.getColumnIndex("uid"));
			
			// The raw contact insert lands at this index. Later operations back-reference it, so
			// the provider fills RAW_CONTACT_ID with the new row id when the batch is applied. For
			// example, with 10 operations already queued, the raw contact is at 10 and the name
			// row refers to 10.
			final int rawcontactInsertIndex = operationList.size();
			values.clear();
			values.put(RawContacts.SOURCE_ID, sourceIdValue);
			values.put(RawContacts.SYNC1, computeHash(cursor));
			values.put(RawContacts.ACCOUNT_TYPE, accountTypeValue);
			values.put(RawContacts.ACCOUNT_NAME, accountNameValue);
	
			Builder builder = newInsertCpo(RawContacts.CONTENT_URI, true).withValues(values);
			operationList.add(builder.build());
			
			values.clear();
			// DATA1, DATA2 and DATA3 of a structured name are the display name, given name and
			// family name.
			values.put(StructuredName.DATA1, cursor.getString(FriendsQuery.COLUMN_NAME));		
			values.put(StructuredName.DATA2, cursor.getString(FriendsQuery.COLUMN_FIRST_NAME));
			values.put(StructuredName.DATA3, cursor.getString(FriendsQuery.COLUMN_LAST_NAME));
			values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder = newInsertCpo(ContactsContract.Data.CONTENT_URI, false).withValues(values);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawcontactInsertIndex);
			operationList.add(builder.build());

			// A membership row is added only for a favorite whose account's favorite group id is
			// known in mGroups.
			if (mFavoriteFriends.contains(new Pair<Long, String>(sourceIdValue, networkType))) {
				Long groupId = mGroups.get(new Pair<String, String>(accountTypeValue, GROUP_FAVORITE_FRIENDS));
				if (groupId != null) {
					addToGroup(operationList, values, rawcontactInsertIndex, groupId);
				}
			}
		}
	}

	/**
	 * Reuses and clears the caller's ContentValues; the group row's RAW_CONTACT_ID comes from the
	 * back reference, not from a literal id.
	 */
	private void addToGroup(
			final ArrayList<ContentProviderOperation> operationList,
			final ContentValues values, final int rawcontactInsertIndex,
			Long groupId) {

		values.clear();
		values.put(GroupMembership.GROUP_ROW_ID, groupId);
		values.put(ContactsContract.Data.MIMETYPE,
				GroupMembership.CONTENT_ITEM_TYPE);

		Builder builder = newInsertCpo(ContactsContract.Data.CONTENT_URI,
				false).withValues(values);
		builder.withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, rawcontactInsertIndex);
		operationList.add(builder.build());
	}

    /**
     * Columns 0 and 1 are the uid and network of FriendsQuery. The first queued operation always
     * writes the new hash to SYNC1. The contact's data rows are then read, and only the display
     * name and the group membership are brought up to date.
     */
    protected void addUpdateContactOperations(final ContentResolver resolver,
    		final ArrayList<ContentProviderOperation> operationList, final Cursor cursor,
    		final Long id) {
    	final ContentValues values = new ContentValues();
    	// Passed as the yield flag: the first data operation queued for this contact may yield and
    	// every later one does not.
    	boolean mayUseAggregationExceptions = true;
    	final long userId = cursor.getLong(0);
    	final String networkType = cursor.getString(1);
    	String accountType = getAccountType(mContext, networkType).first;
    	boolean foundGroup = false;
    	
		final Uri rawContactUri = ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, id);
		
    	// store the new sync hash
    	values.clear();
    	values.put(RawContacts.SYNC1, computeHash(cursor));
    	Builder builder = newUpdateCpo(rawContactUri, true).withValues(values);
    	operationList.add(builder.build());

    	final Cursor c = resolver.query(Data.CONTENT_URI,
    			DataQuery.PROJECTION,
    			DataQuery.SELECTION, new String[] { String.valueOf(id) }, null);
    	if (c != null) {
    		try {
    			while(c.moveToNext()) {
    				final long dataId = c.getLong(DataQuery.COLUMN_ID);
    				final String mimetype = c.getString(DataQuery.COLUMN_MIMETYPE);
    				final Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
    				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
    					boolean needUpdate = false;
    					
    					final int columnDisplayName = c.getColumnIndex(StructuredName.DISPLAY_NAME);
    					final String existingDisplayName = c.getString(columnDisplayName);
    					final String displayName = cursor.getString(FriendsQuery.COLUMN_NAME);
    					// An update is needed when the new name is set but the stored one is null,
    					// or when the stored name differs from the new one, including a new null.
    					// When both are null nothing changes.
    					if (existingDisplayName == null && displayName != null) {
    						needUpdate = true;
    					} else {
    						if (existingDisplayName != null && !existingDisplayName.equals(displayName)) {
    							needUpdate = true;
    						}
    					}
    					if (needUpdate) {
    						values.clear();
    						// Only DISPLAY_NAME is written here; given and family names stay as
    						// they were inserted.
    						values.put(StructuredName.DISPLAY_NAME, displayName);
    						builder = newUpdateCpo(dataUri, mayUseAggregationExceptions)
    						.withValues(values);
    						mayUseAggregationExceptions = false;
    						operationList.add(builder.build());
    					}
    					
    				} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
    					foundGroup = true;
    					boolean needUpdate = false;
    					
    					final int columnGroupId = c.getColumnIndex(GroupMembership.GROUP_ROW_ID);
    					final long existingGroupId = c.getLong(columnGroupId);
    					// A membership in a group unknown to mGroups reads as the empty string. A
    					// non-favorite user there needs no change, while a favorite is moved to
    					// the favorite group.
    					final String existingGroupType = getGroupType(accountType, existingGroupId);
    					final String groupType = getUserGroupType(userId, networkType);
    					if (!existingGroupType.equals(groupType)) {
    						needUpdate = true;
    					}
    					if (needUpdate) {
    						values.clear();
    						// An empty target type means the user is no longer a favorite, so the
    						// membership data row is deleted.
    						if (TextUtils.isEmpty(groupType)) {
    							// remove old group
    							operationList.add(
    									newDeleteCpo(dataUri, mayUseAggregationExceptions).build());
    						} else {
    							Long groupId = mGroups.get(new Pair<String, String>(accountType, groupType));
    							if (groupId != null) {
    								// update group
    								values.put(GroupMembership.GROUP_ROW_ID, groupId);
    								operationList.add(
    										newUpdateCpo(dataUri, mayUseAggregationExceptions).withValues(values).build());
    							}
    						}
    						mayUseAggregationExceptions = false;
    					}
    				}
    			}
    		} finally {
    			c.close();
    		}
			// Without a membership row the existing type counts as empty. Only a favorite user
			// then causes an operation, an insert bound to the known raw contact id, and only when
			// mGroups holds that account's favorite group.
			if (!foundGroup) {
				boolean needUpdate = false;
				
				final String existingGroupType = "";
				final String groupType = getUserGroupType(userId, networkType);
				if (!existingGroupType.equals(groupType)) {
					needUpdate = true;
				}
				if (needUpdate) {
					values.clear();
					if (TextUtils.isEmpty(groupType)) {
						// remove old group
						operationList.add(
								newDeleteCpo(rawContactUri, mayUseAggregationExceptions).build());
					} else {
						Long groupId = mGroups.get(new Pair<String, String>(accountType, groupType));
						if (groupId != null) {
							// add group membership
							values.put(GroupMembership.RAW_CONTACT_ID, id);
							values.put(GroupMembership.GROUP_ROW_ID, groupId);
							values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
							operationList.add(
									newInsertCpo(ContactsContract.Data.CONTENT_URI, mayUseAggregationExceptions).withValues(values).build());
						}
					}
				}
			}
        }

    }

	/**
	 * Single placeholder for the account type, used when clearing an account.
	 */
	protected interface DeleteContactsQuery {

        String SELECTION = RawContacts.ACCOUNT_TYPE + "=?";
    }

    /**
     * A structure for tracking the contacts that our phone knew about. We query this
     * structure when computing deletes.
     */
    protected static final class ExistingContact {
        /**
         * The _ID of the raw contact row in the contacts provider.
         */
        public long localId;
        /** hash of the synced user data, used to detect changes */
        public String syncHash;

        public ExistingContact(final long contactId, final String hash) {
            localId = contactId;
            syncHash = hash;
        }
    }

	/**
	 * Column constants follow the select order of QUERY; computeHash and both operation builders
	 * read the friend cursor by these indexes.
	 */
	private interface FriendsQuery {

	    final String QUERY = "SELECT DISTINCT u.uid, u.ntype, u.name, u.first_name, u.last_name FROM user u JOIN friend f ON (u.uid = f.uid2 AND u.ntype = f.ntype)";

        String TABLE = "user u JOIN friend f ON (u.uid = f.uid2 AND u.ntype = f.ntype)";

        public final static int COLUMN_UID = 0;
        public final static int COLUMN_NETWORK_TYPE = 1;
        public final static int COLUMN_NAME = 2;
        public final static int COLUMN_FIRST_NAME = 3;
        public final static int COLUMN_LAST_NAME = 4;
    }

	private interface FavoriteFriendsQuery {
        /**
         * Rows of (uid, ntype), read in projection order through the constants below.
         */
        String TABLE = "favoritefriends";

        final String[] PROJECTION = {
        		"uid",
        		"ntype",
        };

        public final static int COLUMN_UID = 0;
        public final static int COLUMN_NETWORK_TYPE = 1;
    }
	
    /**
     * Contacts query specification.
     */
    protected interface DataQuery {

        /**
         * Selects all data rows of one raw contact by its id.
         */
        final String SELECTION = Data.RAW_CONTACT_ID + "=?";

        /**
         * In the provider, DISPLAY_NAME and GroupMembership.GROUP_ROW_ID are both the data1
         * column. Because of this, the group id lookup by column index in
         * addUpdateContactOperations finds a column in this projection.
         */
        String[] PROJECTION = new String[] {
                Data._ID,
                Data.MIMETYPE,
                StructuredName.DISPLAY_NAME,
                StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME,
        };

        int COLUMN_ID = 0;
        int COLUMN_MIMETYPE = 1;
        int COLUMN_DATA1 = 2;
        int COLUMN_DATA2 = 3;
        int COLUMN_DATA3 = 4;
    }

    /**
     * Contacts query specification.
     */
    protected interface SyncHashQuery {
        /**
         * Three placeholders; every caller binds them to the three supported account types.
         */
        public final static String SELECTION = "account_type=? OR account_type=? OR account_type=?";

        /**
         * Row id, SOURCE_ID holding the uid, SYNC1 holding the hash, account type and aggregate
         * contact id, in that order.
         */
        public final static String[] PROJECTION = new String[] {
                RawContacts._ID,
                RawContacts.SOURCE_ID,
                RawContacts.SYNC1,
                RawContacts.ACCOUNT_TYPE,
                RawContacts.CONTACT_ID
        };

        public final static int COLUMN_ID = 0;
        public final static int COLUMN_SOURCE_ID = 1;
        public final static int COLUMN_SYNC1 = 2;
        public final static int COLUMN_ACCOUNT_TYPE = 3;
        public final static int COLUMN_CONTACT_ID = 4;
    }
	
    protected interface GroupQuery {
        /**
         * Groups of the three account types; SOURCE_ID is read as the group type.
         */
        public final static String SELECTION = Groups.ACCOUNT_TYPE + "=? OR "
            + Groups.ACCOUNT_TYPE + "=? OR " + Groups.ACCOUNT_TYPE + "=?";

        public final static String[] PROJECTION = new String[] {
                RawContacts._ID,
                Groups.ACCOUNT_TYPE,
                Groups.SOURCE_ID
        };

        public final static int COLUMN_ID = 0;
        public final static int COLUMN_ACCOUNT_TYPE = 1;
        public final static int COLUMN_GROUP_TYPE = 2;
    }

    /**
     * Single placeholder for the account type, used when clearing an account.
     */
    protected interface DeleteGroupsQuery {

        String SELECTION = Groups.ACCOUNT_TYPE + "=?";
    }
	
	protected interface ResetAggregationExceptionQuery {

        /**
         * Used with no selection, so every aggregation exception is returned.
         */
        String PROJECTION[] = new String[] {
            AggregationExceptions.RAW_CONTACT_ID1,
            AggregationExceptions.RAW_CONTACT_ID2
        };
    }

    protected interface RawContactsSetQuery {

        /**
         * Single placeholder for the account type; only the row id is read.
         */
        String SELECTION = RawContacts.ACCOUNT_TYPE + "=?";

        String[] PROJECTION = new String[] {
                RawContacts._ID,
        };

        int COLUMN_ID = 0;
    }

    private interface UserIdQuery {
        /**
         * Account type first, then the SOURCE_ID text of the user id, matching the argument order
         * in lookupRawContact.
         */
        String SELECTION = RawContacts.ACCOUNT_TYPE + "=?"
                + " AND " + RawContacts.SOURCE_ID + "=?";

        String[] PROJECTION = new String[] {
                RawContacts._ID,
        };

        int COLUMN_ID = 0;
    }
}
