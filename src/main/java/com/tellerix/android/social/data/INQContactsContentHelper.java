/*
 * Static helpers that write social-network contacts into the Android Contacts provider and read
 * them back. Writes come in two modes, chosen by the ops list argument. When the list is null, the
 * row is inserted or updated at once through the ContentResolver; otherwise a
 * ContentProviderOperation is appended to the caller's list, which the caller later passes to
 * applyBatch. Input ContentValues use the app's own keys ("name", "pic", groupID,
 * "checkin_contact_id" and others), and each trigger key present becomes one Data row of a
 * matching MIME type, linked to its raw contact by id or by batch back-reference. Read methods
 * return Cursors that the caller must close.
 */
package com.tellerix.android.social.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class INQContactsContentHelper {
    private static final String TAG = INQContactsContentHelper.class.getSimpleName();
    
    /**
     * Key in the input ContentValues that carries a Groups row id; it becomes a GroupMembership
     * data row.
     */
    private static final String GROUPID = "groupID";

    /* CONTACTS INTERFACE */
    /* These method interface with Contacts content provider */
    public static Uri addContactsEntryWithData(Context ctx,
        ContentValues newEntryData, ArrayList<ContentProviderOperation> currentOps) {        
        // In batch mode the caller's list is extended in place; otherwise a local list is built
        // and applied below, so the raw contact and its data rows go to the provider in one
        // applyBatch call.
        ArrayList<ContentProviderOperation> ops = currentOps;
        if (currentOps == null)
            ops = new ArrayList<ContentProviderOperation>();
    
        // The raw contact insert lands at this index, and every data row added next
        // back-references it. Example: with 3 ops already queued, the raw contact is op 3 and each
        // data row takes RAW_CONTACT_ID from result 3; with a fresh list it is op 0, whose URI
        // applyBatch returns.
        int rawContactInsertIndex = ops.size();
        // ops is never null here, so both helpers take their batch branch.
        INQContactsContentHelper.addContactsEntry(ctx, newEntryData, ops);
        INQContactsContentHelper.addContactsData(ctx, newEntryData, ops,
                rawContactInsertIndex);

        Uri contactUri;
        boolean isStandalone = (currentOps == null);
        if (isStandalone) {
            contactUri = INQContactsContentHelper.applyBatch(ctx, ops);
        } else {
            // In batch mode nothing has run yet, so there is no URI to return; the caller gets
            // results from its own applyBatch.
            contactUri = null;
        }

        return contactUri;
    }

    public static Uri updateContactsEntryData(Context ctx,
            ContentValues newEntryData, String rawContactID, ArrayList<ContentProviderOperation> currentOps) {
        ArrayList<ContentProviderOperation> ops = currentOps;
        if (currentOps == null)
            ops = new ArrayList<ContentProviderOperation>();

        // rawContactID selects the existing data rows to update, with one update op per trigger
        // key in newEntryData.
        INQContactsContentHelper.updateContactsData(ctx, newEntryData, ops, rawContactID);

        boolean isStandalone = (currentOps == null);
        if (isStandalone) {
            return INQContactsContentHelper.applyBatch(ctx, ops);
        } else {
            return null;
        }
    }

    public static Uri addContactsEntry(Context ctx, ContentValues newEntry, ArrayList<ContentProviderOperation> currentOps) {
        // The standalone insert writes every key of newEntry as a RawContacts column, while the
        // batch branch copies only account type, account name and the "uid" value as SOURCE_ID.
        if (currentOps == null) {
            return ctx.getContentResolver().insert(buildContactBaseUri(), newEntry);
        }
        else {
            currentOps.add(ContentProviderOperation
                    .newInsert(INQContactsContentHelper.buildContactBaseUri())
                    .withValue(
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            newEntry.get(ContactsContract.RawContacts.ACCOUNT_TYPE))
                    .withValue(
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            newEntry.get(ContactsContract.RawContacts.ACCOUNT_NAME))
                    .withValue(ContactsContract.RawContacts.SOURCE_ID,
                            newEntry.get("uid")).build());
            // The new row id is only known after the batch runs, so batch mode returns null.
            return null;
        }
    }

    /**
     * Rewrites newData in place. It adds Contacts column keys and MIMETYPE, and removes the
     * original keys, which are no Data columns. When several trigger keys are present, later
     * blocks overwrite MIMETYPE, so the last match wins: "checkin_contact_id" over "pic" over
     * groupID over "name".
     * Returns null if none of these keys is present.
     */
    private static String convertINQDataToContactsData(ContentValues newData) {
        String retMime = null;
        if (newData.containsKey("name")) {
            retMime = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            newData.put(Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            // Reads the original "name" value before the removal loop below; every block reads its
            // source keys first, which is why removal comes last.
            newData.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    (String) newData.get("name"));

            if (newData.containsKey("first_name")) {
                newData.put(StructuredName.GIVEN_NAME,
                        newData.getAsString("first_name"));
            }

            if (newData.containsKey("last_name")) {
                newData.put(StructuredName.FAMILY_NAME,
                        newData.getAsString("last_name"));
            }
        }

        if (newData.containsKey(GROUPID)) {
            retMime = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
            newData.put(Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            // getAsLong converts a numeric or string value, and gives null when it cannot convert.
            newData.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                    newData.getAsLong(GROUPID));
        }

        if (newData.containsKey("pic")) {
            retMime = "vnd.tellerix.social.item/contact";
            newData.put(Data.MIMETYPE, "vnd.tellerix.social.item/contact");
            // The custom contact row stores "sex" in data1 and "pic" in data2.
            if (newData.containsKey("sex")) {
                newData.put("data1",
                        newData.getAsString("sex"));
            }
            if (newData.containsKey("pic")) {
                newData.put("data2",
                        newData.getAsString("pic"));
            }
        }

        if (newData.containsKey("checkin_contact_id")) {
            retMime = "vnd.tellerix.social.item/checkin";
            newData.put(Data.MIMETYPE, "vnd.tellerix.social.item/checkin");
        }

        // Removing only after all blocks lets later blocks still read keys such as "sex";
        // afterwards newData holds provider columns plus any other keys the caller put in, such as
        // RAW_CONTACT_ID.
        for (String key : new String[] { "name", "first_name", "last_name", GROUPID, "sex", "pic", "checkin_contact_id" }) {
            newData.remove(key);
        }
        return retMime;
    }

    /**
     * Unlike the converter above, this leaves newData untouched and reads the original keys,
     * adding provider columns to one builder for the single MIME type given. Calls for several
     * types can therefore share one newData, as addContactsData and updateContactsData do.
     */
    private static void convertINQDataToContactsDataBuilder(String mimeType, ContentValues newData,
            ContentProviderOperation.Builder dataInsert) {
        if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
            dataInsert
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            newData.get("name"));

            if (newData.containsKey("first_name")) {
                dataInsert.withValue(StructuredName.GIVEN_NAME,
                        newData.get("first_name"));
            }

            if (newData.containsKey("last_name")) {
                dataInsert.withValue(StructuredName.FAMILY_NAME,
                        newData.get("last_name"));
            }
        }

        if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
            dataInsert.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                    newData.get(GROUPID));
        }

        if (mimeType.equals("vnd.tellerix.social.item/contact")) {
            if (newData.containsKey("sex")) {
                dataInsert.withValue("data1",
                        newData.get("sex"));
            }
            if (newData.containsKey("pic")) {
                dataInsert.withValue("data2",
                        newData.get("pic"));
            }
        }

        // Checkin rows have no renamed keys; DATA1 to DATA8 are copied as the caller set them, and
        // absent columns are left out of the operation.
        if (mimeType.equals("vnd.tellerix.social.item/checkin")) {
            if (newData.containsKey(Data.DATA1))
                dataInsert.withValue(Data.DATA1,
                        newData.get(Data.DATA1));
            if (newData.containsKey(Data.DATA2))
                dataInsert.withValue(Data.DATA2,
                        newData.get(Data.DATA2));
            if (newData.containsKey(Data.DATA3))
                dataInsert.withValue(Data.DATA3,
                        newData.get(Data.DATA3));
            if (newData.containsKey(Data.DATA4))
                dataInsert.withValue(Data.DATA4,
                        newData.get(Data.DATA4));
            if (newData.containsKey(Data.DATA5))
                dataInsert.withValue(Data.DATA5,
                        newData.get(Data.DATA5));
            if (newData.containsKey(Data.DATA6))
                dataInsert.withValue(Data.DATA6,
                        newData.get(Data.DATA6));
            if (newData.containsKey(Data.DATA7))
                dataInsert.withValue(Data.DATA7,
                        newData.get(Data.DATA7));
            if (newData.containsKey(Data.DATA8))
                dataInsert.withValue(Data.DATA8,
                        newData.get(Data.DATA8));
        }
    }

    /**
     * insertIndex is the position of the raw contact insert in currentOps, used for a
     * back-reference, or negative when newData itself holds the RAW_CONTACT_ID of an existing raw
     * contact.
     */
    public static Uri addContactsData(Context ctx, ContentValues newData,
            ArrayList<ContentProviderOperation> currentOps, int insertIndex) {
        // Here we convert INQSocialContract to Contact, so we can add to SystemContacts
        if (currentOps == null) {
            // Standalone mode rewrites newData and inserts it as one Data row, so when several
            // trigger keys are present only the MIME type picked last by the converter is stored.
            convertINQDataToContactsData(newData);
            return ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, newData);
        }
        else {
            // Batch mode appends one insert per trigger key present, in the order name, group,
            // custom contact item, checkin; a newData with none of these keys adds nothing.
            if (newData.containsKey("name")) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newInsert(INQContactsContentHelper.buildContactDataBaseUri());
                // Test whether we are creating a new index
                if (insertIndex >= 0) {
                    // At batch time the back-reference fills RAW_CONTACT_ID with the id from the
                    // result at insertIndex.
                    dataInsert.withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            insertIndex);
                }
                else {
                    // StructuredName, GroupMembership and Data RAW_CONTACT_ID all name the same
                    // raw_contact_id column, so callers can set it once under any of them.
                    dataInsert.withValue(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            newData.get(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID));
                }
                dataInsert.withValue(Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                convertINQDataToContactsDataBuilder(
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, newData,
                        dataInsert);
                currentOps.add(dataInsert.build());
            }

            if (newData.containsKey(GROUPID)) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newInsert(INQContactsContentHelper.buildContactDataBaseUri());
                // Test whether we are creating a new index
                if (insertIndex >= 0) {
                    dataInsert.withValueBackReference(
                            ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                            insertIndex);
                }
                else {
                    dataInsert.withValue(
                            ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                            newData.get(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
                }
                dataInsert.withValue(Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                convertINQDataToContactsDataBuilder(
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        newData, dataInsert);
                currentOps.add(dataInsert.build());
            }

            if (newData.containsKey("pic")) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newInsert(INQContactsContentHelper.buildContactDataBaseUri());

                // Test whether we are creating a new index
                if (insertIndex >= 0) {
                    dataInsert.withValueBackReference(Data.RAW_CONTACT_ID,
                            insertIndex);
                }
                else {
                    dataInsert.withValue(Data.RAW_CONTACT_ID,
                            newData.get(Data.RAW_CONTACT_ID));
                }
                dataInsert.withValue(Data.MIMETYPE, "vnd.tellerix.social.item/contact");
                convertINQDataToContactsDataBuilder("vnd.tellerix.social.item/contact", newData,
                        dataInsert);
                currentOps.add(dataInsert.build());
            }

            if (newData.containsKey("checkin_contact_id")) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newInsert(INQContactsContentHelper.buildContactDataBaseUri());

                // Test whether we are creating a new index
                if (insertIndex >= 0) {
                    dataInsert.withValueBackReference(Data.RAW_CONTACT_ID,
                            insertIndex);
                }
                else {
                    dataInsert.withValue(Data.RAW_CONTACT_ID,
                            newData.get(Data.RAW_CONTACT_ID));
                }
                dataInsert.withValue(Data.MIMETYPE, "vnd.tellerix.social.item/checkin");
                convertINQDataToContactsDataBuilder("vnd.tellerix.social.item/checkin", newData,
                        dataInsert);
                currentOps.add(dataInsert.build());
            }
            return null;
        }
    }
    
    /**
     * Returns the row count only in standalone mode; batch mode queues update ops and returns 0.
     */
    public static int updateContactsData(Context ctx, ContentValues newData,
            ArrayList<ContentProviderOperation> currentOps, String rawContactID) {
        // Each update targets the data rows of one raw contact with one MIME type; each branch
        // fills rawArgs[1] with its type before use.
        final String rawSelection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        final String[] rawArgs = new String[] { rawContactID, "" };
        int affectedRows = 0;
        if (currentOps == null) {
            // The converter rewrites newData into provider columns and returns the MIME type for
            // the second selection argument.
            rawArgs[1] = convertINQDataToContactsData(newData);
            affectedRows = ctx.getContentResolver().update(ContactsContract.Data.CONTENT_URI, newData,
                    rawSelection, rawArgs);
        }
        else {
            // Batch branch: one update op per trigger key present, each with its own MIME type in
            // the selection and its values from convertINQDataToContactsDataBuilder.
            if (newData.containsKey("name")) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newUpdate(INQContactsContentHelper.buildContactDataBaseUri());
                rawArgs[1] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                dataInsert.withSelection(rawSelection, rawArgs);

                convertINQDataToContactsDataBuilder(
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, newData,
                        dataInsert);
                currentOps.add(dataInsert.build());
            }
    
            if (newData.containsKey(GROUPID)) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newUpdate(INQContactsContentHelper.buildContactDataBaseUri());
                rawArgs[1] = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
                dataInsert
                        .withSelection(rawSelection,
                                rawArgs);
                convertINQDataToContactsDataBuilder(
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        newData, dataInsert);
                currentOps.add(dataInsert.build());
            }
    
            if (newData.containsKey("pic")) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newUpdate(INQContactsContentHelper.buildContactDataBaseUri());
    
                rawArgs[1] = "vnd.tellerix.social.item/contact";
                dataInsert
                        .withSelection(rawSelection,
                                rawArgs);
                convertINQDataToContactsDataBuilder("vnd.tellerix.social.item/contact", newData,
                        dataInsert);
                currentOps.add(dataInsert.build());
            }
    
            if (newData.containsKey("checkin_contact_id")) {
                ContentProviderOperation.Builder dataInsert = ContentProviderOperation
                        .newUpdate(INQContactsContentHelper.buildContactDataBaseUri());
                rawArgs[1] = "vnd.tellerix.social.item/checkin";
                dataInsert.withSelection(rawSelection,
                        rawArgs);
                convertINQDataToContactsDataBuilder("vnd.tellerix.social.item/checkin", newData,
                        dataInsert);
                currentOps.add(dataInsert.build());
            }
        }
        return affectedRows;
    }
    
    /**
     * Looks up the raw contact of contactID in the given account type, then adds data rows for
     * newData under it, queued or immediate depending on currentOps. Returns 1 when the raw
     * contact was found and 0 otherwise; with several matches the first row is used.
     */
    public static int addContactActivityData(Context context, ContentValues newData,
        ArrayList<ContentProviderOperation> currentOps, String contactID, String accountType) {
        
        Cursor accountCursor = context.getContentResolver().query(buildContactBaseUri(), 
                new String[] {
                RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SOURCE_ID},
                RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?", 
                new String[] {
                contactID, accountType
        }, null);
        
        if (accountCursor.moveToFirst()) {
            // Index -1 makes addContactsData use this RAW_CONTACT_ID instead of a back-reference.
            newData.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, accountCursor.getString(accountCursor.getColumnIndex(RawContacts._ID)));
            accountCursor.close();
            INQContactsContentHelper.addContactsData(context,  newData, currentOps, -1);
            return 1;
        }
        
        accountCursor.close();
        return 0;
    }

    /**
     * Adds a GroupMembership row linking the contact's raw contact in accountType to a group with
     * the fixed title used below, and creates that group when the account type has none. Returns 0
     * in every case.
     */
    public static int addContactToINQGroup(Context context, String groupName, ArrayList<ContentProviderOperation> currentOps,
            String contactID, String accountType) {
        
        Cursor accountCursor = context.getContentResolver().query(buildContactBaseUri(), 
                new String[] {
                RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SOURCE_ID},
                RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?", 
                new String[] {
                contactID, accountType
        }, null);
        
        if (accountCursor.moveToFirst()) {
            ContentValues newData = new ContentValues();
            long groupID = 0;
            Cursor groupCursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, 
                    new String[] {
                    Groups._ID, Groups.ACCOUNT_TYPE, Groups.SOURCE_ID}, Groups.ACCOUNT_TYPE + " = ? AND " +
                    Groups.TITLE  + " = ?", 
                    new String[] {
                        accountType, "ST1 Friends"
                    }, null);

            // The first matching group is used; groups are matched by account type and title only,
            // not by account name.
            if (groupCursor != null && groupCursor.moveToFirst()) {
                groupID = Long.parseLong(groupCursor.getString(groupCursor.getColumnIndex("_id")));
                groupCursor.close();
                groupCursor = null;
            } else {
                if (groupCursor != null) {
                    groupCursor.close();
                }
                Uri entryAddUri = null;
                
                ContentValues groupValues = new ContentValues();
                groupValues.put(Groups.ACCOUNT_TYPE, accountType);
                groupValues.put(Groups.ACCOUNT_NAME, accountCursor.getString(accountCursor.getColumnIndex(RawContacts.ACCOUNT_NAME)));
                groupValues.put(Groups.TITLE,  "ST1 Friends");
                groupValues.put(Groups.SOURCE_ID, "ST1");
                
                // The group is inserted right away even in batch mode, because its id is needed
                // for the membership row built next.
                entryAddUri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, groupValues);

                // parseId reads the trailing id segment of the returned URI.
                groupID = ContentUris.parseId(entryAddUri);
            }
            
            newData.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, accountCursor.getString(accountCursor.getColumnIndex(RawContacts._ID)));
            // groupID reaches the GroupMembership builder through the GROUPID key.
            newData.put(GROUPID, groupID);
            INQContactsContentHelper.addContactsData(context, newData, currentOps, -1);
        }        
        
        accountCursor.close();
        return 0;
    }
    
    public static int removeContactsEntries(Context context, String accountType) {
        // Deletes every raw contact of the account type.
        return context.getContentResolver().delete(INQContactsContentHelper.buildContactBaseUri(),
                RawContacts.ACCOUNT_TYPE + " = ?", new String[]{accountType});
    }
    
    public static int removeContactSingleEntry(Context context, String rawID, String accountType) {
        // rawID is matched against CONTACT_ID, so every raw contact of that aggregate contact in
        // the account type is deleted.
        return context.getContentResolver().delete(INQContactsContentHelper.buildContactBaseUri(),
                RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?", new String[]{rawID, accountType});
    }
    
    public static int removeContactsDataEntries(Context context, String mimeType) {
        // Deletes data rows of one MIME type across all raw contacts and accounts.
        return context.getContentResolver().delete(INQContactsContentHelper.buildContactDataBaseUri(),
                Data.MIMETYPE + " = ?", new String[]{mimeType});
    }

    /** Retrieves all social IDs from Contacts, mapped to their raw contact IDs **/
     
    public static HashMap<String, String> retrieveSocialIDs(Context context) {
        // Keys are SOURCE_ID values and values are raw contact _IDs; when two rows share a
        // SOURCE_ID, the later row wins.
        HashMap<String, String> idsList = new HashMap<String, String>();
        
        int indexID;
        int indexSource; 
        
        // A null account type makes retrieveSocialFriends match every network account type.
        Cursor resultCursor = retrieveSocialFriends(context, null);
        if (resultCursor != null && resultCursor.moveToFirst()) {
            indexSource = resultCursor.getColumnIndex(RawContacts.SOURCE_ID);
            indexID = resultCursor.getColumnIndex(RawContacts._ID);
            do {
                idsList.put(resultCursor.getString(indexSource), resultCursor.getString(indexID));
            } while(resultCursor.moveToNext());
        }
        
        if (resultCursor != null) {
            resultCursor.close();
            resultCursor = null;
        }
        return idsList;
    }

    public static Cursor retrieveSocialFriends(Context context, String accountType) {
        
        String[] rawFilters = null;
        String rawSelection = RawContacts.ACCOUNT_TYPE + " = ?";
    
        // With an empty or null accountType, the selection ORs one placeholder for each account
        // type in NETWORKS_ACCOUNTS.
        if (TextUtils.isEmpty(accountType)) {
            int ndx = 0;
            Iterator<String> rawSearchIter = INQSocialContract.NETWORKS_ACCOUNTS.values().iterator();
            rawFilters = new String[INQSocialContract.NETWORKS_ACCOUNTS.values().size()];

            // The first type fills the placeholder already in rawSelection, and each later type
            // appends another. Example: three types give "account_type = ? OR account_type = ? OR
            // account_type = ?", with filters in the map's iteration order.
            if (rawSearchIter.hasNext()) {
                rawFilters[ndx] = rawSearchIter.next();
            }
            while (rawSearchIter.hasNext()) {
                ndx++;
                rawSelection += " OR " + RawContacts.ACCOUNT_TYPE + " = ?";
                rawFilters[ndx] = rawSearchIter.next();
            }
        } else {
            rawFilters = new String[] {accountType};
        }

        return context.getContentResolver().query(INQContactsContentHelper.buildContactBaseUri(),
                    new String[] {
                            RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SOURCE_ID
                    }, 
                    rawSelection, rawFilters, null);
    }

    /**
     * socialRawIDs are matched against Contacts._ID, so they are aggregate contact ids.
     */
    public static Cursor retrieveSocialContactsBasicData(Context context, String[] socialRawIDs) {
        Cursor result = null;
        String basicContactSelection = ContactsContract.Contacts._ID + " IN ( ";
        
        // check contactSelections size here
        if (socialRawIDs.length > 0) {
            // The loop only counts: it adds one placeholder per id and a comma after all but the
            // last. Example: three ids give "_id IN ( ?,?,?)", and the ids bind in array order.
            for (int i = socialRawIDs.length-1; i >= 0; i--) {
                Log.d(TAG, "ST0: WTF " + socialRawIDs[i]);
                basicContactSelection += "?";
                if (i >= 1) basicContactSelection += ",";
            }
            basicContactSelection += ")";
            Log.d(TAG, "ST1: WTF " + basicContactSelection);

            result = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
                new String[] {
                        ContactsContract.Contacts._ID,  
                        ContactsContract.Contacts.LOOKUP_KEY, 
                        ContactsContract.Contacts.DISPLAY_NAME, 
                        ContactsContract.Contacts.PHOTO_ID, 
                        ContactsContract.Contacts.PHOTO_URI
                }, basicContactSelection, socialRawIDs, null);

        }
        
        return result;
    }

    /**
     * Queries the entity directory of one aggregate contact, which yields one row per data row of
     * each of its raw contacts, with raw contact columns joined in. Long.parseLong inside the URI
     * builder throws NumberFormatException on a non-numeric id.
     */
    public static Cursor retrieveSocialContactFullData(Context context, String rawContactID) {
        Cursor result = null;
         
        // All columns from the specific contact
        result = context.getContentResolver().query(INQContactsContentHelper.buildContactCompleteUri(rawContactID), 
                new String[] {
                        ContactsContract.RawContacts._ID, // 0
                        ContactsContract.Data.CONTACT_ID, // 1
                        ContactsContract.Data.RAW_CONTACT_ID, // 2
                        ContactsContract.Contacts.Entity.DATA_ID,
                        ContactsContract.RawContacts.ACCOUNT_NAME,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.SOURCE_ID,
                        ContactsContract.RawContactsEntity.MIMETYPE,
                        ContactsContract.RawContactsEntity.IS_PRIMARY,
                        ContactsContract.RawContactsEntity.IS_SUPER_PRIMARY,
                        ContactsContract.RawContactsEntity.DATA1,
                        ContactsContract.RawContactsEntity.DATA2,
                        ContactsContract.RawContactsEntity.DATA3,
                        ContactsContract.RawContactsEntity.DATA4,
                        ContactsContract.RawContactsEntity.DATA5,
                        ContactsContract.RawContactsEntity.DATA6,
                        ContactsContract.RawContactsEntity.DATA7,
                        ContactsContract.RawContactsEntity.DATA8,
                        ContactsContract.RawContactsEntity.DATA9,
                        ContactsContract.RawContactsEntity.DATA10
                }, null, null, null);
        
        return result;
    }

    /**
     * Returns the data rows of one MIME type across all raw contacts of aggregate contact
     * contactID, read from its data directory.
     */
    public static Cursor retrieveSocialContactMimeData(Context context, String contactID, String mimeType) {
        Cursor result = null;
         
        result = context.getContentResolver().query(INQContactsContentHelper.buildContactDataUri(contactID), 
            new String[] {
                    Data._ID, // 0

                    Data.RAW_CONTACT_ID, // 1
                    Data.MIMETYPE,

                    Data.IS_PRIMARY,
                    Data.IS_SUPER_PRIMARY,
                    Data.DATA1,
                    Data.DATA2,
                    Data.DATA3,
                    Data.DATA4,
                    Data.DATA5,
                    Data.DATA6,
                    Data.DATA7,
                    Data.DATA8,
                    Data.DATA9,
                    Data.DATA10
            },  Data.MIMETYPE + " = ?", new String[] {
                    mimeType
            }, null);        
        
        return result;
    }
    
    /**
     * Returns checkin rows filtered by optional bounds: DATA4 below longiDateVal and DATA5 above
     * latiDateVal, ordered by DATA5 descending. An empty bound drops its condition.
     */
    public static Cursor retrieveSocialCheckinData(Context context, String longiDateVal, String latiDateVal) {
        Cursor result = null;

        String rawSelection = Data.MIMETYPE + " = ?";
        // The array is sized for the most placeholders, and slots 1 and 2 are filled in the order
        // conditions are added. Example: with only latiDateVal set, the selection is "mimetype = ?
        // AND data5 > ?" and, after truncation, the args are the checkin type and latiDateVal.
        String[] rawSelectionArgs = new String[] {
                "vnd.tellerix.social.item/checkin", longiDateVal, latiDateVal
        };
        int rawArgNdx = 1;
        
        if (!TextUtils.isEmpty(longiDateVal)) {
            rawSelection += " AND " + Data.DATA4 + " < ?";
            rawSelectionArgs[rawArgNdx] = longiDateVal;
            rawArgNdx++;
        }

        if (!TextUtils.isEmpty(latiDateVal)) {
            rawSelection += " AND " + Data.DATA5 + " > ?";
            rawSelectionArgs[rawArgNdx] = latiDateVal;
            rawArgNdx++;
        }

        // Pass only as many arguments as the selection has placeholders
        rawSelectionArgs = Arrays.copyOf(rawSelectionArgs, rawArgNdx);
        
        result = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
            new String[] {
                    Data._ID, // 0
                    Data.CONTACT_ID, // 1
                    Data.RAW_CONTACT_ID, // 2
                    Data.MIMETYPE,
                    Data.IS_PRIMARY,
                    Data.IS_SUPER_PRIMARY,
                    Data.DATA1,
                    Data.DATA2,
                    Data.DATA3,
                    Data.DATA4,
                    Data.DATA5,
                    Data.DATA6,
                    Data.DATA7,
                    Data.DATA8,
                    Data.DATA9,
                    Data.DATA10
            },  rawSelection, rawSelectionArgs, Data.DATA5 + " DESC");
        
        return result;
    }

    /**
     * Runs all operations against the Contacts authority in one call and returns the first
     * result's URI. Returns null for a null or empty list and when the provider throws
     * RemoteException or OperationApplicationException, which are only printed, so callers cannot
     * tell those cases apart.
     */
    public static Uri applyBatch(Context ctx, ArrayList<ContentProviderOperation> list) {
        Uri result = null;

        try {
            if (list != null && !list.isEmpty()) {

                ContentProviderResult[] res = ctx.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, list);
                if (res.length >= 1) {
                    result = res[0].uri;
                }
            }
            else {
                Log.d(TAG, "ST1 No operations???");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    public static BitmapDrawable getContactAvatar(Context ctx, String rawContactID) {
        BitmapDrawable result = null;

        Uri photoUri = null;
        // An empty or null rawContactID loads the device owner's profile photo; otherwise the id
        // is appended to Contacts.CONTENT_URI.
        if (TextUtils.isEmpty(rawContactID)) {
            photoUri = ContactsContract.Profile.CONTENT_URI;
        } else {
            photoUri = buildContactUserUri(rawContactID);
        }
        
        InputStream userPicture = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), photoUri);
        
        byte[] userPictureBytes = null;
        try {
            if (userPicture != null) {
                // The buffer is sized from available() and filled by a single read call.
                userPictureBytes = new byte[userPicture.available()];
                userPicture.read(userPictureBytes, 0, userPictureBytes.length);
            }
        } catch (IOException e) {
        } finally {
            // The stream is closed whether or not the read succeeds.
            if (userPicture != null) {
                try {
                    userPicture.close();
                } catch (IOException e) {
                }
            }
            userPicture = null;
        }
        
        // Returns null when there was no photo stream; decoding needs only the byte array, so it
        // runs after the stream is closed.
        if (userPictureBytes != null) {
            Bitmap userPictureBMap = BitmapFactory.decodeByteArray(userPictureBytes, 0, userPictureBytes.length);
            result = new BitmapDrawable(ctx.getResources(), userPictureBMap);
        }
        
        return result;
    }

    // === Contacts ===    
    public static Uri buildContactBasicUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    /**
     * The id is appended to Contacts.CONTENT_URI, so it must be an aggregate contact id;
     * non-numeric input throws NumberFormatException.
     */
    public static Uri buildContactUserUri(String rawContactID) {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(rawContactID));
    }
    
    /**
     * Entity directory of that contact, read by retrieveSocialContactFullData.
     */
    public static Uri buildContactCompleteUri(String rawContactID) {
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(rawContactID)), Contacts.Entity.CONTENT_DIRECTORY);
    }

    /**
     * Data directory of that contact, read by retrieveSocialContactMimeData.
     */
    public static Uri buildContactDataUri(String rawContactID) {
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(rawContactID)), Contacts.Data.CONTENT_DIRECTORY);
    }
    
    // === RAW Contacts ===    
    public static Uri buildContactBaseUri() {
        // Raw contacts table, used for inserts, account lookups and deletes.
        return ContactsContract.RawContacts.CONTENT_URI;
    }
    
    // === Data ===
    public static Uri buildContactDataBaseUri() {
        // Data table, the target of all data-row inserts and updates.
        return ContactsContract.Data.CONTENT_URI;
    }    
}
