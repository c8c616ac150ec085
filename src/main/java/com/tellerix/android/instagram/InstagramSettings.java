package com.tellerix.android.instagram;

/**
 * These dimensions are reported for every row in the media feed provider.
 */
public class InstagramSettings {

    // Instagram API base (no trailing slash); the system property points it at another server.
    public static final String API_URL = System.getProperty("soho.instagram.api.url", "https://api.instagram.com/v1");

    // Size of the standard Instagram image.
    public static final int INSTAGRAM_IMAGE_WIDTH = 612;
    public static final int INSTAGRAM_IMAGE_HEIGHT = 612;

    // Enables the borderless image variants in the media feed.
    public static final boolean ENABLE_BORDER_CROPPING = false;
}
