package com.tellerix.android.commons.downloader;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads images through {@link Downloader}: the service caches the file, this class decodes it
 * off the UI thread into a {@link BitmapDrawable}, puts it into the reference the caller gave
 * and calls the listener back on the main thread with that same reference.
 * Replies are only heard between onResume and onPause.
 */
public class AsyncImageDownloader {

	public interface ImageDownloadListener {
		/**
		 * @param drawable the reference given to startAsyncDownload, holding the image (or null)
		 * @param isSuccessfull false if the download failed; true with a null drawable if the
		 *            downloaded data is no image
		 */
		void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull);
	}

	/**
	 * Hands out a bitmap of the given size that is no longer shown, to decode the next image into.
	 */
	public interface ReuseBitmapProvider {
		Bitmap getBitmapForReuse(int width, int height);
	}

	private static final String TAG = "AsyncImageDownloader";

	private final Downloader mDownloader;
	private final ImageDownloadListener mListener;
	private final ReuseBitmapProvider mReuseBitmapProvider;
	// failures come back with the requested URL as data, so its schemes must be in the filter too
	private final String[] mExtraSchemes;
	// url -> the references of the requests waiting for it
	private final Map<String, List<AtomicReference<Drawable>>> mRequests = new HashMap<String, List<AtomicReference<Drawable>>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mDecoder;
	private boolean mRegistered;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = mDownloader.getRequestUrl(intent);
			Uri cacheUri = mDownloader.getCacheUri(intent);
			if (cacheUri != null) {
				decode(context.getApplicationContext(), url, cacheUri);
			} else if (!mDownloader.isRetryScheduled(intent)) {
				// a scheduled retry answers again later
				deliver(url, null, false);
			}
		}
	};

	public AsyncImageDownloader(Downloader downloader, ImageDownloadListener listener) {
		this(downloader, listener, null);
	}

	public AsyncImageDownloader(Downloader downloader, ImageDownloadListener listener,
			ReuseBitmapProvider reuseBitmapProvider, String... extraSchemes) {
		mDownloader = downloader;
		mListener = listener;
		mReuseBitmapProvider = reuseBitmapProvider;
		mExtraSchemes = extraSchemes;
	}

	public void onCreate(Context context) {
		mDecoder = Executors.newSingleThreadExecutor();
	}

	public void onResume(Context context) {
		if (!mRegistered) {
			IntentFilter filter = mDownloader.createIntentFilter();
			for (String scheme : mExtraSchemes) {
				filter.addDataScheme(scheme);
			}
			context.registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
	}

	public void onPause(Context context) {
		if (mRegistered) {
			context.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}

	public void onDestroy(Context context) {
		onPause(context);
		mDecoder.shutdownNow();
		synchronized (mRequests) {
			mRequests.clear();
		}
	}

	/**
	 * Asks the downloader service for the URL; the listener gets imageRef back once it is loaded
	 * or has failed. Requests of one URL made before its answer are all answered by it.
	 */
	public void startAsyncDownload(Context context, String url, AtomicReference<Drawable> imageRef) {
		synchronized (mRequests) {
			List<AtomicReference<Drawable>> refs = mRequests.get(url);
			if (refs == null) {
				refs = new ArrayList<AtomicReference<Drawable>>(1);
				mRequests.put(url, refs);
			}
			refs.add(imageRef);
		}
		mDownloader.startAsyncDownload(context, url);
	}

	private void decode(final Context context, final String url, final Uri cacheUri) {
		if (mDecoder.isShutdown()) {
			// an answer that was already on its way when onDestroy ran: nobody waits for it
			return;
		}
		mDecoder.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = decodeBitmap(context.getContentResolver(), cacheUri);
					deliver(url, bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap), true);
				} catch (IOException e) {
					Log.w(TAG, "Failed to read " + cacheUri + " for " + url, e);
					deliver(url, null, false);
				}
			}
		});
	}

	private Bitmap decodeBitmap(ContentResolver resolver, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		if (mReuseBitmapProvider != null) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decodeStream(resolver, uri, bounds);
			if (bounds.outWidth > 0 && bounds.outHeight > 0) {
				options.inMutable = true;
				options.inBitmap = mReuseBitmapProvider.getBitmapForReuse(bounds.outWidth, bounds.outHeight);
			}
		}
		try {
			return decodeStream(resolver, uri, options);
		} catch (IllegalArgumentException e) {
			// the offered bitmap does not fit this image: decode into a new one
			options.inBitmap = null;
			return decodeStream(resolver, uri, options);
		}
	}

	private static Bitmap decodeStream(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
			throws IOException {
		InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("No stream for " + uri);
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private void deliver(final String url, final Drawable drawable, final boolean isSuccessfull) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<AtomicReference<Drawable>> refs;
				synchronized (mRequests) {
					refs = mRequests.remove(url);
				}
				if (refs != null) {
					for (AtomicReference<Drawable> ref : refs) {
						ref.set(drawable);
						mListener.downloadComplete(url, ref, isSuccessfull);
					}
				}
			}
		});
	}
}
