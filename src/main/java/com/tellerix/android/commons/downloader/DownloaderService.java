package com.tellerix.android.commons.downloader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.commons.MultithreadingService;
import com.tellerix.android.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.params.HttpConnectionParams;

/**
 * Simplifies downloading by messaging protocol. It has really simple
 * interaction with BroadcastReceiver, so it can be easily used from any place.
 * 
 * An Intent message should be sent to this service component with the
 * following contents:
 * <ul>
 * <li>the <i>data</i> of the Intent, as the URI of the resource to download</li>
 * <li>the <i>extras</i> as a Bundle containing the following keys:
 * <ul>
 * <li>the AUTHORITY used to build the cache uri of the downloaded resource.
 * This String extra should be located in the extras Bundle under the
 * {@link #EXTRA_ACTION_AUTHORITY} key</li>
 * <li>the notification (to respond with) ACTION (both successful and failure
 * responses) as string. This information, can be transferred as Strings using
 * the <tt>EXTRA_ACTION_DOWNLOAD_COMPLETE</tt> and
 * <tt>EXTRA_ACTION_DOWNLOAD_FAILED</tt> keys, respectively</li>
 * </ul>
 * </li>
 * </ul>
 * The service downloads the resource into the configured {@link CacheStrategy}
 * (unless it is already cached) and then replies with a (successful or failed)
 * broadcast according to the actions it was given.
 * <p>
 * 
 * The system-wide internet permission is also required. Do not forget to declare
 * it in your AndroidManifest file, if you are to use downloading. You can
 * absolutely declare it yourself adding the
 * <tt>&lt;uses-permission android:name="android.permission.INTERNET" /&gt;</tt>
 * statement to your manifest's body.
 */

public class DownloaderService extends MultithreadingService<Uri> {

	/**
	 * Set to true to enable some useful logging messages
	 */

	private static final boolean DEBUG = false;

	private static final String TAG = "DownloaderService";

	/**
	 * Empty meta-data value. An empty cacheStrategy value leads to
	 * IllegalStateException, an empty connectionManager value means no
	 * connection manager.
	 */
	private static final String EMPTY_METADATA = "";

	/**
	 * If update option is requested, cached URIs whose last sync is more than
	 * 10 minutes old (or the age set in setMaxLastSyncAge(..)) will be checked
	 * against their remote version.
	 */

	private static final long MAX_LAST_SYNC_AGE = 10 * 60 * 1000;

	/**
	 * the USER_AGENT string
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	/**
	 * MAX DLOAD SIZE IS 5MB
	 */
	private static final int MAX_DOWNLOAD_SIZE = 5 * 1024 * 1024;

	/**
	 * MetaData fields
	 */
	private static final String METADATAKEY_CACHE_STRATEGY = "cacheStrategy";
	private static final String METADATAKEY_CONNECTION_MANAGER = "connectionManager";

	/**
	 * The final implementation which this service uses to cache the downloaded images.
	 * Its class name is read from the service meta-data key
	 * {@link #METADATAKEY_CACHE_STRATEGY}
	 */
	private CacheStrategy cacheStrategy;

	/**
	 * The connection manager for over the air downloading. It could be NULL if not provided
	 * by the configuration.
	 */
	private ConnectionManager connectionManager;

	/**
	 * Used as the execution id for intents without data, so getExecutionId never returns null.
	 */
	static final private Uri EMPTY_URI = Uri.parse("empty://uri");

	/**
	 * Sets how old the last sync of cached content should be to check it for
	 * updates upon remote server
	 */
	private long maxLastSyncAge = MAX_LAST_SYNC_AGE;

	/**
	 * Authority used to build the cache uri sent with the success response.
	 */
	public final static String EXTRA_ACTION_AUTHORITY = "authority";

	/**
	 * Action which Downloader service broadcasts when a download succeeded.
	 */
	public final static String EXTRA_ACTION_DOWNLOAD_COMPLETE = "action_download_complete";

	/**
	 * Action which Downloader service broadcasts when a download failed.
	 */
	public final static String EXTRA_ACTION_DOWNLOAD_FAILED = "action_download_failed";

	/**
	 * Pass it if file should be updated if it is outdated. Default value is true.
	 */
	public final static String EXTRA_OPTION_UPDATE_OUTDATED = "option_update_outdated";

	/**
	 * Pass it if file should be loaded only from cache. Default value is false.
	 */
	public final static String EXTRA_OPTION_RETRIEVE_CACHEONLY = "option_retrieve_cacheonly";

	/**
	 * Indicates whether retry is scheduled for this request of not.
	 */
	public final static String RESPONSE_RETRY_SCHEDULED = "DownloaderService.retryScheduled";

	/**
	 * Created lazily by getHttpClient. It is volatile so the unsynchronized first read there sees
	 * a fully assigned client.
	 */
	private volatile AndroidHttpClient mHttpClient;

	/**
	 * Five minutes, that is 300000 ms.
	 */
	private static final long CONNECTION_MANAGER_DISABLE_TIMEOUT = 5 * 60 * 1000;

	/**
	 * Zero means enabled. Otherwise this holds the time of the last failure, and the manager stays
	 * off until CONNECTION_MANAGER_DISABLE_TIMEOUT has passed.
	 */
	private volatile long mConnectionManagerLastFailureTime;

	@Override
	protected int getThreadsCount() {
		return 4;
	}

	@Override
	protected Uri getExecutionId(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			uri = EMPTY_URI;
		}
		return uri;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Bundle metaData = null;
		try {
			// If the lookup fails, or the service declares no meta-data, metaData stays null. That
			// selects SizeBasedFileCacheStrategy and no connection manager.
			metaData = getPackageManager().getServiceInfo(new ComponentName(this, this.getClass()), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			/**
			 * alright then. We'll not use metaData and we'll go on with the default size based file cache strategy and no connectionManager
			 */
		}
		try {
			cacheStrategy = setupCacheStrategy(metaData);
			connectionManager = setupConnectionManager(metaData);
			Log.i(TAG, "CacheStrategy: " + cacheStrategy);
			Log.i(TAG, "ConnectionManager: " + connectionManager);
			enableConnectionManager(true);
		} catch (Exception e) {
			// Any setup failure aborts service creation, including a bad class name or a "none"
			// cacheStrategy.
			throw new RuntimeException("Failed to setup DownloaderService", e);
		}
	}

	private ConnectionManager setupConnectionManager(Bundle metaData) throws Exception {
		ConnectionManager manager = null;
		if (metaData != null) {
			// 1. loads the (reflectively instantiated) ConnectionManager implementation
			String connectionManagerClass = metaData.getString(METADATAKEY_CONNECTION_MANAGER);

			// Null, empty and "none" all mean no connection manager. Any other value must name a
			// class with a public no-argument constructor that implements ConnectionManager.
			if (connectionManagerClass != null && !EMPTY_METADATA.equals(connectionManagerClass)
					&& !"none".equals(connectionManagerClass)) {
				manager = (ConnectionManager) Class.forName(connectionManagerClass).newInstance();
				// The context is set before setup so that setup can use it.
				manager.setContext(this); // set the context (to be able to get link status, network status etc
				manager.setup(metaData);
			}
		}
		return manager;
	}

	private CacheStrategy setupCacheStrategy(Bundle metaData) throws Exception {
		CacheStrategy cache = null;
		if (metaData == null) {
			// use the default one
			cache = new SizeBasedFileCacheStrategy();
		} else {
			// there is meta-data, but we have no meta-data for the cacheStrategy
			String cacheStrategyClass = metaData.getString(METADATAKEY_CACHE_STRATEGY);
			if (cacheStrategyClass == null) {
				// use the default one
				cache = new SizeBasedFileCacheStrategy();
			} else {
				// Unlike connectionManager, an explicit empty or "none" value is an error here;
				// only an absent key selects the default.
				if ("none".equals(cacheStrategyClass) || EMPTY_METADATA.equals(cacheStrategyClass)) {
					throw new IllegalStateException("you must set cacheStrategy meta-data properly");
				}
				cache = (CacheStrategy) Class.forName(cacheStrategyClass).newInstance();
			}
		}
		cache.setContext(this);
		// setup always receives a non-null bundle.
		cache.setup(metaData != null ? metaData : new Bundle());
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent, int attemptNum) throws Exception {
		// A null intent is ignored and gets no response.
		if (intent != null) {
			// A missing authority or action extra makes this constructor throw, so no failure
			// broadcast is sent in that case. isValid catches empty strings and a missing data
			// URI.
			ServiceArgs serviceArgs = new ServiceArgs(intent);
			if (!serviceArgs.isValid()) {
				respondFailure(serviceArgs, willRetryOnFailure(intent, attemptNum));
			} else {
				try {
					safeOnHandleIntent(serviceArgs);
				} catch (Exception e) {
					Log.e(TAG, "Failed to handle intent: ", e);
					respondFailure(serviceArgs, willRetryOnFailure(intent, attemptNum));
					// Rethrown after the failure broadcast, so the exception still reaches
					// MultithreadingService.
					throw e;
				}
			}
		}
	}

	@Override
	protected void deinitialize() {
		if (cacheStrategy != null) {
			// delegate the cleanup to the cache strategy
			cacheStrategy.cleanup();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cacheStrategy = null;
		connectionManager = null;
		if (mHttpClient != null) {
			new Thread() {
				// The reference is copied when the thread object is built, before mHttpClient is
				// cleared below.
				AndroidHttpClient client = mHttpClient;

				@Override
				public void run() {
					client.close();
				}
			}.start();
			mHttpClient = null;
		}
	}

	private void safeOnHandleIntent(ServiceArgs serviceArgs) throws IOException, ParseException {
		Uri data = serviceArgs.getDataUri();
		Object cacheKey = cacheStrategy.getKeyByUri(data);
		if (cacheStrategy.exists(cacheKey)) {
			if (requireUpdate(serviceArgs, cacheKey)) {
				try {
					// Only an IOException from the update falls back to answering success with the
					// old copy. A ParseException propagates to the failure response in
					// onHandleIntent.
					update(data, cacheKey);
				} catch (IOException e) {
					// lets respond with current copy if update failed.
					Log.w(TAG, "failed to update, will respond with success with old copy", e);
				}
			}
		} else if (serviceArgs.getOnlyFromCache()) {
			respondFailure(serviceArgs, false);
			return;
		} else {
			download(data, cacheKey);
		}
		// download finished so let's create the data Uri
		Uri RET_uri = cacheStrategy.getCacheUri(cacheKey, serviceArgs.getAuthority());
		respondSuccess(serviceArgs, RET_uri);
	}

	private void update(Uri data, Object cacheKey) throws ClientProtocolException, IOException, ParseException {
		long phoneDate = System.currentTimeMillis();
		// Use dates to compare.
		// let's find if we need to update by executing an HTTP HEAD request
		// using the encoded uri.
		HttpResponse execute;
		boolean loadedFromConnectionManager;
		try {
			HttpHead httpHead;
			// On a failed HEAD through the connection manager, if it allows disabling, the manager
			// is switched off for five minutes and the request is retried once directly.
			if (connectionManager != null && isConnectionManagerEnabled()) {
				httpHead = connectionManager.getHttpHeadCommand(encodeURL(data));
				loadedFromConnectionManager = true;
			} else {
				httpHead = new HttpHead(encodeURL(data));
				loadedFromConnectionManager = false;
			}
			try {
				execute = getHttpClient().execute(httpHead);
			} catch (Exception e) {
				if (loadedFromConnectionManager && connectionManager.allowToDisableOnError()) {
					enableConnectionManager(false);
					execute = getHttpClient().execute(new HttpHead(encodeURL(data)));
				} else {
					throw e;
				}
			}
			Header lastModifiedHeader = execute.getLastHeader("Last-Modified");
			Header dateHeader = execute.getLastHeader("Date");
			// Without both headers freshness cannot be judged. The cached copy is kept and the
			// last sync time is left unchanged, so the next request sends HEAD again.
			if (lastModifiedHeader == null || dateHeader == null) {
				return;
			}
			// Date.parse throws IllegalArgumentException for text it cannot parse. The outer catch
			// turns that into keeping the cached copy.
			long lastModifiedLong = Date.parse(lastModifiedHeader.getValue()); // utc
			long dateLong = Date.parse(dateHeader.getValue()); // utc
			if (lastModifiedLong <= 0 || dateLong <= 0) {
				return;
			}
			// normalize the remote time to the local time axis
			// e.g. remote is in the past so modify it to ours
			// else it is in the future so bring it back
			lastModifiedLong = normalizeToLocalTime(phoneDate, dateLong, lastModifiedLong);
			// Only a modification strictly earlier than the last sync counts as current. Otherwise
			// execution falls through to a full download.
			if (lastModifiedLong < cacheStrategy.getLastSyncTime(cacheKey)) {
				// if last modified date is earlier than sync time date
				// it means that we have latest version so no need to download it again
				// just set the last sync time
				cacheStrategy.setLastSyncTime(cacheKey, phoneDate);
				return;
			}
		} catch (Exception e) {
			// Any failure here keeps the cached copy without touching its sync time.
			Log.w(TAG, "Failed to open connection, lets use cached copy", e);
			return;
		}
		download(data, cacheKey);
	}

	/**
	 * Shifts a server timestamp by the difference between the clocks. For example, phoneDate
	 * 1000000 and serverDate 990000 give a delta of 10000, so 950000 becomes 960000.
	 */
	private long normalizeToLocalTime(long phoneDate, long serverDate, long what) {
		long delta = (phoneDate - serverDate);
		what += (delta);
		return what;
	}

	/**
	 * The commit runs only after the copy finishes and both streams are closed. If the copy
	 * throws, nothing is committed.
	 */
	private void download(Uri src, Object key) throws IOException {

		// download the file.
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = openInputStream(src);
			outputStream = cacheStrategy.openOutputStream(key);
			FileUtils.copyStream(inputStream, outputStream, MAX_DOWNLOAD_SIZE, 1024);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		// commit the downloaded data to the cache
		cacheStrategy.commitOutputStream(key);
	}

	private InputStream openInputStream(Uri src) throws IOException {
		String strUrl = encodeURL(src);
		HttpGet httpGet;
		boolean loadedFromConnectionManager;
		if (connectionManager != null && isConnectionManagerEnabled()) {
			httpGet = connectionManager.getHttpGetCommand(strUrl);
			loadedFromConnectionManager = true;
		} else {
			httpGet = new HttpGet(strUrl);
			loadedFromConnectionManager = false;
		}
		HttpResponse response;
		try {
			response = getHttpClient().execute(httpGet);
		} catch (IOException e) {
			// Only an IOException triggers the direct retry here, whereas update falls back on any
			// exception.
			if (loadedFromConnectionManager && connectionManager.allowToDisableOnError()) {
				enableConnectionManager(false);
				httpGet = new HttpGet(strUrl);
				response = getHttpClient().execute(httpGet);
			} else {
				throw e;
			}
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			httpGet.abort();
			throw new IOException("Unexpected HTTP status " + statusCode);
		}

		// check the response size
		Header contentLengthHeader = response.getFirstHeader("Content-Length");
		// The limit is 5242880 bytes. It is checked only when Content-Length is present, and a
		// non-numeric value throws NumberFormatException.
		if (contentLengthHeader != null
				&& Long.valueOf(Long.parseLong(contentLengthHeader.getValue())).longValue() > MAX_DOWNLOAD_SIZE) {
			httpGet.abort();
			throw new IOException("Attempted to download too much");
		}

		// return the response content stream
		return response.getEntity().getContent();
	}

	/**
	 * Synchronized together with isConnectionManagerEnabled, so the time check and the reset
	 * happen as one step.
	 */
	private synchronized void enableConnectionManager(boolean enable) {
		if (enable) {
			mConnectionManagerLastFailureTime = 0;
		} else {
			mConnectionManagerLastFailureTime = System.currentTimeMillis();
		}
	}

	private synchronized boolean isConnectionManagerEnabled() {
		if (mConnectionManagerLastFailureTime != 0) {
			// For example, after a failure at time T, calls before T+300000 get false. The first
			// call at or after that time re-enables the manager.
			if (System.currentTimeMillis() - mConnectionManagerLastFailureTime >= CONNECTION_MANAGER_DISABLE_TIMEOUT) {
				enableConnectionManager(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private HttpClient getHttpClient() {
		AndroidHttpClient client;
		if (mHttpClient != null) {
			client = mHttpClient;
		} else {
			// Double-checked creation, so only one client is ever built even when several worker
			// threads call this at once.
			synchronized (this) {
				if (mHttpClient != null) {
					client = mHttpClient;
				} else {
					client = AndroidHttpClient.newInstance(USER_AGENT, this);
					// 2500 ms limits for both connecting and reading.
					HttpConnectionParams.setSoTimeout(client.getParams(), 2500);
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 2500);
					client.getParams().setParameter("http.protocol.handle-redirects", Boolean.valueOf(true));
					mHttpClient = client;
				}
			}
		}
		return client;
	}

	private String encodeURL(Uri src) {

		String strUrl = src.toString();
		// Spaces are encoded first, so the fallback string used when URL or URI construction fails
		// has no raw spaces.
		strUrl = strUrl.replaceAll(" ", "%20");
		try {
			URL url = new URL(src.toString());
			// the authority keeps the port of the url
			URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
			strUrl = uri.toString();
		} catch (URISyntaxException e) {
			Log.d(TAG, "URI is not converted into ascii string");
		} catch (MalformedURLException e) {
			Log.d(TAG, "URI is not converted into ascii string");
		}
		return strUrl;
	}

	private boolean requireUpdate(ServiceArgs serviceArgs, Object key) {
		// For example, with the default 600000 ms, a copy synced 11 minutes ago gets a HEAD check
		// and one synced 9 minutes ago is used as is.
		return serviceArgs.requireUpdateOutdated()
				&& System.currentTimeMillis() - cacheStrategy.getLastSyncTime(key) > maxLastSyncAge;
	}

	/**
	 * Just responds with the SUCCESS type intent
	 */
	private void respondSuccess(ServiceArgs args, Uri uri) {
		Intent intent = new Intent(args.getActionDownloadComplete());
		intent.setData(uri);
		// All request extras are echoed back, and request_url is added because the data holds the
		// cache URI.
		intent.putExtras(args.getExtras());
		intent.putExtra("request_url", args.getDataUri().toString());
		sendBroadcast(intent);
	}

	/**
	 * Just responds with the FAILURE type intent (which should be the same always)
	 */
	private void respondFailure(ServiceArgs args, boolean retryScheduled) {
		String failureAction = args.getActionDownloadFailed();
		// With no failure action nothing is broadcast, so a waiting caller gets no answer.
		if (TextUtils.isEmpty(failureAction)) {
			Log.w(TAG, "No Action for Download failed. Not able to respond failure message");
		} else {
			Intent intent = new Intent(failureAction);
			if (args.getDataUri() != null) {
				intent.setData(args.getDataUri());
			}
			intent.putExtras(intent.putExtras(args.getExtras()));
			intent.putExtra(RESPONSE_RETRY_SCHEDULED, retryScheduled);
			sendBroadcast(intent);
		}
	}

	void setMaxLastSyncAge(long maxLastSyncAge) {
		this.maxLastSyncAge = maxLastSyncAge;
	}

	static class ServiceArgs {

		// actions
		private String mAuthority;
		private String mActionDownloadComplete;
		private String mActionDownloadFailed;
		private boolean mOptionUpdateOutdated;
		private boolean mOptionOnlyFromCache;
		private Uri mDataUri; // data uri
		private Bundle mExtras; // extras

		public ServiceArgs(Intent intent) {
			mAuthority = getExtra(intent, EXTRA_ACTION_AUTHORITY);
			mActionDownloadComplete = getExtra(intent, EXTRA_ACTION_DOWNLOAD_COMPLETE);
			mActionDownloadFailed = getExtra(intent, EXTRA_ACTION_DOWNLOAD_FAILED);

			// reading optional args
			mOptionUpdateOutdated = intent.getBooleanExtra(EXTRA_OPTION_UPDATE_OUTDATED, true);
			mOptionOnlyFromCache = intent.getBooleanExtra(EXTRA_OPTION_RETRIEVE_CACHEONLY, false);

			mDataUri = intent.getData();
			mExtras = intent.getExtras();
		}

		public String getActionDownloadComplete() {
			return mActionDownloadComplete;
		}

		public String getActionDownloadFailed() {
			return mActionDownloadFailed;
		}

		private String getExtra(Intent intent, String extraName) {
			String result = intent.getStringExtra(extraName);
			if (result == null) {
				// Only an absent extra throws here. An empty string passes and is then rejected by
				// isValid.
				throw new IllegalArgumentException("Please provide extra " + extraName + " in intent");
			}
			return result;
		}

		public Uri getDataUri() {
			return mDataUri;
		}

		public String getAuthority() {
			return mAuthority;
		}

		public boolean requireUpdateOutdated() {
			return mOptionUpdateOutdated;
		}

		public boolean getOnlyFromCache() {
			return mOptionOnlyFromCache;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public boolean isValid() {
			return !TextUtils.isEmpty(mAuthority) && !TextUtils.isEmpty(mActionDownloadComplete)
					&& !TextUtils.isEmpty(mActionDownloadFailed) && mDataUri != null;
		}

	}

}
