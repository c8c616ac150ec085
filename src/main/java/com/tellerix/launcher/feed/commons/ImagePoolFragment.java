/*
 * Keeps one BetterImagePool in a fragment without a view, found by a fixed tag, so code using the
 * same FragmentManager shares one pool. init adds the fragment if it is missing; getImagePool then
 * finds it, registers a listener and returns its pool. The fragment is the pool's outer listener
 * and passes each finished download on to every registered listener. It also forwards its pause,
 * resume and destroy callbacks to the pool.
 */
package com.tellerix.launcher.feed.commons;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.soho.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ImagePoolFragment extends Fragment implements ImageDownloadListener {

    private BetterImagePool mImagePool;
    private List<ImageDownloadListener> mListeners = new ArrayList<ImageDownloadListener>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create and setup image pool
        Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        downloader.setUpdateOutdatedFlag(false);
        mImagePool = new BetterImagePool(getActivity(), downloader, this);
    }

    public BetterImagePool getPool() {
        return mImagePool;
    }

    public static void init(FragmentManager manager) {
        ImagePoolFragment fragment = (ImagePoolFragment) manager.findFragmentByTag("launcher_feed.better_image_pool");
        if (fragment == null) {
            fragment = new ImagePoolFragment();
            manager.beginTransaction().add(fragment, "launcher_feed.better_image_pool").commitAllowingStateLoss();
            // Runs the add at once, so a getImagePool call right after finds the fragment by its
            // tag.
            manager.executePendingTransactions();
        }
    }

    public static BetterImagePool getImagePool(FragmentManager manager, ImageDownloadListener listener) {
        ImagePoolFragment fragment = (ImagePoolFragment) manager.findFragmentByTag("launcher_feed.better_image_pool");
        if (fragment != null) {
            // Each call appends the listener, so passing the same one twice makes it hear every
            // download twice.
            fragment.addImageDownloadListener(listener);
            return fragment.getPool();
        } else {
            // Thrown when init has not been called on this FragmentManager first.
            throw new IllegalStateException("Please call initialize inside Activity.onCreate()");
        }
    }

    private void addImageDownloadListener(ImageDownloadListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void downloadComplete(String url, AtomicReference<Drawable> imageRef, boolean isSuccessfull) {
        // Listeners hear each result in the order they were registered.
        for (ImageDownloadListener listener : mListeners) {
            listener.downloadComplete(url, imageRef, isSuccessfull);
        }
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
    public void onResume() {
        super.onResume();
        mImagePool.onResume();
    }

}
