/*
 * Exposes an ImagesPoolFragment through the IImagesPool interface by forwarding each of the four
 * calls, with the same arguments, to the wrapped fragment and returning its result unchanged, so
 * code that depends only on IImagesPool can use that fragment.
 */
package com.tellerix.android.newsfeed.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.tellerix.android.commons.images.ImagesPoolFragment;

/**
 * Adapter interfrace for ImagesPoolFragment.
 */
public class ImagesPoolFragmentAdapter implements IImagesPool {
    /**
     * Set once in the constructor and final, so every forwarded call reaches the same fragment for
     * the adapter's whole life.
     */
    private final ImagesPoolFragment mImagesPoolFragment;

    public ImagesPoolFragmentAdapter(ImagesPoolFragment imagesPoolFragment) {
        mImagesPoolFragment = imagesPoolFragment;
    }

    @Override
    public void prefetchResized(String uriString, ImageView imageView) {
        mImagesPoolFragment.prefetchResized(uriString, imageView);
    }

    @Override
    public Drawable getResizedImage(String uriString, ImageView imageView) {
        return mImagesPoolFragment.getResizedImage(uriString, imageView);
    }

    @Override
    public void prefetch(String uriString) {
        mImagesPoolFragment.prefetch(uriString);
    }

    @Override
    public Drawable getImage(String uriString, ImageView imageView) {
        return mImagesPoolFragment.getImage(uriString, imageView);
    }
}
