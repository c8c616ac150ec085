/*
 * Gives the rest of the app one per-context entry point to venue data. getFourSquareLib gets an
 * auth token from the account manager and returns a cached instance; its methods either call
 * FourSquareWebAPI directly or read and refresh rows through the content provider. Instances sit
 * in a static weak map keyed by context, while the OAuth token lives statically in
 * FourSquareWebAPI, so every instance shares one login; an observer on the provider's logout URI
 * clears both. Bitmaps are fetched on a shared thread pool: each task first tries the provider's
 * on-disk copy, downloads only when that yields nothing, then reports through a callback.
 */
package com.tellerix.android.foursquare.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.DownloadLockManager;
import com.tellerix.android.facebook.util.tracer.TracerContextWrapper;
import com.tellerix.android.foursquare.data.FourSquareWebAPI;
import com.tellerix.android.foursquare.data.FourSquareWebAPIException;
import com.tellerix.android.foursquare.data.RefreshFourSquareData;
import com.tellerix.android.foursquare.provider.INQFourSquareContract;
import com.tellerix.android.foursquare.util.UriUtils;
import com.tellerix.android.util.LocationException;
import com.tellerix.android.util.LocationUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * This class serves as the interface between other app features and the
 * FourSquare data.
 */
public class FourSquareLib {
    public static final String TAG = FourSquareLib.class.getSimpleName();

    private Context mContext;

    /**
     * Match codes for sURIMatcher; isVenuePhotoUri compares against VENUE_PHOTO to decide whether
     * a bitmap's URL and timestamp are tracked in the media-file database.
     */
    private static final int VENUE_PHOTO = 10; // a Venue Photo
    private static final int VENUE_CAT = 20; // a Venue Category
    private static final int HERENOW = 30; // a Herenow

    /**
     * The root starts as NO_MATCH, so any provider URI outside the three patterns below matches as
     * NO_MATCH.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Each pattern ends in a single * segment, so venue/photo/abc matches while a deeper path
        // such as venue/photo/a/b does not.
        sURIMatcher.addURI("com.tellerix.android.foursquare.provider", "venue/photo/*",
                VENUE_PHOTO);
        sURIMatcher.addURI("com.tellerix.android.foursquare.provider",
                "venue/category/*", VENUE_CAT);
        sURIMatcher.addURI("com.tellerix.android.foursquare.provider",
                "venue/herenow/*", HERENOW);
    }

    /**
     * Keys are held weakly so a finished context can be collected; values are WeakReferences too,
     * so a lib held only by this map can vanish, which findInstance treats the same as no entry.
     */
    private static final WeakHashMap<Context, WeakReference<FourSquareLib>> sInstancesByContext = new WeakHashMap<Context, WeakReference<FourSquareLib>>();
    /**
     * Assigned only while null, by getFourSquareLib, and kept afterwards; being static, one logout
     * notification clears the instances of every context.
     */
    private static ContentObserver sLogoutListener = null;

    /**
     * Returns the cached lib for ctx or creates and caches one, and returns null for a null ctx. A
     * non-empty token is installed in the static FourSquareWebAPI on both paths (findInstance does
     * it on a hit), so the last caller's token wins for all instances. Synchronized on the class
     * like findInstance and deleteAllInstances, so the map is never changed by two threads at
     * once.
     */
    public static synchronized FourSquareLib getInstance(Context ctx,
            String oAuthToken) {
        FourSquareLib retLib = null;

        if (ctx == null) {
            return null;
        }

        retLib = findInstance(ctx, oAuthToken);

        if (retLib == null) {
            // The new lib keeps a TracerContextWrapper around ctx, but the map is keyed by the raw
            // ctx so later lookups with the same context still hit.
            retLib = new FourSquareLib(new TracerContextWrapper(ctx));
            FourSquareLib.sInstancesByContext.put(ctx,
                    new WeakReference<FourSquareLib>(retLib));
            // A null or empty token leaves any existing shared token in place rather than clearing
            // it.
            if (!TextUtils.isEmpty(oAuthToken)) {
                FourSquareWebAPI.setToken(oAuthToken);
            }
        }

        return retLib;
    }

    /**
     * Get the FourSquare library instance for a context, authenticating with
     * the stored account when needed.
     * 
     * @param ctx
     *            - The android context associated with this library
     * @return The FourSquareLib instance.
     * @throws AuthenticationFailure
     */
    public static FourSquareLib getFourSquareLib(Context ctx) throws AuthenticationFailure {
        
        if (ctx == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        if (sLogoutListener == null) {
            // Created with a null Handler, so onChange runs on whichever thread the resolver
            // notifies from; its only action is to drop the shared token and every cached
            // instance.
            sLogoutListener = new ContentObserver(null) {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onChange(boolean selfChange) {
                    Log.d(TAG, "LogoutFS: Cleaning contexts");
                    FourSquareLib.deleteAllInstances();
                }
            };
            
            
            Uri logoutUri = new Uri.Builder().scheme("content")
            .authority("com.tellerix.android.foursquare.provider").path("logout/")
            .build();
            
            ctx.getContentResolver().registerContentObserver(
            		logoutUri,
                    false, sLogoutListener);
        }

        FourSquareLib retLib = findInstance(ctx, null);

        // A cached instance with a non-empty shared token is returned as it is, skipping the
        // account manager round trip.
        if ((retLib != null) && retLib.isAuthenticated()) {
            // NO-OP
        } else {
            boolean savedToken = true;
            AccountManager am = AccountManager
                    .get(ctx.getApplicationContext());

            if (am == null) {
                return null;
            }

            // Only the first account of this type is used; with no account, the else branch hands
            // back an unauthenticated instance instead of failing.
            Account[] accts = am
                    .getAccountsByType("com.tellerix.android.foursquare");

            if (accts.length == 0) {
                savedToken = false;
            }

            if (savedToken) {
                String authToken = null;

                // Every optional argument is null, so no Activity is supplied for a login prompt,
                // and getResult below blocks the calling thread until the authenticator answers.
                AccountManagerFuture<Bundle> futureBundle = am.getAuthToken(
                        accts[0], "com.tellerix.android.foursquare", null,
                        null, null, null);
                try {
                    Bundle b = futureBundle.getResult();
                    authToken = b
                            .getString(AccountManager.KEY_AUTHTOKEN);

                    // A null token in the bundle still yields an instance, but isAuthenticated
                    // reports false for it because getInstance skips setToken on empty input.
                    retLib = getInstance(ctx, authToken);
                } catch (OperationCanceledException e) {
                    throw new AuthenticationFailure(
                            "Authentication cancelled", e);
                } catch (AuthenticatorException e) {
                    throw new AuthenticationFailure(
                            "Authenctication Failure: " + e.getMessage(), e);
                } catch (IOException e) {
                    throw new AuthenticationFailure(
                            "Authenctication Failure: " + e.getMessage(), e);
                } catch (Exception e) {
                    // The catch-all also wraps runtime failures such as a null result bundle, so
                    // callers only ever see AuthenticationFailure from this block.
                    throw new AuthenticationFailure(
                            "Authentication Failure: " + e.getMessage(), e);
                }
            } else {
                // An existing but unauthenticated instance is kept; a new one is made only when
                // none is cached for ctx.
                if (retLib == null) {
                    retLib = getInstance(ctx, null);
                }
            }
        }
        return retLib;
    }

    private FourSquareLib(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns null both when ctx is absent from the map and when its WeakReference has been
     * cleared; on a hit it also installs a non-empty oAuthToken as the shared token.
     */
    private static synchronized FourSquareLib findInstance(Context ctx,
            String oAuthToken) {
        FourSquareLib retLib = null;

        if (ctx == null) {
            return null;
        }

        if (FourSquareLib.sInstancesByContext.containsKey(ctx)) {
            if ((FourSquareLib.sInstancesByContext.get(ctx) != null)
                    && (FourSquareLib.sInstancesByContext.get(ctx).get() != null)) {
                if (!TextUtils.isEmpty(oAuthToken)) {
                    FourSquareWebAPI.setToken(oAuthToken);
                }
                retLib = FourSquareLib.sInstancesByContext.get(ctx).get();
            }
        }

        return retLib;
    }

    private static synchronized void deleteAllInstances() {
        // The shared token is cleared first, so any instance a caller still holds reports
        // isAuthenticated false afterwards.
        FourSquareWebAPI.setToken(null);
        sInstancesByContext.clear();
    }

    /**
     * Reads the shared static token, so every instance gives the same answer whichever context it
     * came from.
     */
    public boolean isAuthenticated() {
        if (TextUtils.isEmpty(FourSquareWebAPI.getToken())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes the current token from the AccountManager cache, so the next getAuthToken in
     * getFourSquareLib must go back to the authenticator, then forgets every local instance; ctx
     * must be non-null.
     */
    public static void invalidateAuthentication(Context ctx) {

        String authToken = FourSquareWebAPI.getToken();
        AccountManager am = AccountManager.get(ctx
                .getApplicationContext());

        if (am != null) {
            am.invalidateAuthToken("com.tellerix.android.foursquare",
                    authToken);
        }
        deleteAllInstances();
    }

    /**
     * Hands the network refresh of the stored nearby rows to RefreshFourSquareData, using this
     * lib's wrapped context.
     */
    public void refreshNearby() throws IOException, AuthenticationFailure,
    FourSquareWebAPIException, LocationException, NullPointerException {

        RefreshFourSquareData.refreshNearby(mContext);
    }

    public FourSquareObjects getNearby() throws IOException,
    AuthenticationFailure, LocationException, FourSquareWebAPIException {
        return getNearby(INQFourSquareContract.DATA_NO_FLAGS);
    }

    /**
     * dataflags is a bit set. With DATA_NO_CACHE set, venues come straight from venuesExplore at
     * the last known location and the provider is bypassed; otherwise DATA_FORCE_REFRESH first
     * refreshes the stored rows, and then the nearby URI is queried. Example: DATA_NO_FLAGS takes
     * the provider branch with no refresh.
     */
    public FourSquareObjects getNearby(short dataflags) throws IOException,
    AuthenticationFailure, LocationException, FourSquareWebAPIException, NullPointerException {

        FourSquareObjects objects = null;

        if ((INQFourSquareContract.DATA_NO_CACHE & dataflags) > 0) {

            LocationUtils lu = LocationUtils.getInstance(mContext);
            // The last known location supplies the explore centre; zeros and nulls fill every
            // other venuesExplore argument.
            Location l = lu.getLastLocation();

            try {
                objects = new FourSquareObjects(FourSquareWebAPI.venuesExplore(
                        mContext, l.getLatitude(), l.getLongitude(), 0, 0, 0, 0, null, null, 0, null));
            } catch (NullPointerException e) {
                objects = new FourSquareObjects(FourSquareWebAPI.venuesExplore(
                        mContext, l.getLatitude(), l.getLongitude(), 0, 0, 0, 0, null, null, 0, null));
            } catch (FourSquareWebAPIException e) {

                // Retry once only for reason code 0
                switch (e.getReasonCode()) {
                case 0:
                    objects = new FourSquareObjects(FourSquareWebAPI.venuesExplore(
                            mContext, l.getLatitude(), l.getLongitude(), 0, 0, 0, 0, null, null, 0, null));
                    break;
                default:
                    // Any other reason code propagates unchanged; a second failure on code 0
                    // propagates as well, because the retry runs outside the try.
                    throw e;
                }
            }

        } else {
            if ((INQFourSquareContract.DATA_FORCE_REFRESH & dataflags) > 0) {
                RefreshFourSquareData.refreshNearby(mContext);
            }
            Uri uri = UriUtils.buildNearbyUri();
            // The cursor is not closed here; it is handed on inside the returned
            // FourSquareObjects.
            Cursor newSpecial = mContext.getContentResolver().query(uri,
                    null, null, null, null);

            objects = new FourSquareObjects(newSpecial);
        }

        return objects;
    }

    public void putNearbyDetails(ContentValues[] nearbyDetails) {
        RefreshFourSquareData.putNearbyValues(mContext, nearbyDetails);
    }

    /**
     * Fetches details for venueIDs and sends one WIDGETACTION_TRIGGERED intent per ID to the
     * nearBy service class. If the fetch throws, stored photo URLs are read from the provider, a
     * VENUE_APIERROR intent is sent, and each per-venue intent then carries fallback values:
     * num_herenow_people -1, friends 0 and empty people text. venueIDs must be non-null, and on
     * the failure path it must contain at least one ID.
     */
    public void getVenueDetails(String[] venueIDs, Class<?> nearBy) {
        ContentValues[] venueDetails = null;
        // Final so the anonymous Intent subclasses below can read it; it stays empty unless the
        // detail fetch throws.
        final ContentValues venuePhotosValues = new ContentValues();

        try {
            venueDetails = RefreshFourSquareData.getVenueDetails(mContext,
                    venueIDs);
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            // Get saved photo values
            Uri venuePhotosUri = getBitmapUri("venue/photo/" + venueIDs[0]);

            final Cursor venuePhotosCursor = mContext.getContentResolver()
                    .query(venuePhotosUri, null, null, venueIDs, null);
            if (venuePhotosCursor != null) {
                // Positions before the first row so the moveToNext loop visits every row from the
                // start.
                venuePhotosCursor.moveToPosition(-1);
                while (venuePhotosCursor.moveToNext()) {
                    // Maps place_id to photo_url; when two rows share a place_id, the later row's
                    // URL wins.
                    venuePhotosValues.put(
                            venuePhotosCursor.getString(venuePhotosCursor
                                    .getColumnIndex("place_id")),
                                    venuePhotosCursor.getString(venuePhotosCursor
                                            .getColumnIndex("photo_url")));
                }
                venuePhotosCursor.close();
            }
            
            mContext.startService(new Intent(
                    "com.tellerix.inqfs.widgets.VENUE_APIERROR", null,
                    mContext, nearBy));
        }

        // With details present, vDetails is indexed by the same i, so it must hold at least as
        // many entries as venueIDs; the ID sent then comes from each entry's place_id, not from
        // venueIDs.
        for (int i = 0; i < venueIDs.length; i++) {
            // Copies into finals so the anonymous Intent initializers can capture them.
            final int ndx = i;
            final String[] vIDs = venueIDs;
            final ContentValues[] vDetails = venueDetails;
            final ContentValues vpValues = venuePhotosValues;
            if (vDetails == null) {
                // Each intent is an anonymous Intent subclass whose instance initializer adds the
                // extras before startService receives it.
                mContext.startService(new Intent(
                        "com.tellerix.inqfs.widgets.WIDGETACTION_TRIGGERED", null,
                        mContext, nearBy) {
                    {
                        putExtra("com.tellerix.inqfs.widgets.EXTRA_VENUE_ID",
                                vIDs[ndx]);
                        putExtra(
                                "com.tellerix.inqfs.widgets.EXTRA_VENUE_WIDGETUIACTION",
                                "com.tellerix.inqfs.widgets.ADD_VENUE_DETAILS");
                        Bundle b = new Bundle();
                        // Uses the stored photo URL for this ID when the fallback query found one,
                        // otherwise an empty string.
                        b.putString("photo_url", (vpValues
                                .containsKey(vIDs[ndx])) ? vpValues
                                        .getAsString(vIDs[ndx])
                                        : "");
                        b.putString("herenow_people", "");
                        b.putInt("num_herenow_people", -1);
                        b.putInt("num_herenow_friends", 0);
                        putExtra(
                                "com.tellerix.inqfs.widgets.EXTRA_VENUE_USERTEXT",
                                b);
                    }

                });
            }
            else {
                mContext.startService(new Intent(
                        "com.tellerix.inqfs.widgets.WIDGETACTION_TRIGGERED", null,
                        mContext, nearBy) {
                    {
                        putExtra("com.tellerix.inqfs.widgets.EXTRA_VENUE_ID",
                                vDetails[ndx]
                                        .getAsString("place_id"));
                        putExtra(
                                "com.tellerix.inqfs.widgets.EXTRA_VENUE_WIDGETUIACTION",
                                "com.tellerix.inqfs.widgets.ADD_VENUE_DETAILS");
                        Bundle b = new Bundle();
                        b.putString("photo_url",
                                vDetails[ndx]
                                        .getAsString("photo_url"));
                        b.putString("herenow_people",
                                vDetails[ndx]
                                        .getAsString("herenow_people"));
                        // Both counts are unboxed from getAsInteger, so every details entry must
                        // contain num_herenow_people and num_herenow_friends.
                        b.putInt("num_herenow_people", vDetails[ndx]
                                .getAsInteger("num_herenow_people"));
                        b.putInt("num_herenow_friends",
                                vDetails[ndx]
                                        .getAsInteger("num_herenow_friends"));
                        putExtra(
                                "com.tellerix.inqfs.widgets.EXTRA_VENUE_USERTEXT",
                                b);
                    }

                });
            }
        }
    }

    public String performVenueCheckin(String venueID, String userText,
            String broadcastFlag) throws IOException,
            FourSquareWebAPIException, NullPointerException {
        return performVenueCheckin(INQFourSquareContract.DATA_NO_FLAGS, venueID,
                userText, broadcastFlag);
    }

    /**
     * Makes the check-in call once and repeats it a single time only when the web API fails with
     * reason code 0; whatever the second call throws reaches the caller.
     */
    public String performVenueCheckin(short dataflags, String venueID,
            String userText, String broadcastFlag) throws IOException,
            FourSquareWebAPIException, NullPointerException {

        String checkinStatus = null;
        
        try {
            checkinStatus = FourSquareWebAPI.performVenueCheckin(venueID,
                    userText, broadcastFlag);
        } catch (FourSquareWebAPIException e) {
            switch (e.getReasonCode()) {
            case 0:
                checkinStatus = FourSquareWebAPI.performVenueCheckin(venueID,
                        userText, broadcastFlag);
                break;
            default:
                throw e;
            }
        }
        return checkinStatus;
    }

    public String performVenueTodo(String venueID, String userText)
            throws IOException, FourSquareWebAPIException, NullPointerException {
        return performVenueTodo(INQFourSquareContract.DATA_NO_FLAGS, venueID, userText);
    }

    /**
     * Same single retry on reason code 0 as performVenueCheckin, applied to the to-do call.
     */
    public String performVenueTodo(short dataflags, String venueID,
            String userText) throws IOException, FourSquareWebAPIException, NullPointerException {

        String todoStatus = null;

        try {
            todoStatus = FourSquareWebAPI.performVenueTodo(venueID, userText);
        } catch (FourSquareWebAPIException e) {
            switch (e.getReasonCode()) {
            case 0:
                todoStatus = FourSquareWebAPI.performVenueTodo(venueID,
                        userText);
                break;
            default:
                throw e;
            }
        }
        return todoStatus;
    }

    /**
     * venueIDs reach the provider as selection args on the nearby-specials URI; the resulting
     * cursor is wrapped, not closed.
     */
    public FourSquareObjects getVenueSpecials(String[] venueIDs)
            throws IOException, FourSquareWebAPIException {
        Uri uri = UriUtils.buildNearbySpecialsUri();
        Cursor newSpecial = mContext.getContentResolver().query(uri, null,
                null, venueIDs, null);

        return new FourSquareObjects(newSpecial);
    }

    /**
     * Any exception from the delete is logged and turned into false, so true only means the delete
     * returned without throwing.
     */
    public boolean deleteNearbyHerenowData() {

        boolean result = false;
        try {
            mContext.getContentResolver().delete(
                    UriUtils.buildNearbyHerenowUri(), null, null);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "failed to delete old Here Now data!", e);
        }

        return result;
    }

    public boolean deleteUnusedNearbyData() {

        return false;
    }
    
    //
    //
    // //////////////// SUPPORT FOR ASYNC BITMAPS
    // //////////////////////////////////////////////////////////
    public static class BitmapAccessException extends Exception {
        private static final long serialVersionUID = 1546849396707935312L;

        /**
         * getBitmapFromDisk throws this when a file is empty, cannot be decoded outside a download
         * lock, or runs out of memory while decoding.
         */
        BitmapAccessException(String message) {
            super(message);
        }
    }

    /**
     * Shared by all instances; a cached pool starts a new thread whenever none is idle, so
     * concurrent bitmap requests are never queued behind each other.
     */
    private static Executor sBitmapExecutor = Executors.newCachedThreadPool();

    /**
     * One method is called per getBitmapAsync request, from the task's done hook; onFailure
     * receives RESULT_UNKNOWN for every kind of failure.
     */
    public static interface BitmapDownloadCallback {
        public static final int RESULT_OK = 0;
        public static final int RESULT_UNKNOWN = 1;

        public void onSuccess(Bitmap b);

        public void onFailure(int error);
    }

    private Uri getBitmapUri(String path) {
        return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority("com.tellerix.android.foursquare.provider").path(path)
        .build();
    }
    
    private boolean isVenuePhotoUri(Uri u) {
        return (sURIMatcher.match(u) == VENUE_PHOTO);
    }

    /**
     * Passes a downloadLimit of -1 through to downloadBitmap unchanged.
     */
    public Future<Bitmap> getBitmapAsync(String ID, String path, String url, final ContentObserver handler) {
        return getBitmapAsync(ID, path, url, handler, -1);
    }

    public Future<Bitmap> getBitmapAsync(String ID, String path, String url,
            final BitmapDownloadCallback handler) {
        return getBitmapAsync(ID, path, url, handler, -1);
    }

    /**
     * Adapts a ContentObserver to the callback: success and failure both fire onChange(true), so
     * the observer learns only that the request finished, not whether it worked.
     */
    public Future<Bitmap> getBitmapAsync(String ID, String path, String url,
            final ContentObserver observer, long downloadLimit) {
        return getBitmapAsync(ID, path, url, new BitmapDownloadCallback() {

            @Override
            public void onSuccess(Bitmap b) {
                observer.onChange(true);
            }

            @Override
            public void onFailure(int error) {
                observer.onChange(true);
            }
        }, downloadLimit);
    }

    /**
     * Runs a FutureTask on the shared pool that yields a decoded bitmap or null, and whose done
     * hook reports to handler; the returned Future can also be waited on or cancelled. Example: a
     * venue photo whose stored URL differs from url skips the disk read, is downloaded, then read
     * back from disk.
     */
    public Future<Bitmap> getBitmapAsync(final String ID, final String path, 
            final String url, final BitmapDownloadCallback handler,
            final long downloadLimit) {

        final FutureTask<Bitmap> target;
        final Uri imageUri = getBitmapUri(path);

        target = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                Bitmap bitmap = null;
                
                boolean isAVenuePhoto = isVenuePhotoUri(imageUri);

                try {
                    // A venue photo's cached file is reused only when matchMediaFileDBURL confirms
                    // it belongs to the same url; other paths use whatever file the provider
                    // returns.
                    if (!isAVenuePhoto
                            || RefreshFourSquareData.matchMediaFileDBURL(
                                    mContext, ID, imageUri, url)) {
                        bitmap = getBitmapFromDisk(ID, imageUri);
                    }
                    if (bitmap != null) {
                        return bitmap;
                    } else if (RefreshFourSquareData.downloadBitmap(mContext, ID,
                            url, path, isAVenuePhoto, downloadLimit)) {
                        // After a successful download the bitmap is read back through the same
                        // provider URI.
                        bitmap = getBitmapFromDisk(ID, imageUri);
                    } else {
                        Log.e(TAG, "downloadBitmap failed");
                        return null;
                    }
                } catch (BitmapAccessException e) {
                    // An empty, undecodable or too-large file ends the task with null, which done
                    // reports as a failure.
                    bitmap = null;
                }

                if (bitmap == null) {
                    Log.e(TAG, "Bitmap not cached after download");
                    return null;
                }

                return bitmap;
            }
        }) {
            @Override
            protected void done() {
                Bitmap b = null;
                try {
                    b = get();
                    if (b != null) {
                        handler.onSuccess(b);
                        return;
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "ExecutionException", e);
                } catch (CancellationException e) {
                    Log.e(TAG, "CancellationException", e);
                }
                handler.onFailure(BitmapDownloadCallback.RESULT_UNKNOWN);
            }
        };
        sBitmapExecutor.execute(target);
        return target;
    }

    /**
     * Opens the provider file for imageUri and decodes it. Returns null when the file is missing
     * or its descriptor is unusable. An empty file is deleted and reported by throwing; a file
     * that fails to decode is handled the same way unless DownloadLockManager reports the URI
     * already locked, in which case null is returned and the file is left in place.
     */
    private Bitmap getBitmapFromDisk(String ID, Uri imageUri) 
    throws BitmapAccessException {

        Bitmap retVal = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        boolean alreadyLocked = false;

        try {

            parcelFileDescriptor = 
                mContext.getContentResolver()
                    .openFileDescriptor(imageUri, "r");

            if ((parcelFileDescriptor == null) ||
                    !parcelFileDescriptor.getFileDescriptor().valid()) {
                
                return null;
            }

            // Checked before decoding, so a decode failure while the URI is locked returns null
            // instead of deleting the entry.
            alreadyLocked = (DownloadLockManager.query(mContext, imageUri) ==
                DownloadLockManager.LockStatus.ALREADY_LOCKED);

            if (parcelFileDescriptor.getStatSize() > 0) {
                retVal = BitmapFactory.decodeFileDescriptor(
                    parcelFileDescriptor.getFileDescriptor());

                if ((retVal == null) && !alreadyLocked) {
                    // The venue ID is passed as the delete selection.
                    mContext.getContentResolver().delete(
                            imageUri, ID, null);
                    throw new BitmapAccessException(
                            "Unable to decode " + imageUri.toString() +
                            " of size " + parcelFileDescriptor.getStatSize());
                }
                
                /*
                 * If the bitmap was decoded without error, then update
                 * the last used timestamp of the venue photo.
                 */
                if (isVenuePhotoUri(imageUri) && (retVal != null)) {
                    RefreshFourSquareData.updateMediaFileDBTimeStamp(mContext,
                            ID, imageUri);
                }

            } else {
                // Reached when getStatSize is 0, or -1 for a descriptor that is not a regular
                // file; the entry is removed whatever the lock state.
                mContext.getContentResolver().delete(imageUri, ID, null);
                throw new BitmapAccessException("Invalid file descriptor for  "
                        + imageUri.toString() + " of size "
                        + parcelFileDescriptor.getStatSize());

            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFound: " + imageUri.toString());
            return null;
        } catch (OutOfMemoryError E) {
            Log.e(TAG, "OutOfMemoryError: ", E);
            throw new BitmapAccessException("Note enough memory to decode "
                    + imageUri.toString() + " of size "
                    + parcelFileDescriptor.getStatSize());
        } finally {
            // Closes the descriptor on every path, including the early null return and every
            // throw; a failing close is ignored.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException E) {
                    // no-op
                }
            }
        }
        return retVal;
    }

    // //////////////// END FOR ASYNC BITMAPS
    // //////////////////////////////////////////////////////////
}
