/*
 * Marks a url for border cropping with a fixed prefix, strips that prefix back off, and reads the
 * cropped image size from response extras.
 */
package com.tellerix.android.commons.downloader;

import android.os.Bundle;

public class ImageCropDecorator {
	private final static String PREFIX = "crop_borders_";

	public static String decorateUrl(String url) {
		return PREFIX + url;
	}

	public static String getInitialUrl(String url) {
		return url.substring(PREFIX.length());
	}

	/**
	 * If there is no information about requested data, returns 0.
	 */
	public static int getImageWidthFromResponse(Bundle extras) {
		return extras.getInt("image_width_after_crop");
	}

	public static int getImageHeightFromResponse(Bundle extras) {
		return extras.getInt("image_height_after_crop");
	}
}
