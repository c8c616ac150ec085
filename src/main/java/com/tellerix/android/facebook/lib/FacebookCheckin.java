/*
 * Holds three longs, a check-in id, an author id and a timestamp. They are set once in the
 * constructor and read only through getters, with no setters.
 */
package com.tellerix.android.facebook.lib;

public class FacebookCheckin {

	private long checkinId;
	private long authorId;
	private long timestamp;
	
	public FacebookCheckin(long checkinId, long authorId, long timestamp) {
		this.checkinId = checkinId;
		this.authorId = authorId;
		this.timestamp = timestamp;
	}
	
	public long getCheckinId() {
		return checkinId;
	}
	
	public long getAuthorId() {
		return authorId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}
