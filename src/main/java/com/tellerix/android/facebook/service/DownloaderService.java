/*
 * Runs as an Android service that downloads images by URL into app storage and tracks each
 * download in a database, with the int extra "action" choosing what each incoming Intent does.
 * Scheduling inserts a row with scheduled status and creates a DownloadExecutor, keyed by the
 * decoded URL in mCurrentDownloads. Starting submits that executor to a priority thread pool and
 * reports any stored status to observer URIs. The executor fetches the image over
 * HttpURLConnection, retrying once over a raw port-80 socket, saves it as JPEG, writes status and
 * error cause to the row, drops its map entry and notifies every observer URI. mLockObject guards
 * the map shared by the command thread and pool threads, and a start only finds an executor if a
 * schedule for the same URL created one first.
 */
package com.tellerix.android.facebook.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.DBOpenHelper;
import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.data.INQDownloadDB;
import com.tellerix.android.facebook.data.INQFacebookFS;
import com.tellerix.android.facebook.util.ImageDownloadManager;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.util.CryptoUtils;
import com.tellerix.android.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A started service only, since onBind returns null; all work arrives through onStartCommand.
 */
public class DownloaderService extends Service {

	private static final String TAG = DownloaderService.class.getSimpleName();

	/**
	 * Action codes read from the "action" extra; because a missing extra reads as 0, a request
	 * without it is treated as a schedule.
	 */
	public static final int DOWNLOAD_SERVICE_SCHEDULE = 0;
	public static final int DOWNLOAD_SERVICE_START_DOWNLOAD = 1;
	public static final int DOWNLOAD_SERVICE_CANCEL_DOWNLOADS = 2;
	public static final int DOWNLOAD_SERVICE_REMOVE_FILES = 3;
	public static final int DOWNLOAD_SERVICE_CLEAN = 4;
	public static final int DOWNLOAD_SERVICE_CLEAN_EXPIRED = 5;

	public static final String DOWNLOAD_SERVICE_ACTION = "action";

	private INQDownloadDB mDownloaderDB;

	/**
	 * PriorityBlockingQueue is unbounded, so ThreadPoolExecutor never grows past the 3 core
	 * threads, and queued tasks leave in DownloadExecutor.compareTo order. This works because
	 * execute enqueues the Runnable itself, which must be Comparable.
	 */
	private ExecutorService mThreadPool = new ThreadPoolExecutor(POOL_SIZE,
			MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>());

	/**
	 * Holds one executor per decoded URL; an entry leaves when its run reaches updateDownloadDB or
	 * when it is cancelled before starting.
	 */
	private Map<String, DownloadExecutor> mCurrentDownloads = new HashMap<String, DownloadExecutor>();

	/**
	 * Guards mCurrentDownloads and keeps each database delete paired with its file deletes.
	 */
	private Object mLockObject = new Object();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand with intent " + intent);

		// Returns early for the null Intent that START_STICKY delivers on restart, and for intents
		// carrying none of url, md5 or action.
		if (intent == null
				|| (intent != null && !(intent.getExtras().containsKey("url")
						|| intent.getExtras().containsKey("md5") || intent
						.getExtras().containsKey("action")))) {
			return Service.START_STICKY;

		}

		int action = intent.getIntExtra(DOWNLOAD_SERVICE_ACTION, 0);

		switch (action) {
		case DOWNLOAD_SERVICE_SCHEDULE:
			scheduleDownload(intent);
			break;
		case DOWNLOAD_SERVICE_START_DOWNLOAD:
			startDownload(intent);
			break;
		case DOWNLOAD_SERVICE_CANCEL_DOWNLOADS:
			cancelDownloads(intent);
			break;
		case DOWNLOAD_SERVICE_REMOVE_FILES:
			removeFiles(intent);
			break;
		case DOWNLOAD_SERVICE_CLEAN:
			clean();
			break;
		case DOWNLOAD_SERVICE_CLEAN_EXPIRED:
			cleanExpired();
			break;
		default:
			break;
		}

		// If it gets killed, restart, but using null as an intent
		return Service.START_STICKY;
	}

	private static final int POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 5;
	private static final int KEEP_ALIVE_SECONDS = 10;

	/**
	 * The "url" extra arrives URL-encoded and is decoded before use as map key and DB key. An
	 * existing executor just gains another observer; a row is inserted and an executor created
	 * only when the database has no row for the URL. If a row already exists, no executor is made,
	 * so a later start only reports the stored status.
	 */
	private void scheduleDownload(Intent intent) {
		Log.d(TAG, "scheduleDownload");
		String url = URLDecoder.decode(intent.getStringExtra("url"));
		String md5 = intent.getStringExtra("md5");
		// -1 marks an absent expiry, and then the expiry_date column is left out of the inserted
		// row.
		Long expiryTime = intent.getLongExtra("expiry_date", -1);
		Uri uri = UriUtils.buildDownloadUri(url, md5);

		synchronized (mLockObject) {

			if (mCurrentDownloads.containsKey(url)) {				
				mCurrentDownloads.get(url).addObserverUri(uri);
				return;
			}
		}

		Cursor c = getDownloadFromDB(url);

		// An empty cursor is closed and treated like a null one, so both lead to the insert
		// branch.
		if (c != null && c.getCount() == 0) {
			// The download is not yet on the DB, create
			c.close();
			c = null;
		} 

		if (c == null) {
			ContentValues values = new ContentValues();
			// The stored md5 column is the hash of the decoded URL, not the "md5" extra used in
			// the observer URI.
			String hash = CryptoUtils.md5(url);

			values.put("url", url);
			values.put("md5", hash);
			values.put("status", ImageDownloadManager.DOWNLOAD_STATUS_SCHEDULED);

			if (expiryTime != -1) {
				values.put("expiry_date", expiryTime);
			}

			mDownloaderDB.insertDownload(values);

			DownloadExecutor exec = new DownloadExecutor(intent);
			exec.addObserverUri(uri);
			synchronized (mLockObject) {
				mCurrentDownloads.put(url, exec);
			}
		} else {
			// The download is already on the DB
			c.close();
			c = null;
		}
	}

	/**
	 * Queues the executor if one exists, then reads the stored row and tells the caller the
	 * current state. Finished and error rows are notified at once with status and error_cause
	 * query parameters. A scheduled row gets no notification here; the executor's own notification
	 * comes when its run ends.
	 */
	private void startDownload(Intent intent) {
		Log.d(TAG, "startDownload");

		String url = URLDecoder.decode(intent.getStringExtra("url"));
		String md5 = intent.getStringExtra("md5");
		Uri uri = UriUtils.buildDownloadUri(url, md5);


		synchronized (mLockObject) {
			if (mCurrentDownloads.containsKey(url)) {
				mCurrentDownloads.get(url).addObserverUri(uri);

				// mQueued stops a second start from submitting the same executor twice, because
				// mStarted only becomes true once a pool thread calls run.
				if (!mCurrentDownloads.get(url).isDownloading() && !mCurrentDownloads.get(url).mQueued) {
					// Start it up!
					mCurrentDownloads.get(url).mQueued = true;
					mThreadPool.execute(mCurrentDownloads.get(url));
				}

			}
		}

		synchronized (mLockObject) {
			Cursor c = getDownloadFromDB(url);

			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				// These status and error_cause values are appended as query parameters, for
				// example ?status=<finished code>&error_cause=0.
				int status = c.getInt(c.getColumnIndex("status"));
				int errorCause = c.getInt(c.getColumnIndex("error_cause"));

				c.close();

				// Add status to the URI
				uri = uri.buildUpon()
						.appendQueryParameter("status", String.valueOf(status))
						.appendQueryParameter("error_cause", String.valueOf(errorCause))
						.build();

				switch (status) {
				case ImageDownloadManager.DOWNLOAD_STATUS_FINISHED:
					// The download is already done, notify
					Log.d(TAG, "startDownload: Download already finished, notifying uri " + uri);
					getContentResolver().notifyChange(uri, null);
					break;

				case ImageDownloadManager.DOWNLOAD_STATUS_ERROR:					
					// The download failed previously, maybe a restart will make it work
					Log.d(TAG, "startDownload: Download is on the system, but it failed, maybe a restart is needed " + uri);
					getContentResolver().notifyChange(uri, null);		
					break;

				case ImageDownloadManager.DOWNLOAD_STATUS_SCHEDULED:
					Log.d(TAG, "startDownload: Download scheduled");
					break;
				}

			} else {
				Log.d(TAG, "Error, trying to start a download that wasn't scheduled for " + url);
				if (c != null) {
					c.close();
					c = null;
				}
			}
		}		
	}

	/**
	 * The "url" extra is a comma-separated list, and "identifier" forms the observer URI together
	 * with each URL. Each URL loses this caller's observer. When no observers remain and nothing
	 * was saved, the executor is flagged cancelled.
	 */
	private void cancelDownloads(Intent intent) {
		Log.d(TAG, "cancelDownloads : " + intent.getExtras());
		if (intent.hasExtra("url") && intent.hasExtra("identifier")) {
			String identifier = intent.getStringExtra("identifier");
			String[] urls = TextUtils.split(intent.getStringExtra("url"), ",");
			for (String url : urls) {
				Log.d(TAG, "Trying to cancel url " + url + " for identifier " + identifier);
				synchronized (mLockObject) {
					if (mCurrentDownloads.containsKey(url)) {
						Uri uri = UriUtils.buildDownloadUri(url, identifier);

						DownloadExecutor dexec = mCurrentDownloads.get(url);
						dexec.removeObserverUri(uri);

						if (dexec.getObserversUris().size() == 0 && !dexec.isSavedOnDisk()) {
							if (!dexec.isDownloading()) {
								// Just delete it from the queue
								Log.d(TAG, "Canceling download before it's even started");
								// An executor already in the pool queue will still run, see the
								// flag and delete its DB row instead of downloading; removing it
								// from the map lets a later schedule create a fresh one.
								dexec.cancel();
								mCurrentDownloads.remove(url);
							} else {
								// run checks the cancel flag only on entry, so a download already
								// running still saves its file and updates the row.
								Log.d(TAG, "Download started, let it finish");
								// Since the download started, let it finish
								dexec.cancel();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Decodes each comma-separated URL, collects the md5 of their rows, and deletes those rows and
	 * files together under the lock. For example, hashes h1 and h2 give the selection md5 in
	 * ('h1','h2').
	 */
	private void removeFiles(Intent intent) {
		Log.d(TAG, "removeFiles");
		if (intent.hasExtra("url")) {

			String[] encodedUrls = TextUtils.split(intent.getStringExtra("url"), ",");
			String[] urls = new String[encodedUrls.length];

			for (int i = 0; i < encodedUrls.length; i++) {
				urls[i] = URLDecoder.decode(encodedUrls[i]);
			}

			Cursor c = mDownloaderDB.getDownloadsByUrl(urls, new String[] { "md5" }, null);

			if (c != null && c.moveToFirst()) {

				StringBuilder selection = new StringBuilder("md5 in ('");

				// Sized from the cursor count, so the do/while loop fills it exactly once per row.
				String[] identifiers = new String[c.getCount()];
				int i = 0;
				do {
					identifiers[i] = c.getString(c.getColumnIndex("md5"));					
					i++;
				} while (c.moveToNext());
				c.close();
				selection.append(TextUtils.join("','", identifiers)).append("')");

				synchronized (mLockObject) {						

					mDownloaderDB.deleteDownload(selection.toString(), null);					
					deleteFilesByIdentifier(this, identifiers);
				}
			} else {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Maps identifiers to paths through ImageDownloadManager and deletes each one. The
	 * non-short-circuit & still attempts every delete after a failure, and the result is true only
	 * if all deletes succeeded.
	 */
	private boolean deleteFilesByIdentifier(Context ctx, String[] identifier) {
		String[] paths = ImageDownloadManager.getDownloadPathForIdentifiers(ctx, identifier);
		boolean res = true;
		for (String path : paths) {
			File f = new File(path);				
			res = res & f.delete();
		}

		return res;
	}

	/**
	 * Deletes every row, since the selection is null, then recursively removes the "downloader"
	 * directory under the files dir and recreates it empty. In-memory executors are left as they
	 * are.
	 */
	private void clean() {
		mDownloaderDB.deleteDownload(null, null);

		INQFacebookFS fs = new INQFacebookFS(this);
		File directory = new File (getFilesDir().getPath() + "/downloader/");
		fs.deleteRecursive(directory);
		directory.mkdir();
	}

	/**
	 * Collects _id and md5 of rows expired at the current time, then deletes them by id and
	 * removes their files by md5. For example, ids 4 and 7 give "_id IN (4,7)".
	 */
	private void cleanExpired() {
		long currentTime = System.currentTimeMillis();
		Cursor cursor = mDownloaderDB.getExpiredDownloads(currentTime);

		if (cursor != null) {
			// moveToFirst is false for an empty cursor, so this branch only closes it.
			if (!cursor.moveToFirst() || cursor.getCount() == 0) {
				cursor.close();
			} else {
				String[] ids = new String[cursor.getCount()];
				String[] md5 = new String[cursor.getCount()];

				int idIndex = cursor.getColumnIndex("_id");
				int md5Index = cursor.getColumnIndex("md5");

				int i = 0;

				do {
					ids[i] = cursor.getString(idIndex);
					md5[i] = cursor.getString(md5Index);
					i++;
				} while (cursor.moveToNext());
				cursor.close();

				synchronized (mLockObject) {
					mDownloaderDB.deleteDownload("_id IN (" + TextUtils.join(",", ids) + ")", null);
					deleteFilesByIdentifier(this, md5);
				}
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		// The database must be open here, because every onStartCommand call comes after onCreate.
		mDownloaderDB = new INQDownloadDB(DBOpenHelper.open(this));

		checkDownloadSanity();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		// shutdownNow interrupts running downloads and discards queued ones, and the map is
		// cleared, so rows keep whatever status they last held.
		mThreadPool.shutdownNow();

		mCurrentDownloads.clear();

		checkDownloadSanity();
	}

	/**
	 * Currently only logs.
	 */
	private void checkDownloadSanity() {
		Log.d(TAG, "checkDownloadSanity");
	}

	private Cursor getDownloadFromDB(String url) {
		// Selects all columns of the row matching the decoded URL exactly.
		return mDownloaderDB.getDownload(null, "url = ?", new String[] { url }, null, null, null);
	}

	/**
	 * One download per URL, run on the pool. Only the observer list and the cancel flag are
	 * accessed under locks; the other fields are plain fields read by the service thread.
	 */
	class DownloadExecutor implements Runnable, Comparable<DownloadExecutor> {
		private final String TAG = DownloadExecutor.class.getSimpleName();

		List<Uri> mObservers = new LinkedList<Uri>();

		private String mUrl;
		private String mPath;
		private String mEncodedUrl;
		/**
		 * -1 means no size limit; otherwise the limit is parsed from the "size" string extra and
		 * compared with Content-Length.
		 */
		private int mMaxFileSize = -1;
		private long mFileSize;
		private int mPriority = ImageDownloadManager.DOWNLOAD_PRIORITY_NORMAL;
		private boolean mStarted = false;	
		private boolean mQueued = false;
		private boolean mSavedOnDisk = false;
		private Boolean mCancelled = false;
		private int mErrorCode = 0;
		private int mStatus = 0;

		/**
		 * 8 KiB read buffer; the same 60-second value is used for both the connect and read
		 * timeouts.
		 */
		private static final int BUFFER_SIZE = 8 * 1024;
		private static final int CONNECTION_TIMEOUT = 60 * 1000;

		public DownloadExecutor(Intent intent) {

			mEncodedUrl = intent.getStringExtra("url");

			// url is already encoded
			mUrl = URLDecoder.decode(mEncodedUrl);

			// The file path comes from the decoded URL, so every request for one URL maps to the
			// same file.
			mPath = ImageDownloadManager.getDownloadPath(DownloaderService.this, mUrl);

			if (intent.hasExtra("size")) {
				mMaxFileSize = Integer.parseInt(intent.getStringExtra("size"));
			}

			mPriority = intent.getIntExtra("priority", ImageDownloadManager.DOWNLOAD_PRIORITY_NORMAL);
		}

		@Override
		public int compareTo(DownloadExecutor obj) {
			// Lower priority values sort first and so run first; for example, priorities 1 and 3
			// give 1 - 3 = -2, so 1 runs first.
			return mPriority - obj.mPriority;
		}

		/**
		 * A cancelled task deletes its row and notifies no one. Any other path, whether success,
		 * failed fetch, failed compress or failed save, ends in updateDownloadDB, which records
		 * the result, removes the map entry and notifies observers.
		 */
		@Override
		public void run() {
			Log.d(TAG, "Running task with priority: " + mPriority);

			mStarted = true;

			if (isCancelled()) {
				removeDownloadDB();
			} else {
				Bitmap bitmap = fetchBitmap();

				if (bitmap != null && mErrorCode == 0) {
					Log.d(TAG, "Download finished ok, saving to disk: " + mPath);
					FileOutputStream outputStream = null;

					File f = new File(mPath);
					try {
						f.getParentFile().mkdirs();

						// createNewFile returns false for an existing file, and FileOutputStream
						// then truncates it, so the old content is overwritten.
						if (!f.createNewFile()) {
							// File already exists!
							Log.d(TAG, "File " + f.getAbsolutePath() + " already exists into the file system");
						}

						outputStream = new FileOutputStream(f);

						// Re-encodes as JPEG at quality 95 whatever the source format was; the
						// return inside the try still passes through finally, which closes the
						// stream.
						if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)) {
							Log.d(TAG, "Unable to compress " + mUrl);
							mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_CANNOT_COMPRESS;
							updateDownloadDB();
							return;
						}
						bitmap.recycle();
					}  catch (IOException exception) {
						if (bitmap != null) {
							bitmap.recycle();
						}
						mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_CANNOT_SAVE_IN_FILESYSTEM;
						updateDownloadDB();
						return;
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) { }
						}

					}

					// Set only once the file is fully written.
					mSavedOnDisk = true;
					updateDownloadDB();
				} else {
					Log.d(TAG, "Download failed with error code " + mErrorCode);
					updateDownloadDB();
				}
			}
		}

		private void updateDownloadDB() {
			// An mErrorCode of 0 means finished and any other value means error. size holds the
			// Content-Length, or 0 when the header was missing.
			mStatus = mErrorCode == 0 ? ImageDownloadManager.DOWNLOAD_STATUS_FINISHED : ImageDownloadManager.DOWNLOAD_STATUS_ERROR;

			ContentValues values = new ContentValues();
			values.put("url", mUrl);
			values.put("status", mStatus);
			values.put("error_cause", mErrorCode);
			values.put("size", mFileSize);

			mDownloaderDB.updateDownload(values,
					"url = ?",
					new String[] { mUrl });

			// After removal, a new schedule for this URL finds the existing row and creates no new
			// executor.
			synchronized (mLockObject) {
				if (mCurrentDownloads.containsKey(mUrl)) {
					mCurrentDownloads.remove(mUrl);
				}
			}

			notifyContentObservers();
		}

		/**
		 * Only deletes the row; it sends no notification and leaves the map untouched.
		 */
		private void removeDownloadDB() {
			mDownloaderDB.deleteDownload("url = ?", new String[] { mUrl });
		}

		private void notifyContentObservers() {
			// Each observer gets its own copy of the URI carrying the final status and
			// error_cause.
			for (Uri uri : mObservers) {
				Uri temp = uri.buildUpon()
						.appendQueryParameter("status", String.valueOf(mStatus))
						.appendQueryParameter("error_cause", String.valueOf(mErrorCode))
						.build();

				getContentResolver().notifyChange(temp, null);
			}
		}

		public void addObserverUri(Uri uri) {
			synchronized (mObservers) {
				// Uri equality prevents the same observer from being registered twice.
				if (!mObservers.contains(uri)) {
					mObservers.add(uri);
				}								
			}
		}

		public List<Uri> getObserversUris() {
			// Returns the live list itself; cancelDownloads reads its size to decide on
			// cancelling.
			return mObservers;
		}
		
		public Uri removeObserverUri(Uri uri) {
			synchronized (mObservers) {
				int index = mObservers.indexOf(uri);

				if (index > -1) {
					// Returns the removed Uri, or null when it was not registered.
					return mObservers.remove(index);
				}

				return null;							
			}
		}

		public boolean isDownloading() {
			// Becomes true on entry to run and stays true after the task finishes.
			return mStarted;
		}

		public boolean isSavedOnDisk() {
			return mSavedOnDisk;
		}

		public void cancel() {
			synchronized (mCancelled) {
				mCancelled = true;
			}
		}

		public boolean isCancelled() {
			synchronized (mCancelled) {
				return mCancelled;
			}
		}

		/**
		 * Connects, rejects the download by Content-Length when it exceeds mMaxFileSize, and
		 * decodes the body. If decoding yields null, it tries once over a raw socket. Each failure
		 * returns null with mErrorCode set, and the finally block always closes the stream and
		 * disconnects.
		 */
		private Bitmap fetchBitmap() {
			Bitmap bitmap = null;
			HttpURLConnection urlConnection = null;
			InputStream in = null;

			try {
				Log.d(TAG, "fetchBitmap()");
				URL url = new URL(mUrl);
				urlConnection = (HttpURLConnection) url.openConnection();

				if (urlConnection != null) {
					urlConnection.setDoInput(true);
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setUseCaches(true);
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);

					urlConnection.connect();

					String unparsedSize = urlConnection.getHeaderField("Content-Length");

					if (unparsedSize != null) {
						try {
							long size = Long.parseLong(unparsedSize);
							mFileSize = size;
							// For example, a limit of 200000 and a Content-Length of 500000 give
							// the max-size error before any body is read; an unparsable header is
							// ignored.
							if (mMaxFileSize != -1 && size > mMaxFileSize) {
								Log.d(TAG, "Image size bigger than maximum, canceling download " + size + ">" + mMaxFileSize);
								mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_MAX_SIZE;
								return bitmap;
							}
						} catch (NumberFormatException e) {}
					}

					in = urlConnection.getInputStream();

					if (in != null) {
						in = new BufferedInputStream(new FacebookWebAPI.FlushedInputStream(in), BUFFER_SIZE);
					} else {
						Log.d(TAG, "Cannot get input stream from connection " + mUrl);
						mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_CANNOT_DOWNLOAD;
						urlConnection.disconnect();
						return bitmap;
					}

					bitmap = BitmapFactory.decodeStream(in);
					in.close();

					urlConnection.disconnect();

					// A null from decodeStream means the body could not be decoded, which is what
					// triggers the socket retry.
					if (bitmap == null) {
						bitmap = fetchBitmapViaSockets();
						if (bitmap == null) {
							mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_CANNOT_DOWNLOAD;
						}
					}
				} else {
					Log.d(TAG, "Cannot open connection to url " + mUrl);
					mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_CANNOT_DOWNLOAD;
					return bitmap;
				}
			} catch (MalformedURLException e) {
				// Invalid URL, return
				Log.d(TAG, "Invalid URL " + mUrl);
				mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_INVALID_URL;
				return null;
			} catch (SocketException e) {
				// Some error happened, network is unreachable
				Log.d(TAG, "Network unreachable " + mUrl);
				mErrorCode = ImageDownloadManager.DOWNLOAD_NETWORK_CONNECTIVITY_LOST;
				return null;
			} catch (IOException e) {
				Log.d(TAG, "Cannot download picture " + mUrl + " Exception: " + e);
				mErrorCode = ImageDownloadManager.DOWNLOAD_ERROR_CANNOT_DOWNLOAD;
				return null;
			} finally {
				StreamUtils.closeStream(in);
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return bitmap;
		}

		/**
		 * Sends a bare HTTP/1.1 GET to port 80, built from the host and url.getPath(), so any
		 * query string is not sent. It then skips the response headers and decodes the rest of the
		 * stream. Errors are logged, and null is returned.
		 */
		private Bitmap fetchBitmapViaSockets() {
			Bitmap bitmap = null;
			InputStream in = null;
			OutputStream out = null;

			try {
				URL url = new URL(mUrl);
				Socket socket = new Socket(url.getHost(), 80);
				out = socket.getOutputStream();
				out.write(new String("GET " + url.getPath() + " HTTP/1.1\r\n" +
						"Host: " + url.getHost() + "\r\n" +
						"Connection: close\r\n\r\n").getBytes());
				out.flush();
				in = socket.getInputStream();

				// Skip headers
				do {
					String line = StreamUtils.readLine(in);

					// A blank line marks the end of the HTTP header block, after which the image
					// bytes begin.
					if (line.length() <= 0) {
						break;
					}

				} while (true);

				bitmap = BitmapFactory.decodeStream(new FacebookWebAPI.FlushedInputStream(in));

			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
			} finally {
				StreamUtils.closeStream(in);
				StreamUtils.closeStream(out);
			}

			return bitmap;	
		}
	}
}
