/*
 * Social networks a post can come from, each with the short id stored in the feed column. byId
 * maps an id back to its constant, returning null for null or unknown ids.
 */
package com.tellerix.feedcommon.hashtag;

public enum NetworkType {
	FACEBOOK("fb"), TWITTER("tw"), INSTAGRAM("in");

	private static final NetworkType[] VALUES = NetworkType.values();

	public final String id;

	NetworkType(String id) {
		this.id = id;
	}

	public static NetworkType byId(String id) {
		if (id != null) {
			for (NetworkType v : VALUES) {
				if (v.id.equals(id)) {
					return v;
				}
			}
		}
		return null;
	}

}
