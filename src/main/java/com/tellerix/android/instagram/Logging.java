/*
 * Compile-time switches that turn sync and image logging on.
 */
package com.tellerix.android.instagram;

public class Logging {

    public static final boolean ENABLE_SYNC_LOGGING = true;
    public static final boolean ENABLE_IMAGE_LOGGING = true;
}
