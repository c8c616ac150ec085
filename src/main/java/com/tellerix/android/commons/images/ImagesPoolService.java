/*
 * Hosts one ListImagesPool for bound clients, created with a Downloader when the service starts
 * and shut down when it is destroyed. Clients reach the service through ImagesPoolBinder, fetch
 * and prefetch images through it, and register listeners that receive each download completion the
 * pool reports. Preallocation counts are remembered per image size, so repeated requests only
 * enlarge them.
 */
package com.tellerix.android.commons.images;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.commons.R;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ImagesPoolService extends Service implements ImageDownloadListener {

    private ListImagesPool mImagesPool;
    private ImagesPoolBinder mBinder;
    private List<ImageDownloadListener> mListeners;
    @SuppressWarnings("unused")
    private static final String TAG = "ImagesPoolService";
    @SuppressWarnings("unused")
    private static final boolean LOG = false;
    private SparseIntArray mPreallocated;

    public ImagesPoolService() {
        mPreallocated = new SparseIntArray();
        mBinder = new ImagesPoolBinder();
        mListeners = new LinkedList<ImageDownloadListener>();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        mImagesPool = new ListImagesPool(this, downloader, this);
        // The pool is resumed at creation so it can serve the first bound client; onDestroy pauses
        // it before destroying it.
        mImagesPool.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mImagesPool.onPause();
        mImagesPool.onDestroy();
        mListeners.clear();
    }
    
    public void addImageDownloadListener(ImageDownloadListener listener) {
        mListeners.add(listener);
    }
    
    public void removeImageDownloadListener(ImageDownloadListener listener) {
        mListeners.remove(listener);
    }
    
    public class ImagesPoolBinder extends Binder {
        public ImagesPoolService getService() {
            return ImagesPoolService.this;
        }
    }

    @Override
    public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
        for (ImageDownloadListener l : mListeners) {
            l.downloadComplete(url, drawable, isSuccessfull);
        }
    }

    public Drawable getImage(String url, ImageView hostView) {
        return mImagesPool.getImage(url, hostView);
    }
    
    public void prefetch(String url) {
        mImagesPool.prefetch(url);
    }
    
    public void ensurePreallocatedEnough(int count, int width, int height) {
        // width and height packed into a single key
        int key = (width << 16) + height;
        // SparseIntArray returns 0 for an unseen key, so the first positive count for a size
        // always preallocates; later calls preallocate only when they ask for more than the
        // recorded count.
        int prealloc = mPreallocated.get(key);
        if (prealloc < count) {
            mImagesPool.preallocateMemory(width, height, count);
            mPreallocated.put(key, count);
        }
    }
    
}
