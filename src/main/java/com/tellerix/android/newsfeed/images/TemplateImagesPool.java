/*
 * A Fragment that owns an ImagePool backed by a Downloader, builds that pool in onCreate, and
 * passes its own resume, pause and destroy callbacks on so the pool follows the fragment's
 * lifecycle. Image requests are answered synchronously from that pool. When a download finishes,
 * the pool calls downloadComplete on this fragment, which relays the call to the listener set with
 * setImageDownloadListener, if there is one. Resized requests are served with the unscaled image.
 */
package com.tellerix.android.newsfeed.images;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ImagePool;
import com.tellerix.fbnewsfeed.R;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fragment which downloads all the necessary images for a single fragment.
 */
public class TemplateImagesPool extends Fragment implements IImagesPool, AsyncImageDownloader.ImageDownloadListener {
    private static final String TAG = TemplateImagesPool.class.getSimpleName();
    private static final boolean LOG = false;

    /**
     * Target for relayed download completions; while it is null, completions are dropped.
     */
    private AsyncImageDownloader.ImageDownloadListener mListener;
    private ImagePool mImagePool;

    public void setImageDownloadListener(AsyncImageDownloader.ImageDownloadListener l) {
        mListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        downloader.setUpdateOutdatedFlag(false);
        // This fragment is passed as the pool's download listener, which is how downloadComplete
        // below gets called.
        mImagePool = new ImagePool(getActivity(), downloader, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImagePool.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImagePool.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImagePool.onDestroy();
    }

    @Override
    public void prefetchResized(String uriString, ImageView imageView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Drawable getResizedImage(String uriString, ImageView imageView) {
        // The ImageView is passed on, but getImage ignores it, so a resized request returns the
        // same drawable as getImage. A null uri returns null without touching the pool.
        return uriString == null ? null : getImage(uriString, imageView);
    }

    @Override
    public void prefetch(String uriString) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Drawable getImage(String uriString, ImageView imageView) {
        // Before onCreate has run, mImagePool is null and null is returned instead of starting a
        // download.
        return (mImagePool != null) ? mImagePool.getImage(uriString) : null;
    }

    @Override
    public void downloadComplete(String uriString, AtomicReference<Drawable> drawableRef, boolean dataChanged) {
        if (mListener != null) {
            mListener.downloadComplete(uriString, drawableRef, dataChanged);
        }
    }
}
