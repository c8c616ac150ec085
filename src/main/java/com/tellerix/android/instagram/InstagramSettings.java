package com.tellerix.android.instagram;

/**
 * These dimensions are reported for every row in the media feed provider.
 */
public class InstagramSettings {

    // Size of the standard Instagram image.
    public static final int INSTAGRAM_IMAGE_WIDTH = 612;
    public static final int INSTAGRAM_IMAGE_HEIGHT = 612;

    // Enables the borderless image variants in the media feed.
    public static final boolean ENABLE_BORDER_CROPPING = false;
}
