/*
 * Caches image drawables for views and loads missing ones through an AsyncImageDownloader.
 * getImage looks a URL up in a permanent map, then in a size-bounded LRU cache. A miss starts a
 * download, and the wrapped listener stores the result and then tells the outer listener. A usage
 * bag links each URL to the views waiting on it: this keeps those entries from being evicted and
 * decides who hears of success. While paused, downloads are queued and onResume starts them, so
 * the owner must forward pause, resume and destroy calls.
 */
package com.tellerix.launcher.feed.commons;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.util.HashBag;
import com.tellerix.android.util.LruCache;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class BetterImagePool {

    private static final String TAG = BetterImagePool.class.getSimpleName();
    /**
     * Holds loaded images, sized by bitmap bytes; a placeholder entry with no drawable counts as
     * zero.
     */
    private LruCache<String, AtomicReference<Drawable>> mMemoryCache;
    private boolean mIsResumed;
    private AsyncImageDownloader mDownloader;
    private Map<String, AtomicReference<Drawable>> mPermanentCache;
    /**
     * Maps each URL to the views currently showing it; a view belongs to at most one URL because
     * getImage removes it before adding it again.
     */
    private HashBag<String, View> mUsageMap;
    /**
     * URLs whose download reported success but produced no drawable; getImage throws for them
     * until clearErrorStates runs.
     */
    private Set<String> mErrors;
    /**
     * Downloads requested while paused, kept in request order and keyed by URL.
     */
    private Map<String, AtomicReference<Drawable>> mPendingDownloads;
    private Context mContext;
    /**
     * Shared empty reference put in the memory cache as a placeholder while a non-permanent image
     * downloads.
     */
    private static AtomicReference<Drawable> sEmptyRef = new AtomicReference<Drawable>();

    public enum ResizeLogic {
        MATCH_VIEW,
        FIT_WIDTH
    }

    /**
     * Thrown by getImage for a URL recorded as a resource error.
     */
    public static class ImageLoadingException extends Exception {

        private static final long serialVersionUID = 6721302476504865595L;

    }

    public BetterImagePool(Context ctx, Downloader downloader,
            ImageDownloadListener imageDownloadListener) {
        // Defaults the memory cache to half of the app's memory class.
        this(ctx, downloader, imageDownloadListener, 50);
    }

    public BetterImagePool(Context ctx, Downloader downloader,
            ImageDownloadListener imageDownloadListener, int percentFromTotalMemory) {
        mIsResumed = false;
        mPermanentCache = new LinkedHashMap<String, AtomicReference<Drawable>>();
        mUsageMap = new HashBag<String, View>();
        mErrors = new HashSet<String>();
        mPendingDownloads = new LinkedHashMap<String, AtomicReference<Drawable>>();

        mContext = ctx;
        mDownloader = new AsyncImageDownloader(downloader, wrap(imageDownloadListener));
        initLruCache(ctx, percentFromTotalMemory);
        mDownloader.onCreate(mContext);
    }

    private void initLruCache(Context ctx, int percentFromTotalMemory) {
        ActivityManager am = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
        // more RAM => more cache
        int totalMemory = am.getMemoryClass();
        // Example: a memory class of 64 MB and 50 percent gives 64 * 1048576 / 100 * 50 = 33554432
        // bytes, a 32 MB cache.
        final int cacheSize = (int) (totalMemory * 1024 * 1024 / 100f * percentFromTotalMemory);
        mMemoryCache = new LruCache<String, AtomicReference<Drawable>>(cacheSize) {

            @Override
            protected int sizeOf(String key, AtomicReference<Drawable> value) {
                int bitmapSize;
                Drawable drawable = value.get();
                if (drawable == null) {
                    bitmapSize = 0;
                } else if (drawable instanceof BitmapDrawable) {
                    Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                    // Counts the bitmap's pixel bytes; for example, 100 rows of 400 bytes each is
                    // 40000.
                    bitmapSize = bmp.getRowBytes() * bmp.getHeight();
                } else {
                    // Only a BitmapDrawable can be sized, so any other drawable type stored in the
                    // cache fails here.
                    throw new IllegalArgumentException("Drawable in cache is not a BitmapDrawable");
                }
                return bitmapSize;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, AtomicReference<Drawable> oldValue,
                    AtomicReference<Drawable> newValue) {
                // not used
            }

            @Override
            protected boolean canRemove(String key) {
                // An entry is removable only while no view is registered for its URL, so images on
                // screen stay cached.
                return !mUsageMap.contains(key);
            }
        };
    }

    /**
     * Returns the drawable, or null when url is null, when the image is still loading, or when a
     * download has just been started; the outer listener hears of the image when its download
     * ends.
     */
    public Drawable getImage(String url, View hostView) throws ImageLoadingException {
        Drawable drawable = null;

        // remove from previous usage
        mUsageMap.removeValue(hostView);

        if (url != null) {
            // Errors are checked before the view is registered, so a failing URL leaves the view
            // unregistered.
            if (mErrors.contains(url)) {
                throw new ImageLoadingException();
            }
            // mark it in use. In use == host view will be updated later on
            mUsageMap.add(url, hostView);
            // try both types of caches
            AtomicReference<Drawable> imgRef = getPermanentDrawable(url);
            if (imgRef == null) {
                imgRef = getCachedDrawable(url);
            }

            // A hit with an empty reference means a download is already queued or running, so no
            // second one starts.
            if (imgRef != null) {
                // extract drawable from imgRef. Drawable might not be loaded yet
                drawable = imgRef.get();
            } else {
                // start loading this image
                addNew(url, false);
            }
        }

        return drawable;
    }

    public void clearErrorStates() {
        mErrors.clear();
    }

    public void prefetch(String url) {
        // Only the memory cache is checked, and the placeholder counts as a hit, so a running
        // download is not repeated.
        if (url != null && mMemoryCache.get(url) == null && !mErrors.contains(url)) {
            addNew(url, false);
        }
    }

    public void prefetchIntoPermanentCache(String url) {
        // Skips URLs already in the permanent map, whether loaded or still loading; the error set
        // is not consulted here.
        if (!mPermanentCache.containsKey(url)) {
            addNew(url, true);
        }
    }

    private AtomicReference<Drawable> getPermanentDrawable(String url) {
        AtomicReference<Drawable> imgRef = mPermanentCache.get(url);
        if (imgRef == null) {
            imgRef = null;
        }
        return imgRef;
    }

    private AtomicReference<Drawable> getCachedDrawable(String url) {
        return mMemoryCache.get(url);

    }

    /**
     * While paused, the entry is recorded but no download is started here; it starts on resume.
     */
    private void addNew(String url, boolean permanent) {
        // The downloader fills this reference; for a non-permanent URL the cache holds the shared
        // placeholder until the completion handler stores this reference under the URL.
        AtomicReference<Drawable> imgRef = new AtomicReference<Drawable>();
        if (!permanent) {
            mMemoryCache.put(url, sEmptyRef);
        } else {
            mPermanentCache.put(url, imgRef);    
        }
        if (mIsResumed) {
            mDownloader.startAsyncDownload(mContext, url, imgRef);
        } else {
            // A later request for the same URL while paused replaces this reference, so one
            // download per URL starts on resume.
            mPendingDownloads.put(url, imgRef);
        }
    }

    /**
     * Wraps the outer listener so that each finished download updates the caches before any
     * listener is told.
     */
    private ImageDownloadListener wrap(final ImageDownloadListener delegate) {
        ImageDownloadListener wrapped = new AsyncImageDownloader.ImageDownloadListener() {

            @Override
            public void downloadComplete(String url, AtomicReference<Drawable> imageRef,
                    boolean isSuccessfull) {
                Drawable drawable = imageRef.get();

                if (isSuccessfull && drawable != null) {
                    // Replacing the placeholder with the filled reference makes later getImage
                    // calls return the drawable.
                    mMemoryCache.put(url, imageRef);

                    // A successful load is reported only while a view still uses the URL; a
                    // failure is always reported.
                    if (mUsageMap.contains(url)) {
                        delegate.downloadComplete(url, imageRef, isSuccessfull);
                    }
                } else {
                    // A successful transfer that produced no drawable is a resource error; a
                    // failed transfer is not recorded, so a later request retries it.
                    if (isSuccessfull) {
                        // mark this image as resource error => display error drawable later on
                        mErrors.add(url);
                    }
                    Log.w(TAG, "Image load failed: " + url);
                    delegate.downloadComplete(url, imageRef, isSuccessfull);

                    // Dropping both entries lets the next request start a fresh download instead
                    // of finding the placeholder.
                    mPermanentCache.remove(url);
                    mMemoryCache.remove(url);
                }
            }
        };
        return wrapped;
    }

    public void onPause() {
        mIsResumed = false;
        mDownloader.onPause(mContext);
    }

    public void onResume() {
        mIsResumed = true;
        mDownloader.onResume(mContext);
        // Starts each download queued while paused, in request order, then empties the queue.
        for (Map.Entry<String, AtomicReference<Drawable>> entry : mPendingDownloads.entrySet()) {
            mDownloader.startAsyncDownload(mContext, entry.getKey(), entry.getValue());
        }
        mPendingDownloads.clear();
    }

    public void onDestroy() {
        mIsResumed = false;
        mDownloader.onDestroy(mContext);
    }

}
