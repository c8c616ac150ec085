/*
 * Keeps downloaded drawables in a size-bounded LRU memory cache and in an unbounded permanent map,
 * and getImage checks the permanent map first. A miss registers the URL and starts a download
 * through AsyncImageDownloader. Its completions pass through the listener built by wrap, which
 * stores successes in the memory cache and retries failures before the caller's listener hears of
 * them. Loads start only after onResume and before onPause or onDestroy; a miss outside that
 * window returns null and starts nothing. The lifecycle methods forward to the downloader, whose
 * onCreate runs in the constructor.
 */
package com.tellerix.android.commons.downloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.tellerix.android.util.LruCache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Image pool is to be used to cache images loaded from web to memory cache
 * and to ammortize set of images to be loaded during certain activity run.
 */
public class ImagePool {

    private static final String TAG = ImagePool.class.getSimpleName();
    /**
     * Retries after the first failed load; with 3, a URL gets four attempts before the caller's
     * listener hears of the failure.
     */
    private static final int LOAD_RETRIES_COUNT = 3;

    private LruCache<String, AtomicReference<Drawable>> mMemoryCache;

    private AsyncImageDownloader mDownloader;
    private boolean mIsResumed = false;

    /**
     * Placeholder put into the memory cache while a non-permanent load runs. Nothing in this class
     * sets it, so getImage returns null for that URL without starting a second download, and
     * sizeOf weighs it as zero.
     */
    private static AtomicReference<Drawable> sEmptyRef = new AtomicReference<Drawable>();
    /**
     * Insertion-ordered and never evicted; only retryLoad removes entries.
     */
    private Map<String, AtomicReference<Drawable>> mPermanentCache = new LinkedHashMap<String, AtomicReference<Drawable>>();
    private Context mContext;


    public ImagePool(Context ctx, Downloader downloader, AsyncImageDownloader.ImageDownloadListener imageDownloadListener) {
        this(ctx, downloader, imageDownloadListener, 17);
    }

    /**
     * @param percentFromTotalMemory percentage of the application memory class which will be dedicated to keep images. Must not exceed 100%.
     */
    public ImagePool(Context ctx, Downloader downloader, AsyncImageDownloader.ImageDownloadListener imageDownloadListener, final int percentFromTotalMemory) {
        mContext = ctx;
        mDownloader = new AsyncImageDownloader(downloader, wrap(imageDownloadListener));
        initLruCache(ctx, percentFromTotalMemory);
        mDownloader.onCreate(mContext);
    }

    private void initLruCache(Context ctx, final int percentFromTotalMemory) {
        ActivityManager am = ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();
        final int mb = 1024 * 1024;
        // Memory class is in megabytes, so the limit is in bytes: memory class 64 at the default
        // 17 percent gives 1048576 * 64 / 100 * 17, about 11.4 million bytes.
        final int cacheSize = (int) (mb * memClass / 100f * percentFromTotalMemory);
        mMemoryCache = new LruCache<String, AtomicReference<Drawable>>(cacheSize) {

            @Override
            protected int sizeOf(String key, AtomicReference<Drawable> ref) {
                
                Drawable bitmapDrawable = ref.get();
                if (bitmapDrawable == null)
                    return 0;
                // sizeOf throws for any drawable that is not a BitmapDrawable, so only bitmap
                // results can be weighed.
                if (! (bitmapDrawable instanceof BitmapDrawable)) {
                    throw new IllegalArgumentException("Drawable in cache is not a BitmapDrawable");
                }
                Bitmap bmp = ((BitmapDrawable)bitmapDrawable).getBitmap();
                // Row stride times height: a 100x100 ARGB_8888 bitmap has 400-byte rows and weighs
                // 40000 bytes.
                return bmp.getRowBytes() * bmp.getHeight();
            }
            
            @Override
            protected void entryRemoved(boolean evicted, String key,
                    AtomicReference<Drawable> oldValue, AtomicReference<Drawable> newValue) {
                
            }
        };
    }

    /**
     * Returns the cached image, or null if it is not loaded yet. In the latter case an asynchronous
     * load is started and later notification will come to the listener.
     * @param url
     */
    public Drawable getImage(String url) {
        if (url != null) {
            AtomicReference<Drawable> ref = getPermanentDrawable(url);
            if (ref == null) {
                ref = getCachedDrawable(url);
            }
            if (ref != null) {
                return ref.get();
            } else {
                // Without onResume nothing is registered here, so a later call for the same URL
                // tries again.
                addNew(url, false);
                return null;
            }
            
        }
        return null;
    }
    
    public Drawable[] getImages(String[] urls) {
        Drawable[] res;
        
        if (urls == null || urls.length == 0) {
            res = new Drawable[0];
        } else {
            res = new Drawable[urls.length];
            for (int i = 0; i < urls.length; i++) {
                res[i] = getImage(urls[i]);
            }
        }
        return res;
    }

    /**
     * Call to initiate load process for this object
     */
    public void prefetch(String url) {
        if (url != null) {
            // Only the memory cache is checked, so a URL held just in the permanent map is
            // downloaded again into the memory cache.
            if (mMemoryCache.get(url) == null) 
                addNew(url, false);
        }
    }
    
    /**
     * Call to prefetch to permanent storage.
     * Will add to load list if not in permanent cache yet
     */
    public void prefetchIntoPermanentCache(String url) {
        if (!mPermanentCache.containsKey(url))
            addNew(url, true);
    }

    
    /**
     * Returns assigned ref if it is in permanent cache
     */
    private AtomicReference<Drawable> getPermanentDrawable(String url) {
        return mPermanentCache.get(url);
    }

    /**
     * Returns assigned ref if it is in memory cache
     */
    private AtomicReference<Drawable> getCachedDrawable(String url) {
        return mMemoryCache.get(url);
    }
    
    private void addNew(String url, boolean addToPermanent) {
        if (!mIsResumed) {
            return;
        }
        AtomicReference<Drawable> ref = new AtomicReference<Drawable>();
        // The permanent map keeps the reference handed to the downloader, while the memory cache
        // holds only the shared placeholder until downloadComplete stores the result.
        if (!addToPermanent) {
            mMemoryCache.put(url, sEmptyRef);
        } else {
            mPermanentCache.put(url, ref);
        }

        if (mIsResumed) {
            mDownloader.startAsyncDownload(mContext, url, ref);
        }
    }


    private AsyncImageDownloader.ImageDownloadListener wrap(final AsyncImageDownloader.ImageDownloadListener delegate) {
        return new AsyncImageDownloader.ImageDownloadListener() {
            
            
            // Failure counts per URL, removed on success, on the final failure, and on any failure
            // while not resumed.
            private Map<String, AtomicInteger> mFailedMap = new HashMap<String, AtomicInteger>(); 

            @Override
            public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
                if (isSuccessfull && drawable.get() != null) {
                    mFailedMap.remove(url);
                    mMemoryCache.put(url, drawable);
                    delegate.downloadComplete(url, drawable, isSuccessfull);
                } else {
                    Log.w(TAG, "Image load failed: " + url);
                    // While not resumed no retry is tried: the placeholder is dropped so a later
                    // getImage starts afresh, and the failure is reported at once.
                    if (!mIsResumed) {
                        mFailedMap.remove(url);
                        mMemoryCache.remove(url);
                        delegate.downloadComplete(url, drawable, isSuccessfull);
                    } else
                        if (!mFailedMap.containsKey(url)) {
                            Log.d(TAG, "trying one more time");
                            mFailedMap.put(url, new AtomicInteger(1));
                            retryLoad(url);
                        } else {
                            // Trace with LOAD_RETRIES_COUNT 3: the first failure stores 1 and
                            // retries, the next two raise it to 2 and 3 and retry, and the fourth
                            // raises it to 4, which exceeds 3, so the failure is reported.
                            if (mFailedMap.get(url).incrementAndGet() > LOAD_RETRIES_COUNT) {
                                Log.w(TAG, "tried several times, but failed, just notifying about failure");
                                mFailedMap.remove(url);
                                delegate.downloadComplete(url, drawable, isSuccessfull);
                            } else {
                                Log.d(TAG, "trying one more time");
                                retryLoad(url);
                            }
                        }
                        
                }
            }
        };
    }

    private void retryLoad(String url) {
        // Both entries are dropped first because getImage and prefetchIntoPermanentCache start a
        // load only when the URL is absent; a non-permanent URL then goes through getImage, which
        // calls addNew again.
        boolean permanent = mPermanentCache.remove(url) != null;
        mMemoryCache.remove(url);
        if (permanent) {
            addNew(url, true);
        } else {
            getImage(url);
        }
    }

    public void onPause() {
        mIsResumed = false;
        mDownloader.onPause(mContext);
    }

    public void onResume() {
        mIsResumed = true;
        mDownloader.onResume(mContext);
    }

    public void onDestroy() {
        mIsResumed = false;
        mDownloader.onDestroy(mContext);
    }

}
