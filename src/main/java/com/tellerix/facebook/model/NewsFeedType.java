/*
 * Maps the type string of a feed item to the post subclass that represents it, each constant
 * creating its own class in createPost. Only constants given a type string go into the lookup map;
 * WALL_POST, ALBUM, UNKNOWN and EVENT have none, so they are reached only by direct use. A null or
 * unmatched string resolves to UNKNOWN, which gives a plain BasicFacebookPost.
 */
package com.tellerix.facebook.model;

import android.text.TextUtils;

import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.facebook.model.posts.CheckInPost;
import com.tellerix.facebook.model.posts.EventPost;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.facebook.model.posts.PhotoPost;
import com.tellerix.facebook.model.posts.QuestionPost;
import com.tellerix.facebook.model.posts.StatusPost;
import com.tellerix.facebook.model.posts.SwfVideoPost;
import com.tellerix.facebook.model.posts.VideoPost;
import com.tellerix.facebook.model.posts.WallPost;

import java.util.HashMap;
import java.util.Map;

public enum NewsFeedType {
	STATUS("status") {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new StatusPost(post);
		}
	},
	WALL_POST {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new WallPost(post);
		}
	},
	LINK("link") {

		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new LinkPost(post);
		}
	},
	PHOTO("photo") {

		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new PhotoPost(post);
		}
	},
	ALBUM {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new AlbumPost(post);
		}
	},
	SWF("swf") {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new SwfVideoPost(post);
		}
	},
	VIDEO("video") {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new VideoPost(post);
		}
	},
	CHECKIN("checkin") {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new CheckInPost(post);
		}
	},
	UNKNOWN {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new BasicFacebookPost(post);
		}
	},
	QUESTION("question") {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new QuestionPost(post);
		}
	},
	EVENT {
		@Override
		public BasicFacebookPost createPost(BasicFacebookPost.Builder post) {
			return new EventPost(post);
		}
	};
	
	/**
	 * Gives the constant a null type string, which keeps it out of the lookup map.
	 */
	private NewsFeedType() {
		this(null);
	}
	
	private NewsFeedType(String facebookType) {
		mFacebookType = facebookType;
	}
	
	/**
	 * Enum constants are constructed before this initializer runs, so values() is fully populated
	 * when the map is filled.
	 */
	private static final Map<String, NewsFeedType> mFacebookTypeMap = new HashMap<String, NewsFeedType>();
	static {
		for (NewsFeedType type : NewsFeedType.values()) {
			// Skips the constants that have no type string.
			if (!TextUtils.isEmpty(type.mFacebookType)) {
				mFacebookTypeMap.put(type.mFacebookType, type);
			}
		}
	}
	
	private final String mFacebookType;
	
	/**
	 * "photo" gives PHOTO, while "note" or null (HashMap allows a null key and returns null) falls
	 * back to UNKNOWN.
	 */
	private static NewsFeedType fromFacebookType(String facebookType) {
		NewsFeedType result = mFacebookTypeMap.get(facebookType);
		if (result == null) {
			result = UNKNOWN;
		}
		return result;
	}
	/**
	 * Creates instance of {@link BasicFacebookPost} (subclass) matching the given
	 * Facebook type; unknown types give a plain {@link BasicFacebookPost}.
	 */
	public static BasicFacebookPost createPost(String facebookType, BasicFacebookPost.Builder postBuilder) {
		return fromFacebookType(facebookType).createPost(postBuilder);
	}
	
	/**
	 * Each constant returns its own subclass built from the same Builder.
	 */
	public abstract BasicFacebookPost createPost(BasicFacebookPost.Builder postBuilder);
}
