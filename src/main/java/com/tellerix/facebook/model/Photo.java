/*
 * An immutable photo reference with id, URL and pixel size; the constructor rejects a null id or
 * URL.
 */
package com.tellerix.facebook.model;

import java.io.Serializable;

public class Photo implements Serializable {
	private static final long serialVersionUID = 5968791795805440789L;
	public final String id;
	public final String url;
	public final int width;
	public final int height;

	public Photo(String id, String imageUrl, int width, int height) {
		if (id == null || imageUrl == null) {
			throw new NullPointerException();
		}
		this.id = id;
		this.url = imageUrl;
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return String.format("Photo id=%s, url=%s, %dx%d", id, url, width,
				height);
	}

	@Override
	public int hashCode() {
		// Leaves out the id but stays consistent with equals, which also compares URL and size.
		// With URL hash h and size 100x50 the result is h + 22 + 1000 + 16350.
		return url.hashCode() + 22 + width * 10 + height * 327;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Photo) {
			Photo that = (Photo) o;
			// All four fields must match.
			return this.id.equals(that.id) && this.url.equals(that.url)
					&& this.width == that.width && this.height == that.height;
		}
		return false;
	}
}
