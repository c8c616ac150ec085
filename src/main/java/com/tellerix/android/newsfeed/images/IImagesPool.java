package com.tellerix.android.newsfeed.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * General interface for images pools.
 */
public interface IImagesPool {
    /**
     * Prefetches image of given view, not resized, so the resource is already loaded when also get the same image resized
     */
    void prefetchResized(String uriString, ImageView imageView);

    /**
     * Get resized image for given uri and given view. The uri should have width and height defined,
     * otherwise view width, height are used.
     * 
     * If no image is found asynchronous call is done
     */
    Drawable getResizedImage(String uriString, ImageView imageView);

    /**
     * Prefetches image, disregarding the size.
     */
    void prefetch(String uriString);

    /**
     * Get original (non scaled) image.
     * 
     * Asynchronous call is done to generate image.
     */
    Drawable getImage(String uriString, ImageView imageView);
}
