package com.tellerix.android.facebook.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.util.CryptoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Manager class that deals with image downloads.
 * Schedules, queries and cancels downloads through the downloader content provider
 * and reads the downloaded images back from it.
 */
public class ImageDownloadManager {
	
	private static final String TAG = ImageDownloadManager.class.getSimpleName();

	/**
	 * Indicates the download is finished succesfully
	 */
	public static final int DOWNLOAD_STATUS_FINISHED = 1;
	
	/**
	 * Indicates the given URL has been scheduled for download.
	 */
	public static final int DOWNLOAD_STATUS_SCHEDULED = 0;
	
	/**
	 * Indicates an error has occured. The error cause is reported instead by getDownloadStatus. 
	 */
	public static final int DOWNLOAD_STATUS_ERROR = -1;
	
	/**
	 * Download error. The URL is not in a valid format. 
	 */
	public static final int DOWNLOAD_ERROR_INVALID_URL = -1;

	/**
	 * Download error. The download was not possible.
	 */
	public static final int DOWNLOAD_ERROR_CANNOT_DOWNLOAD = -2;	
	
	/**
	 * Download error. The max size set for this request has been exceeded.
	 */
	public static final int DOWNLOAD_ERROR_MAX_SIZE = -3;

	/**
	 * Download error. Internal error. Cannot save the file to the filesystem.
	 */
	public static final int DOWNLOAD_ERROR_CANNOT_SAVE_IN_FILESYSTEM = -4;

	/**
	 * Download error. Cannot compress the image.
	 */
	public static final int DOWNLOAD_ERROR_CANNOT_COMPRESS = -5;
	
	/**
	 * Download error. The download was cancelled.
	 */
	public static final int DOWNLOAD_ERROR_CANCEL = -6;
	
	/**
	 * Download error. The URL was not found. Cannot download it.
	 */
	public static final int DOWNLOAD_ERROR_NOT_FOUND = -10;
	
	/**
	 * The download has failed due to network connectivity issues
	 */
	public static final int DOWNLOAD_NETWORK_CONNECTIVITY_LOST = -11;

	/**
	 * The default expiry time for a downloaded image (5 days).
	 */
	public static final long DEFAULT_EXPIRY_TIME = (1000 * 60 * 60 * 24 * 5);			// 5 days
	
	/**
	 * Very low priority for image download
	 */
	public static final int DOWNLOAD_PRIORITY_VERY_LOW = 0;
	
	/**
	 * Low priority for image download
	 */
	public static final int DOWNLOAD_PRIORITY_LOW = 25;
	
	/**
	 * Default priority for image download
	 */
	public static final int DOWNLOAD_PRIORITY_NORMAL = 50;
	
	/**
	 * High priority for image download
	 */
	public static final int DOWNLOAD_PRIORITY_HIGH = 75;
	
	/**
	 * Very high priority for image download
	 */
	public static final int DOWNLOAD_PRIORITY_VERY_HIGH = 100;

	/**
	 * The value of this column is the identifier of a scheduled download.
	 */
	public static final String DOWNLOAD_SERVICE_IDENTIFIER = "identifier";

	/**
	 * The value of this column represents the priority of a download.
	 */
	public static final String DOWNLOAD_PRIORITY = "priority";


	private Context mContext;

	/**
	 * Constructor for ImageDownloadManager
	 * 
	 * @param ctx
	 */
	public ImageDownloadManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Requests the download of an image. 
	 * Automatically determines if the download should be done or if it already exists in cache.
	 * 
	 * @param url The URL to download
	 * @param handler The {@link BitmapDownloadCallback} that will get invoked when the download is complete.
	 * 
	 * @return A UUID which represents the request, or null if the request was answered at once. 
	 */
	public String getBitmap(String url, BitmapDownloadCallback handler) {
		// Expiry is now plus 5 days; 1000*60*60*24*5 = 432,000,000 ms still fits in an int before
		// it is widened to long. No size limit is sent.
		return getBitmap(url, handler, null, System.currentTimeMillis() + DEFAULT_EXPIRY_TIME, DOWNLOAD_PRIORITY_NORMAL);
	}
	
	/**
	 * Requests the download of an image. 
	 * Automatically determines if the download should be done or if it already exists in cache.
	 * 
	 * @param url The URL to download
	 * @param handler The {@link BitmapDownloadCallback} that will get invoked when the download is complete.
	 * @param priority The download priority
	 * 
	 * @return A UUID which represents the request, or null if the request was answered at once. 
	 */
	public String getBitmap(String url, BitmapDownloadCallback handler, int priority) {
		return getBitmap(url, handler, null, System.currentTimeMillis() + DEFAULT_EXPIRY_TIME, priority);
	}

	/**
	 * Requests the download of an image. 
	 * Automatically determines if the download should be done or if it already exists in cache.
	 * 
	 * @param url The URL to download
	 * @param handler The {@link BitmapDownloadCallback} that will get invoked when the download is complete.
	 * @param maxSize The maximum allowed size for this download
	 * @param expiry The time at which the download will expire.
	 * 
	 * @return A UUID which represents the request, or null if the request was answered at once. 
	 */
	public String getBitmap(String url, BitmapDownloadCallback handler, Long maxSize, Long expiry) {
		return getBitmap(url, handler, maxSize, expiry, DOWNLOAD_PRIORITY_NORMAL);
	}

	/**
	 * Requests the download of an image. 
	 * Automatically determines if the download should be done or if it already exists in cache.
	 * 
	 * @param url The URL to download
	 * @param handler The {@link BitmapDownloadCallback} that will get invoked when the download is complete.
	 * @param maxSize The maximum allowed size for this download
	 * @param expiry The time at which the download will expire.
	 * @param priority The download priority
	 * 
	 * @return A UUID which represents the request, or null if the request was answered at once. 
	 */
	public String getBitmap(String url, BitmapDownloadCallback handler, Long maxSize, Long expiry, Integer priority) {
		Log.d(TAG,"getBitmap");
		// For a failed download getDownloadStatus returns the error_cause column rather than -1,
		// so the negative checks below compare against the DOWNLOAD_ERROR_* codes.
		int status = getDownloadStatus(url);
		Log.d(TAG,"Inside getBitmap() getDownloadStatus(url)= " + status);
		
		// if the download is unknown or was interrupted, schedule it again.
		if (status == ImageDownloadManager.DOWNLOAD_ERROR_NOT_FOUND || status == ImageDownloadManager.DOWNLOAD_NETWORK_CONNECTIVITY_LOST) {
		} else if (status == DOWNLOAD_STATUS_FINISHED) {
			// file exists, fetch the bitmap
			DownloadContentObserver obs = new DownloadContentObserver(null, UriUtils.build("downloader/").appendPath(url).build(), handler, null);
			// This observer is never registered. It only reads the already downloaded file through
			// the provider.
			Bitmap localBmp = obs.getCachedBitmap();
			
			// cache might have been erased in background
			if (localBmp == null) {
				// The failure reason here is 1 (DOWNLOAD_STATUS_FINISHED) and no values are
				// attached, so getUrl and getUUID return null and getPriority returns
				// DOWNLOAD_PRIORITY_NORMAL.
				BitmapDownloadException exc = new BitmapDownloadException(null, status);
				handler.onFailure(exc);	
			} else {
				handler.onSuccess(localBmp);
			}
			// A null return tells the caller the callback has already run, on the calling thread.
			return null;
			
		} else if (status < 0) {
			// Every other negative status is reported at once and not rescheduled.
			BitmapDownloadException exc = new BitmapDownloadException(null, status);
			handler.onFailure(exc);
			return null;
		}

		// Reached for NOT_FOUND, NETWORK_CONNECTIVITY_LOST and any non-negative status other than
		// FINISHED, which includes an already scheduled download.
		ContentValues values = new ContentValues();
		// Stored URL-encoded; getDownloadStatus encodes the same way and onChange decodes it back.
		values.put("url", URLEncoder.encode(url));
		values.put(DOWNLOAD_PRIORITY, priority);
		// Null or -1 means no limit. The key is then left out, so getMaxSize on a failure returns
		// null; expiry follows the same rule.
		if (maxSize != null && maxSize != -1) {
			values.put("size", String.valueOf(maxSize));
		}
		if (expiry != null && expiry != -1) {
			values.put("expiry_date", String.valueOf(expiry));
		}
		// The last path segment of the returned URI is the request identifier, and the observer
		// listens on this same URI.
		Uri uri = mContext.getContentResolver().insert(UriUtils.build("downloader/download/schedule/").build(), values);
		String identifier = uri.getLastPathSegment();
		// Added after scheduling so that the start request and any BitmapDownloadException built
		// from these values carry the identifier.
		values.put(DOWNLOAD_SERVICE_IDENTIFIER, identifier);
		
		// The observer's own URI points at the file for this URL, which it reads on completion.
		// That URI differs from the schedule URI it is registered on.
		DownloadContentObserver obs = new DownloadContentObserver(null, UriUtils.build("downloader/").appendPath(url).build(), handler, values);
		// Registered before the start insert so that a change notified as soon as the download
		// starts is not missed.
		mContext.getContentResolver().registerContentObserver(uri, false, obs);
		
		Log.d(TAG, "Registering uri " + uri + " ::: " + values );
		mContext.getContentResolver().insert(UriUtils.build("downloader/download/start/").build(), values);
		return identifier;
	}
	
	/**
	 * This is a content observer that is used to check the completion of a given operation 
	 *
	 */
	public class DownloadContentObserver extends ContentObserver {

		private Uri mUri;
		private BitmapDownloadCallback mCallback;
		private ContentValues mValues;
		
		/**
		 * With a null Handler, ContentObserver delivers onChange on a binder thread, so the
		 * callbacks from onChange do not run on the main thread. onChange needs non-null values,
		 * which only getBitmap's scheduling path supplies.
		 */
		public DownloadContentObserver(Handler handler, Uri uri, BitmapDownloadCallback cb, ContentValues values) {
			super(handler);
			mUri = uri;
			mCallback = cb;
			mValues = values;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			// Unregistered first so each request reports exactly once; later changes on the URI
			// are ignored.
			mContext.getContentResolver().unregisterContentObserver(this);
			
			// Invoked when the URL has been downloaded
			int status = getDownloadStatus(URLDecoder.decode(mValues.getAsString("url")));			
			Log.d(TAG,"Download finished with status " + status);
			// Any status but FINISHED, including a still scheduled one, is reported as a failure
			// carrying the request values.
			if (status != DOWNLOAD_STATUS_FINISHED) {	
				BitmapDownloadException exc = new BitmapDownloadException(mValues, status);
				mCallback.onFailure(exc);
			} else { 
				Log.d(TAG,"Getting the bitmap from hdd");
				Bitmap bmp = null;
				try{
					bmp = getBitmap();
				}catch (FacebookLib.BitmapAccessException e){
					Log.d(TAG,"Error getting the BMP from disk");
				}
				Log.d(TAG,"Got the bitmap from hd " + bmp);
				if (bmp == null) {
					// -100 marks a download reported finished whose file could not be read or
					// decoded. It is not one of the named error constants.
					BitmapDownloadException exc = new BitmapDownloadException(mValues, -100);
					mCallback.onFailure(exc);
				} else {
					mCallback.onSuccess(bmp);
				}				
			}			
		}		
		/**
		 * Never throws. Any read or decode failure yields null.
		 */
		public Bitmap getCachedBitmap() {
			Bitmap bmp = null;
			try{
				bmp = getBitmap();
			}catch (FacebookLib.BitmapAccessException e){
				Log.d(TAG,"Error getting the BMP from disk");
			}
			return bmp;	
		}
	    /**
	     * Returns null when the provider has no file, the descriptor is null or invalid, or
	     * decoding runs out of memory. Throws when the file is empty or cannot be decoded. The
	     * descriptor is closed on every path.
	     */
	    private Bitmap getBitmap() throws FacebookLib.BitmapAccessException {
	        Bitmap bmp = null;
	        ParcelFileDescriptor parcelFileDescriptor = null;
	        try {
          		parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(mUri, "r");
          		if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor().valid()) {
          			// A zero-length file is reported as an error instead of being handed to the
          			// decoder.
          			if (parcelFileDescriptor.getStatSize() > 0) {
          				bmp = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());         				
              			if (bmp == null) {
              				throw new FacebookLib.BitmapAccessException("Unable to decode " + mUri.toString() + " of size " + parcelFileDescriptor.getStatSize());
              			}
          			} else {
          				throw new FacebookLib.BitmapAccessException("Invalid file descriptor for  " + mUri.toString() + " of size " + parcelFileDescriptor.getStatSize());
          			}
          		}
          	} catch (FileNotFoundException f) {
          		Log.d(TAG, "FileNotFound: " + mUri.toString());
          	} catch (OutOfMemoryError e) {
                // Caught so that an image too large to decode yields null instead of ending the
                // process.
                Log.e(TAG, "OutOfMemoryError: ", e);
          	} finally {
          		if (parcelFileDescriptor != null) {
          			try {
          				parcelFileDescriptor.close();
          			} catch (IOException e) {
          			}
          		}
          	}	
	        return bmp;
	    }
	}

	/**
	 * Gets the download status of a given url
	 * 
	 * @param url The URL in question
	 * 
	 * @return The download status
	 */
	public int getDownloadStatus(String url) {
		Log.d(TAG,"getDownloadStatus");
		// The encoded URL travels as the selection string, in the same form getBitmap stores under
		// "url".
		Cursor cursor = mContext.getContentResolver().query(UriUtils.build("downloader/status/").build(), null, URLEncoder.encode(url), null, null);
		
		try { 
			if (cursor != null && cursor.moveToFirst()) {
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				// DOWNLOAD_STATUS_ERROR and DOWNLOAD_ERROR_INVALID_URL share the value -1, so a
				// returned -1 means the error cause, not the status.
				if (status < 0) {
					status = cursor.getInt(cursor.getColumnIndex("error_cause"));
				}
				return status;
			} else {
				// A null cursor or no row gives NOT_FOUND, which makes getBitmap schedule the
				// download.
				return DOWNLOAD_ERROR_NOT_FOUND;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}	
	
	/**
	 * Cancels an ongoing download
	 * 
	 * @param url The url in question
	 * @param uuid The UUID to cancel
	 */
	public void cancelDownload(String url, String uuid) {
		Log.d(TAG,"cancelDownload");
		// The identifier goes as the selection and the URL as the only selection argument. Here
		// the URL is sent as given, not URL-encoded.
		mContext.getContentResolver().delete(UriUtils.build("downloader/cancel/").build(), uuid, new String[]{url});
	}
	
	/**
	 * Clean the image cache
	 */
	public void clean() {
		Log.d(TAG,"clean");
		mContext.getContentResolver().delete(UriUtils.build("downloader/clean/").build(), null, null);
	}

	/**
	 * Deletes a file from the cache
	 * @param url The url to delete
	 */
	public void delete(String url) {
		Log.d(TAG,"delete");
		mContext.getContentResolver().delete(UriUtils.build("downloader/delete/").build(), null, new String[]{url});
	}
	
	/**
	 * This method retrieves the bitmap path from the URL that was downloaded
	 * 
	 * @param ctx
	 * @param url
	 * @return the bitmap path
	 */
	public static String getDownloadPath(Context ctx, String url){
		// The hash is taken over the raw, unencoded URL.
		String md5 = CryptoUtils.md5(url);
		return getDownloadPathFromIdentifier(ctx, md5);
	}
	
	/**
	 * This method retrieves the bitmap path from the md5 sum that was downloaded
	 * 
	 * @param ctx
	 * @param md5
	 * @return the bitmap path
	 */
	public static String getDownloadPathFromIdentifier(Context ctx, String md5){
		// Files are spread over subdirectories named after the first two characters of the hash.
		return ctx.getFilesDir().getPath() + "/downloader/"+md5.substring(0, 2)+"/"+md5;
	}
	/**
	 * This method retrieves an array of bitmap paths from a list of md5 sums that was downloaded
	 * 
	 * @param ctx
	 * @param md5sums
	 * @return a list of bitmap paths
	 */
	public static String[] getDownloadPathForIdentifiers(Context ctx, String[] md5sums){
		// Same layout as getDownloadPathFromIdentifier; for example, an identifier starting "3f"
		// maps to <files>/downloader/3f/<identifier>. Each identifier needs at least two
		// characters. The output matches the input index by index, and an empty array gives an
		// empty array.
		String[] paths = new String[md5sums.length];
		
		String mainPath = ctx.getFilesDir().getPath() + "/downloader/";
		
		for (int i=0;i<md5sums.length;++i)
			paths[i] = mainPath+md5sums[i].substring(0, 2)+"/"+md5sums[i];
		return paths;
	}
	
	/**
	 * Retry policy for image downloads.
	 */
	public static interface ImageRetryPolicy {
		/**
		 * @return the next waiting period, in millis
		 */
		public long getNextWaitingPeriod();
		
		/**
		 * @return the number of retries left
		 */
		public int getRetriesLeft();
		
		/**
		 * Decreases the retry counter.
		 * @return The remaining retries
		 */
		public long consumeRetry();		
	}
	
	/**
	 * Callback interface used for notification of download completion. 
	 *
	 */
	public interface BitmapDownloadCallback {

		/**
		 * This method is called when the download has been successful.
		 * 
		 * @param bmp The bitmap that was downloaded.
		 */
		public void onSuccess(Bitmap bmp);
		
		/**
		 * This method is called when the download has failed.
		 * 
		 * @param exc The {@link BitmapDownloadException} containing the details.
		 */
		public void onFailure(BitmapDownloadException exc);
	}

	/**
	 * Values are null for failures found on a cache hit or on the early error path. The getters
	 * then return null, or the normal priority.
	 */
	public class BitmapDownloadException extends Exception {
		
		private ContentValues mValues;
		private int mReason;
		
		/**
		 * Constructor for BitmapDownloadException
		 * 
		 * @param values
		 * @param fail
		 */
		public BitmapDownloadException(ContentValues values, int fail) {
			this.mValues = values;
			this.mReason = fail;
		}
		
		/**
		 * Gets the failure reason
		 * @return The failure reason
		 */
		public int getFailureReason() {
			return mReason;
		}
		
		/**
		 * Gets the url that was being downloaded
		 * @return The URL that was downloading
		 */
		public String getUrl(){
			return mValues != null && mValues.containsKey("url") ? URLDecoder.decode(mValues.getAsString("url")) : null;
		}
		
		/**
		 * Retrieves the UUID that was being downloaded
		 * 
		 * @return The UUID that was being downloaded
		 */
		public String getUUID() {
			return mValues != null && mValues.containsKey(DOWNLOAD_SERVICE_IDENTIFIER) ? mValues.getAsString(DOWNLOAD_SERVICE_IDENTIFIER) : null;
		}
		
		/**
		 * Gets the maximum size that was being allowed for the download
		 * 
		 * @return The maximum size that was being allowed
		 */
		public Long getMaxSize() {
			// getBitmap stores the size as a string; ContentValues.getAsLong parses it back.
			return mValues != null && mValues.containsKey("size") ? mValues.getAsLong("size") : null;
		}
		
		/**
		 * Retrieves the expiry time for the downloaded bytes
		 * 
		 * @return The expiry time
		 */
		public Long getExpiryTime() {
			return mValues != null && mValues.containsKey("expiry_date") ? mValues.getAsLong("expiry_date") : null;
		}
		
		/**
		 * Retrieves the download priority
		 * 
		 * @return The download priority
		 */
		public int getPriority() {
			return mValues != null && mValues.containsKey(DOWNLOAD_PRIORITY) ? mValues.getAsInteger(DOWNLOAD_PRIORITY) : DOWNLOAD_PRIORITY_NORMAL;
		}

		@Override
		public Throwable getCause() {
			return new Throwable() {
			};
		}
	}

}
