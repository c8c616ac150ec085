/*
 * Pulls Foursquare venue data through FourSquareWebAPI and writes it into the content provider
 * under "com.tellerix.android.foursquare.provider" as batched ContentProviderOperations.
 * refreshNearby replaces the nearby and nearby-specials tables wholesale. getVenueDetails updates
 * nearby rows, inserts here-now rows and returns the venue values it wrote; putNearbyValues can
 * replay such values later as updates. downloadBitmap fetches an image into a content URI while
 * holding a DownloadLockManager lock, and the media-file helpers create, touch or compare the row
 * that describes that file.
 */
package com.tellerix.android.foursquare.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.tellerix.android.facebook.data.DownloadLockManager;
import com.tellerix.android.facebook.data.DownloadLockManager.LockStatus;
import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.util.OperationExecutionTimes;
import com.tellerix.android.foursquare.lib.AuthenticationFailure;
import com.tellerix.android.foursquare.provider.INQFourSquareContract;
import com.tellerix.android.foursquare.provider.INQFourSquareContract.Tables;
import com.tellerix.android.foursquare.util.UriUtils;
import com.tellerix.android.util.LocationException;
import com.tellerix.android.util.LocationUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Set;

public class RefreshFourSquareData {

    private static final boolean DEBUG = false;

    private static final String TAG = RefreshFourSquareData.class.getSimpleName();

    /**
     * Fetches nearby venues around the last known location and rewrites both nearby tables in a
     * single batch.
     */
    public static void refreshNearby(Context context) throws MalformedURLException,
            IOException, NullPointerException, AuthenticationFailure, FourSquareWebAPIException, LocationException {

        LocationUtils locutils = LocationUtils.getInstance(context);
        Location currLocation  = locutils.getLastLocation();

        Cursor nearbyCursor;
        try {
            nearbyCursor = FourSquareWebAPI.venuesExplore(context, currLocation.getLatitude(),
                    currLocation.getLongitude(), 0, 0, 0, 0, null, null, INQFourSquareContract.NEARBY_LIMIT, null);
        } catch (NullPointerException npe) {
            // A NullPointerException from the first call triggers exactly one identical retry; if
            // the retry fails, that failure propagates to the caller.
            nearbyCursor = FourSquareWebAPI.venuesExplore(context, currLocation.getLatitude(),
                    currLocation.getLongitude(), 0, 0, 0, 0, null, null, INQFourSquareContract.NEARBY_LIMIT, null);
        } catch (FourSquareWebAPIException fourSquareWebAPIException) {
            // Only exceptions built without a reason code (code 0) get the one retry; any
            // exception with a nonzero code is rethrown unchanged.
            if (fourSquareWebAPIException.getReasonCode() == 0) {
                nearbyCursor = FourSquareWebAPI.venuesExplore(context, currLocation.getLatitude(),
                        currLocation.getLongitude(), 0, 0, 0, 0, null, null, INQFourSquareContract.NEARBY_LIMIT, null);
            } else throw fourSquareWebAPIException;
        }

        // A null cursor leaves both tables untouched and records no execution time.
        if (nearbyCursor != null) {
            Uri uri = UriUtils.buildNearbyUri();
            Uri uriSpecials = UriUtils.buildNearbySpecialsUri();
            ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
            Set<String> columns = Tables.getTableColumns(Tables.NearbyTable.class);
            // Dropping "_id" keeps fillContentValues from copying the web cursor's _id into the
            // insert, so the provider assigns its own row IDs.
            columns.remove("_id"); // Don't insert _ID
            Set<String> speccolumns = Tables.getTableColumns(Tables.NearbySpecialsTable.class);
            speccolumns.remove("_id"); // Don't insert _ID

            // First clear out the table
            cpo.add(ContentProviderOperation.newDelete(uri).build());
            // Both deletes are queued ahead of every insert in the same batch, so the old rows are
            // removed before the fresh ones are added.
            cpo.add(ContentProviderOperation.newDelete(uriSpecials).build());
            // Now insert the new data in batch mode
            nearbyCursor.moveToPosition(-1);

            // Each venue row yields one insert into the nearby table, followed by one insert per
            // row of its specials cursor. For example, 3 venues with 2, 0 and 1 specials give 2
            // deletes + 3 venue inserts + 3 special inserts = 8 operations.
            while (nearbyCursor.moveToNext()) {
                // Fill content values with all values from nearbyCursor
                ContentValues values = new ContentValues();
                Tables.fillContentValues(values, columns.iterator(), nearbyCursor);
                cpo.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                // Now handle the Specials
                Cursor specialsCursor = FourSquareWebAPI.getSpecialsCursor(nearbyCursor);
                if (specialsCursor != null) {
                    specialsCursor.moveToPosition(-1);
                    while (specialsCursor.moveToNext()) {
                        ContentValues specvalues = new ContentValues();
                        Tables.fillContentValues(specvalues, speccolumns.iterator(), specialsCursor);
                        cpo.add(ContentProviderOperation.newInsert(uriSpecials).withValues(specvalues).build());
                    }
                }
                // The specials cursor is closed once its rows have been copied into operations,
                // since only the built ContentValues are needed after that.
                if (specialsCursor != null) {
                    specialsCursor.close();
                }
            }
            nearbyCursor.close(); // Close since we can get a new one easily
            try {
                // The "getNearby" time is recorded only after the batch has been applied.
                // Provider errors are logged and passed to the caller as an IOException.
                context.getContentResolver().applyBatch("com.tellerix.android.foursquare.provider", cpo);
                OperationExecutionTimes.setOperationExecutionTime(context, "getNearby");
            } catch (RemoteException e) {
                Log.d(TAG, "applyBatch failed", e);
                throw new IOException(e);
            } catch (OperationApplicationException e) {
                Log.d(TAG, "applyBatch failed", e);
                throw new IOException(e);
            }
        }
    }

    /**
     * Fetches detail rows for the given venue IDs and turns each into an update on the nearby
     * table plus inserts of its here-now rows. It applies them as one batch and returns the venue
     * values indexed by cursor position. Returns null if the provider rejects the batch, and
     * throws IOException if no detail cursor comes back.
     */
    public static ContentValues[] getVenueDetails(Context context, String venueIDs[]) throws MalformedURLException, IOException,
             NullPointerException, FourSquareWebAPIException {

        // There is one slot per requested ID, filled by cursor position, so row i of the detail
        // cursor lands in slot i. Slots past the cursor's row count stay null.
        ContentValues [] retValues = new ContentValues[venueIDs.length];

        Cursor venueDetailCursor;
        try {
            // Same single retry as refreshNearby: once on a NullPointerException, and once on a
            // reason code of 0.
            venueDetailCursor = FourSquareWebAPI.venueDetail(venueIDs);
        } catch (NullPointerException npe) {
            venueDetailCursor = FourSquareWebAPI.venueDetail(venueIDs);
        } catch (FourSquareWebAPIException fourSquareWebAPIException) {
            if (fourSquareWebAPIException.getReasonCode() == 0) {
                venueDetailCursor = FourSquareWebAPI.venueDetail(venueIDs);
            } else throw fourSquareWebAPIException;
        }

        // Unlike refreshNearby, a null cursor is an error here rather than a silent no-op.
        if (venueDetailCursor == null) {
            throw new IOException();
        }
        Uri uri  = UriUtils.buildNearbyUri();
        Uri puri = UriUtils.buildNearbyHerenowUri();
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        Set<String> columns = Tables.getTableColumns(Tables.NearbyTable.class);
        columns.remove("_id"); // Don't insert _ID
        Set<String> pcolumns = Tables.getTableColumns(Tables.NearbyHerenowTable.class);
        pcolumns.remove("_id"); // Don't insert _ID

        venueDetailCursor.moveToPosition(-1);
        while (venueDetailCursor.moveToNext()) {
            ContentValues venvalues = new ContentValues();
            Tables.fillContentValues(venvalues, columns.iterator(), venueDetailCursor);
            cpo.add(ContentProviderOperation.newUpdate(uri).withValues(venvalues).build());
            // save the data in an array to be returned when finished
            retValues[venueDetailCursor.getPosition()] = venvalues;
            // Now go process the hereNow
            Cursor pcursor = FourSquareWebAPI.getHereNowCursor(venueDetailCursor);
            // Each venue's here-now rows become plain inserts into the here-now table; no delete
            // of that table is queued in this batch.
            if (pcursor != null) {
                pcursor.moveToPosition(-1);
                while (pcursor.moveToNext()) {
                    ContentValues pvalues = new ContentValues();
                    Tables.fillContentValues(pvalues, pcolumns.iterator(), pcursor);
                    cpo.add(ContentProviderOperation.newInsert(puri).withValues(pvalues).build());
                }
                pcursor.close();
            }
        }
        venueDetailCursor.close(); // Close since we can get a new one easily
        try {
            // The "getNearby" execution time is recorded before the batch runs, so it is set even
            // when applyBatch fails and null is returned.
            OperationExecutionTimes.setOperationExecutionTime(context, "getNearby");
            context.getContentResolver().applyBatch("com.tellerix.android.foursquare.provider", cpo);
            return retValues;
        } catch (RemoteException e) {
            // Provider failures are only logged; control then falls through to return null instead
            // of throwing.
            Log.d(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Replays venue values, such as an array returned by getVenueDetails, as one batch of updates
     * on the nearby URI. An empty array gives an empty batch, a null array throws
     * NullPointerException in the loop, and provider errors are logged and swallowed.
     */
    public static void putNearbyValues(Context context, ContentValues[] refreshData) {

        Uri uri = UriUtils.buildNearbyUri();
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        for(ContentValues  cv : refreshData) {
            cpo.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
        }
        // As in getVenueDetails, the execution time is recorded before the batch is applied.
        OperationExecutionTimes.setOperationExecutionTime(context, "getNearby");
        try {
            context.getContentResolver().applyBatch("com.tellerix.android.foursquare.provider", cpo);
        } catch (RemoteException e) {
            Log.d(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Passes -1 as the maximum file size on to the full overload, which hands it to
     * FacebookWebAPI.getBitmap.
     */
    public static boolean downloadBitmap(Context context, String ID, String imageURL, String uriPath, boolean addMediaFileEntry) {
        return downloadBitmap(context, ID, imageURL, uriPath, addMediaFileEntry, -1);
    }

    /**
     * Returns true if download was successful, otherwise false
     * @param context the context
     * @param ID the place ID
     * @param imageURL the URL of the image to download
     * @param uriPath the content path the image is stored under
     * @param addMediaFileEntry add a media file database entry for this downloaded file
     * @param maximumFileSize the maximum file size the downloaded file can be
     */
    public static boolean downloadBitmap(Context context, String ID, String imageURL, String uriPath, boolean addMediaFileEntry, long maximumFileSize) {
        OutputStream outStream = null;
        boolean isAlreadyLocked;
        boolean retValue = false;

        // Build Uri
        Uri uri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.tellerix.android.foursquare.provider")
            .path(uriPath)
            .build();

        // Attempt To Download File
        LockStatus status = DownloadLockManager.query(context, uri);
        // Records whether the lock was already held before this call, before waitAndLock changes
        // the lock state.
        isAlreadyLocked = LockStatus.ALREADY_LOCKED == status ? true : false;

        status = DownloadLockManager.waitAndLock(context, uri);
        // Any outcome other than LOCK_CREATED means this call holds no lock, so it returns false
        // without touching the file.
        if (status != LockStatus.LOCK_CREATED) {
            retValue = false;
        }
        else if (isAlreadyLocked) {
            DownloadLockManager.unlock(context, uri);
            retValue = true;
        }
        else {
            // Only a caller that found the URI unlocked downloads. The finally block closes the
            // stream, releases the lock and notifies observers on every exit from the try,
            // including the early false returns.
            try {
                // Open Stream
                outStream = context.getContentResolver().openOutputStream(uri, "rw");

                // Download Image
                Bitmap bitmap = FacebookWebAPI.getBitmap(imageURL, maximumFileSize);
                if (bitmap == null) {
                    return false;
                }

                // Store the image as JPEG
                if (outStream != null && bitmap != null) {
                    // Quality 100 is the top of Bitmap.compress's 0–100 range. A false return from
                    // compress ends the method with false before recycle is reached.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
                        return false;
                    }
                    bitmap.recycle();
                    bitmap = null;
                }
                // The media row is inserted only after neither the download step nor the compress
                // step has returned false.
                if (addMediaFileEntry) {
                    addMediaFileDBEntry(context, ID, imageURL, uriPath);
                }
                retValue = true;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not store file", e);
                retValue = false;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                    }
                }

                DownloadLockManager.unlock(context, uri);
                // Observers of the content URI are notified after the lock is released, on success
                // and failure alike.
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return retValue;
    }

    /**
     * Inserts a media-file row under the content URI built from uriPath. Its created and modified
     * times are both the current local time as a four-digit year followed by two digits each for
     * month, day, hour, minute and second, 14 characters in all.
     */
    private static void addMediaFileDBEntry(Context context, String ID, String imageURL, String uriPath) {

        ContentValues newMediaEntry = new ContentValues();
        newMediaEntry.put("place_id", ID);
        newMediaEntry.put("photo_url", imageURL);
        newMediaEntry.put("media_uri", uriPath);
        Time currTime = new Time();
        currTime.setToNow();
        String currTimeStr = currTime.format("%Y%m%d%H%M%S");
        newMediaEntry.put("created_time",  currTimeStr);
        newMediaEntry.put("modified_time", currTimeStr);

        // Now add it to the media URI for this path
        Uri uri = UriUtils.build(uriPath, null);
        context.getContentResolver().insert(uri, newMediaEntry);
    }

    /**
     * Sets modified_time on mediaFile to the current time in the same 14-character format as
     * addMediaFileDBEntry and also writes place_id as ID. The update passes no selection, so the
     * rows changed are whatever the provider resolves from mediaFile.
     */
    public static void updateMediaFileDBTimeStamp(Context context, String ID, Uri mediaFile) {
        ContentValues values = new ContentValues();
        Time currTime = new Time();
        currTime.setToNow();
        String currTimeStr = currTime.format("%Y%m%d%H%M%S");
        values.put("place_id",      ID);
        values.put("modified_time", currTimeStr);
        context.getContentResolver().update(mediaFile, values, null,null);
    }

    /**
     * Returns true only when the first row of the result has a photo_url equal to imageURL; an
     * empty or null cursor gives false. ID is passed as the query's selection string.
     */
    public static boolean matchMediaFileDBURL(Context context, String ID, Uri mediaFile, String imageURL) {
        boolean retValue = false;
        Cursor cursor;
        cursor = context.getContentResolver().query(mediaFile, null, ID, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // imageURL must be non-null, since equals is called on it; a null stored photo_url
            // simply compares unequal.
            retValue = imageURL.equals(cursor.getString(cursor.getColumnIndex("photo_url")));
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            retValue = false;
        }
        return retValue;
    }

}
