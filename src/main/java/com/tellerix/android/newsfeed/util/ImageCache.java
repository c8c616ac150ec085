/*
 * Declares an empty public class with no fields or methods.
 */
package com.tellerix.android.newsfeed.util;

public class ImageCache {
}
