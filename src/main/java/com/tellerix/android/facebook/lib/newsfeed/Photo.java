package com.tellerix.android.facebook.lib.newsfeed;

import android.net.Uri;

public class Photo {

	/**
	 * URL to page's photo/picture
	 */
	public Uri url;

	/**
	 * Width of photo/picture
	 */
	public int width;

	/**
	 * Height of photo/picture
	 */
	public int height;

	public Photo(Uri url, int width, int height) {
		// url must be non-null because hashCode and equals dereference it.
		if (url == null) {
			throw new NullPointerException();
		}

		this.url = url;
		this.width = width;
		this.height = height;
	}

	public Photo(String url, int width, int height) {
		if (url == null) {
			throw new NullPointerException();
		}

		this.url = Uri.parse(url);
		this.width = width;
		this.height = height;
	}
	@Override
	/**
	 * Output suitable for debugging
	 */
	public String toString() {
		return "Photo " + url;

	}

	@Override
	public int hashCode() {
		// Built from the same three fields equals compares, so equal photos hash equally; the
		// constant term changes nothing.
		return 11 * 2 + url.hashCode() + 10 * width + 109 * 3 * height;
	}

	@Override
	/**
	 * Compares equality to another Photo - both width and height must match
	 * in addition to the photo URL.
	 */
	public boolean equals(Object o) {
		if (o instanceof Photo) {
			Photo other = (Photo) o;
			return url.equals(other.url) && width == other.width
					&& height == other.height;
		}

		return false;
	}


}
