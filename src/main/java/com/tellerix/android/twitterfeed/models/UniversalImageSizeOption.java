/*
 * Caps an image to a maximum width and height while keeping its aspect ratio, and writes those
 * bounds into a wrapper URL for the downloader. shouldResize computes the target size that
 * getWidth and getHeight then report.
 */
package com.tellerix.android.twitterfeed.models;

import com.tellerix.android.commons.downloader.ImageSizeOption;

import java.net.URLEncoder;

public class UniversalImageSizeOption extends ImageSizeOption {

	private int mMaxImageWidth;
	private int mMaxImageHeight;

	private int mWidth;
	private int mHeight;

	public UniversalImageSizeOption(int maxImageWidth, int maxImageHeight) {
		mMaxImageWidth = maxImageWidth;
		mMaxImageHeight = maxImageHeight;
	}

	public UniversalImageSizeOption(int[] params) {
		this(params[0], params[1]);
	}

	@Override
	public String decorateUrl(String url) {
		// Encoding keeps the original URL's own separators apart from the wrapper's.
		final String encodedUrl = URLEncoder.encode(url);
		return "resizer://ImageSizeOption." + this.getClass().getName() + "(" + mMaxImageWidth + "," + mMaxImageHeight + ")" + ", "
				+ "url=" + encodedUrl;
	}

	@Override
	public boolean shouldResize(int imageWidth, int imageHeight) {

		mWidth = imageWidth;
		mHeight = imageHeight;

		// Only images strictly below both bounds skip resizing; a 400 by 300 image with 400 by 300
		// bounds returns true with its size unchanged.
		if (imageWidth < mMaxImageWidth && imageHeight < mMaxImageHeight) {
			return false;
		}

		double aspectRatio = (double) imageWidth / imageHeight;

		if (imageWidth > mMaxImageWidth) {
			mWidth = mMaxImageWidth;
			mHeight = (int) Math.round((double) mWidth / aspectRatio);
		}

		// Uses the height left by the width step, so both bounds hold. With bounds 400x300, a 600x900
		// image becomes 400x600, then 200x300.
		if (mHeight > mMaxImageHeight) {
			mHeight = mMaxImageHeight;
			mWidth = (int) Math.round((double) mHeight * aspectRatio);
		}

		return true;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

}
