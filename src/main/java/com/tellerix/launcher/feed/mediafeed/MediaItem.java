/*
 * Holds one media entry read from a feed source: image address and size, author, timestamp, video
 * flag, source and intent data.
 */
package com.tellerix.launcher.feed.mediafeed;

public class MediaItem {

	public final String imageUrl;
	public final int width;
	public final int height;
	public final String author;
	public final long timestamp;
	public boolean isVideo;
	public final FeedType feedType;
	public final String intentData;

	public MediaItem(String author, String imageUrl, int width, int height, long timestamp, String type, String intentData, FeedType feedType) {
		// Twitter authors get an @ prefix, so "abc" becomes "@abc".
		this.author = feedType == FeedType.TWITTER ? "@"+author : author;
		this.imageUrl = imageUrl;
		this.timestamp = timestamp;
		this.width = width;
		this.height = height;
		this.intentData = intentData;
		// Only the exact type "video" sets isVideo; null or any other value gives false.
		this.isVideo = "video".equals(type);
		this.feedType = feedType;
	}

	@Override
	public String toString() {
		return "MI author="+this.author+" image="+this.imageUrl;
	}
	
	
}
