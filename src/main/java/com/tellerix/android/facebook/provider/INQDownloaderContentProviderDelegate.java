/*
 * Routes content provider calls for downloader/ uris to an INQDownloader built over the shared
 * database. insert schedules or starts downloads, delete cancels, removes or cleans them, and
 * query reports status. openFile serves downloaded files by turning the uri's last segment into a
 * download path through ImageDownloadManager and opening that absolute path. The provider is
 * constructed directly with a context and database rather than by the system, and update does
 * nothing.
 */
package com.tellerix.android.facebook.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tellerix.android.facebook.data.INQDownloader;
import com.tellerix.android.facebook.data.INQFacebookFS;
import com.tellerix.android.facebook.util.ImageDownloadManager;

import java.io.FileNotFoundException;

public class INQDownloaderContentProviderDelegate extends ContentProvider {

	private static final String TAG = INQDownloaderContentProviderDelegate.class
			.getSimpleName();

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";

	private Context mContext;

	private INQDownloader mDownloader;

	/**
	 * Match codes run consecutively from DOWNLOADER_BASE_ID. Each must stay distinct because the
	 * switch statements below branch on them.
	 */
	private static final int DOWNLOADER_BASE_ID = 0;

	private static final int DOWNLOADER_DOWNLOAD_SCHEDULE = DOWNLOADER_BASE_ID;

	private static final int DOWNLOADER_DOWNLOAD_START = DOWNLOADER_BASE_ID + 1;

	private static final int DOWNLOADER_CANCEL = DOWNLOADER_BASE_ID + 2;

	private static final int DOWNLOADER_STATUS = DOWNLOADER_BASE_ID + 3;

	private static final int DOWNLOADER_DELETE = DOWNLOADER_BASE_ID + 4;
	
	private static final int DOWNLOADER_CLEAN = DOWNLOADER_BASE_ID + 5;

	private static final int DOWNLOADER_CLEAN_EXPIRED = DOWNLOADER_BASE_ID + 6;
	
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH) {
		{

			addURI("com.tellerix.android.facebook.provider",
					"downloader/download/schedule/",
					DOWNLOADER_DOWNLOAD_SCHEDULE);

			addURI("com.tellerix.android.facebook.provider",
					"downloader/download/start/",
					DOWNLOADER_DOWNLOAD_START);

			addURI("com.tellerix.android.facebook.provider",
					"downloader/cancel/",
					DOWNLOADER_CANCEL);

			addURI("com.tellerix.android.facebook.provider",
					"downloader/status/",
					DOWNLOADER_STATUS);

			addURI("com.tellerix.android.facebook.provider", "downloader/clean/",
					DOWNLOADER_CLEAN);

			addURI("com.tellerix.android.facebook.provider", "downloader/delete/",
					DOWNLOADER_DELETE);

		    addURI("com.tellerix.android.facebook.provider", "downloader/clean/expired",
		            DOWNLOADER_CLEAN_EXPIRED);			
		}
	};

	public INQDownloaderContentProviderDelegate(Context context, SQLiteDatabase mSQLiteDB) {
		mContext = context;
		// attachInfo with null provider info attaches the context to this provider instance, which
		// is created by hand here instead of being declared to the system.
		attachInfo(context, null);
		mDownloader = new INQDownloader(mContext, mSQLiteDB);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		Log.d(TAG, "delete: " + uri + " " + selection + " " + selectionArgs);

		// Unmatched uris, including the insert and status uris, return -1 rather than a row count.
		int result = -1;

		switch (sURIMatcher.match(uri)) {
		
		case DOWNLOADER_CANCEL:
			result = mDownloader.cancelDownload(selection, selectionArgs);
			break;
			
		case DOWNLOADER_DELETE:
			result = mDownloader.removeFiles(selectionArgs);
			break;			
			
		case DOWNLOADER_CLEAN:
			result = mDownloader.clean();
			break;
			
		case DOWNLOADER_CLEAN_EXPIRED:
			result = mDownloader.cleanExpired();
			break;
		}

		return result;
	}

	@Override
	public String getType(Uri uri) {
		// The same type string is reported for every uri, whether it matched or not.
		return CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Log.d(TAG, "insert: " + uri + " " + values);

		// Only the schedule and start uris are handled; any other uri returns null.
		Uri resultUri = null;

		switch (sURIMatcher.match(uri)) {

		case DOWNLOADER_DOWNLOAD_SCHEDULE:
			resultUri = mDownloader.downloadSchedule(values);
			break;

		case DOWNLOADER_DOWNLOAD_START:
			resultUri = mDownloader.downloadStart(values);
			break;
		}

		return resultUri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Log.d(TAG, "query: " + uri.toString() + " :: " + projection + " :: "
				+ selection);

		Cursor result = null;

		switch (sURIMatcher.match(uri)) {

		case DOWNLOADER_STATUS:
			// Status needs a selection. Without one, or for any other uri, null is returned
			// instead of a cursor.
			if (selection != null) {
				result = mDownloader.status(selection);
			}
			break;
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Lets the owner run a full clean without going through a delete uri; the count returned by
	 * the downloader is discarded.
	 */
	public void clean() {
		mDownloader.clean();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		Log.d(TAG, "openFile: " + uri);

		ParcelFileDescriptor file = null;

		// The last path segment carries the encoded url, which getDownloadPath maps to an absolute
		// file path. That path is opened without the files-dir prefix, and mode follows the
		// INQFacebookFS rules, so anything other than "r" or "rw" opens read-only.
		String encodedUrl = uri.getLastPathSegment();
		
		// A fresh INQFacebookFS is enough here because opening files does not use the instance's
		// lock monitor.
		INQFacebookFS fs = new INQFacebookFS(mContext);

		String downloadPath =
				ImageDownloadManager.getDownloadPath(mContext, encodedUrl);

		Log.d(TAG, "openFile: trying to get file " + downloadPath + " in mode "
				+ mode);

		file = fs.openFileAbosutePath(downloadPath, mode);

		return file;
	}

}
