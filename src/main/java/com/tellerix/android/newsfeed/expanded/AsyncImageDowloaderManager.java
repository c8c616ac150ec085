/*
 * Loads images by URL through an AsyncImageDownloader and keeps the resulting bitmaps in a
 * size-bounded in-memory cache held by one process-wide instance. A caller passes an
 * AtomicReference that the downloader fills; that reference keys an entry in the active-download
 * map, and downloadComplete looks it up, caches the bitmap, drops the entry and notifies the
 * caller's listener. The instance starts paused, so onResume must be called before any download
 * can start; while paused, a request that misses the cache is dropped with no callback. The
 * setImageDrawable helpers wrap this flow for an ImageView.
 */
package com.tellerix.android.newsfeed.expanded;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.fbnewsfeed.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncImageDowloaderManager implements AsyncImageDownloader.ImageDownloadListener {

    private static final String TAG = "AsyncImageDownloaderManager";
    
    /**
     * Cache share of the app's memory class; for a 64 MB class the limit is 64*1048576*15/100 =
     * 10066329 bytes after integer division.
     */
    private static final int CACHE_LIMIT_PERCENTAGE_FROM_TOTAL_MEMORY = 15;
    
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile AsyncImageDowloaderManager instance;
    
    private AsyncImageDownloader mDownloader;
    
    private Context mContext;
    
    /* maps the drawable reference of a download to its active download */
    private Map<AtomicReference<Drawable>,ActiveDownload> mActiveDownloads;
    
    /**
     * Insertion-ordered, so checkCacheSize evicts the earliest inserted URLs first; putting an
     * existing key again keeps its old position.
     */
    private Map<String,BitmapDrawable> mDrawableCache;
    
    /**
     * Running total of getByteCount over cached bitmaps, kept in step by cacheDrawable and
     * checkCacheSize.
     */
    private long mCurrentCacheSize = 0;
    
    private final long mCacheSizeLimit;
    
    private boolean mIsPaused;
    
    interface ImageDownloadedListener {
        public void onDownloaded(AtomicReference<Drawable> drawable, String imageUrl, boolean isSuccessfull);
    }
    
    private static class ActiveDownload {
        
        private final String mUrl;
        
        private final ImageDownloadedListener mListener;

        private ActiveDownload(String url, ImageDownloadedListener listener) {
            super();
            mUrl = url;
            mListener = listener;
        }
    }
    
    /**
     * Double-checked locking; only the first caller's context is kept, and later contexts are
     * ignored.
     */
    public static AsyncImageDowloaderManager getInstance(Context context) {
        if (instance == null) {
            synchronized(AsyncImageDowloaderManager.class) {
                if (instance == null) {
                    instance =  new AsyncImageDowloaderManager(context);
                }
            }
        }
        return instance;
    }
    
    private AsyncImageDowloaderManager(Context context) {
        mContext = context;
        // AtomicReference does not override equals, so entries are matched by identity and a
        // completion must carry the same reference object that was registered.
        mActiveDownloads = Collections.synchronizedMap(new HashMap<AtomicReference<Drawable>,ActiveDownload>());
        mDrawableCache = Collections.synchronizedMap(new LinkedHashMap<String,BitmapDrawable>());
        String authority = context.getString(R.string.image_downloader_authority);
        Downloader downloader = new Downloader(authority);
        downloader.setUpdateOutdatedFlag(false);
        mDownloader = new AsyncImageDownloader(downloader, this);
        mIsPaused = true;
        int memoryClassMB = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The 1024L factors make the arithmetic long, so large memory classes cannot overflow int.
        mCacheSizeLimit = ((1024L * 1024L * memoryClassMB) * CACHE_LIMIT_PERCENTAGE_FROM_TOTAL_MEMORY)/100;
    }
    
    
    public Drawable getCachedDrawable(String imageUrl) {
        return (Drawable)mDrawableCache.get(imageUrl);
    }
    
    
    public void startAsyncDownload(String url, AtomicReference<Drawable> imageRef, ImageDownloadedListener listener) {
        if (url == null) {
            Log.w(TAG, "[startAsyncDownload] Image url is not provided.");
            return;
        }
        // use the cached image, if this image is already cached
        Drawable bd = getCachedDrawable(url);
        if (bd != null) {
            imageRef.set(bd);
            // A cache hit calls the listener synchronously, before this method returns.
            listener.onDownloaded(imageRef, url, true);
            return;
        }
        // A paused request records nothing, so its listener is never called.
        if( mIsPaused ) {
            return;
        }
        // Registered before starting, so a completion arriving during the start call still finds
        // the entry; if starting throws, the entry is removed and the listener is never called.
        mActiveDownloads.put(imageRef, new ActiveDownload(url, listener));
        try {
            mDownloader.startAsyncDownload(mContext, url, imageRef);
        } catch (Exception e) {
            Log.w(TAG, "[startAsyncDownload] failed to start async download", e);
            mActiveDownloads.remove(imageRef);
        }
    }
    
    public void startAsyncDownload(String url, ImageDownloadedListener listener) {
        startAsyncDownload(url, new AtomicReference<Drawable>(), listener);
    }
    
    public void onCreate(Context context) {
        mDownloader.onCreate(context);
    }

    public void onResume(Context ctx) {
        mIsPaused = false;
        mDownloader.onResume(ctx);
    }

    public void onPause(Context ctx) {
        mIsPaused = true;
        mDownloader.onPause(ctx);
    }

    public void onDestroy(Context context) {
        mDownloader.onDestroy(context);
    }
    
    @Override
    public void downloadComplete(String url, AtomicReference<Drawable> imageRef,
            boolean isSuccessfull) {
        ActiveDownload activeDownload = mActiveDownloads.get(imageRef);
        // Completions for references that were never registered, or were already handled, are
        // ignored.
        if (activeDownload == null) {
            return;
        }
        ImageDownloadedListener listener = activeDownload.mListener;
        if (listener == null) {
            Log.w(TAG, "[downloadComplete] Could not find listener for the download completion of " + imageRef);
            return;
        }
        
        // The filled reference is cached whenever it is non-null, regardless of isSuccessfull.
        BitmapDrawable d = (BitmapDrawable)imageRef.get();
        if (d != null) {
            cacheDrawable(activeDownload.mUrl, d);
        }
        
        // The entry is removed before notifying, so a listener that reuses the same reference can
        // register a new download.
        mActiveDownloads.remove(imageRef);
        listener.onDownloaded(imageRef, activeDownload.mUrl, isSuccessfull);
    }
    
    public void setImageDrawable(final String imageUrl, final ImageView imageView, int failedVisibility) {
        setImageDrawable(imageUrl, imageView, null, failedVisibility);
    }
    
    public void setImageDrawable(final String imageUrl, final ImageView imageView, Drawable placeholderImage, final int failedVisibility) {
        Drawable d = getCachedDrawable(imageUrl);
        if (d != null) {
            setImageDrawable(d, imageView);
        }
        else {
            if (placeholderImage != null) {
                setImageDrawable(placeholderImage, imageView);
            }
            // On failure any placeholder stays set, and the view takes failedVisibility.
            startAsyncDownload(imageUrl, new ImageDownloadedListener() {
                @Override
                public void onDownloaded(
                        AtomicReference<Drawable> imageDrawable, String url,
                        boolean isSuccessfull) {
                    if (isSuccessfull && imageDrawable.get() != null) {
                        setImageDrawable(imageDrawable.get(), imageView);
                    }
                    else {
                        Log.w(TAG, "Could not set the drawable with url " + imageUrl + " to the ImageView " + imageView);
                        imageView.setVisibility(failedVisibility);
                    }
                }
            });
        }
    }
    
    /**
     * A null drawable leaves the view untouched; a non-null one also forces VISIBLE, undoing an
     * earlier failedVisibility.
     */
    void setImageDrawable(Drawable initialDrawable, final ImageView imageView) {
        if (initialDrawable != null) {
            imageView.setImageDrawable(initialDrawable);
            imageView.setVisibility(View.VISIBLE);
        }
    }
    
    private void cacheDrawable(String imageUrl, BitmapDrawable d) {
        if (mDrawableCache.containsKey(imageUrl)) {
            // The replaced bitmap's size is subtracted first, so each URL is counted once in the
            // total.
            mCurrentCacheSize -= getDrawableSizeBytes(mDrawableCache.get(imageUrl));
        }
        mDrawableCache.put(imageUrl, d);
        mCurrentCacheSize += getDrawableSizeBytes(d);
        checkCacheSize();
    }
    
    private void checkCacheSize() {
        // Evicts from the oldest insertion until the total drops below the limit; with a 10 MB
        // limit, a 12 MB total and oldest entries of 1 MB then 3 MB, totals go 11 MB then 8 MB and
        // eviction stops. An entry that alone exceeds the limit is also evicted once reached.
        if (mCurrentCacheSize >= mCacheSizeLimit) {
            Iterator<Map.Entry<String, BitmapDrawable>> itr = mDrawableCache.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, BitmapDrawable> entry = itr.next();
                mCurrentCacheSize -= getDrawableSizeBytes(entry.getValue());
                itr.remove();
                if (mCurrentCacheSize < mCacheSizeLimit) {
                    break;
                }
            }
        }
    }
    
    /**
     * Null drawables or bitmaps count as 0; otherwise getByteCount is used, for example 40000
     * bytes for a 100x100 bitmap at 4 bytes per pixel.
     */
    private long getDrawableSizeBytes(BitmapDrawable d) {
        if (d == null || d.getBitmap() == null)
            return 0;
        
        return d.getBitmap().getByteCount();
    }
}
