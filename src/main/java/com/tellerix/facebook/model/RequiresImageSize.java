/*
 * Lets an object expose an image URL and be told that image's width and height, along with a
 * Context.
 */
package com.tellerix.facebook.model;

import android.content.Context;

public interface RequiresImageSize {

	String getImageUrl();
	void handleImageSizeDetected(Context context, int width, int height);
}
