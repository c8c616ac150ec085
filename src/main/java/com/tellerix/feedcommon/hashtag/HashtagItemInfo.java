package com.tellerix.feedcommon.hashtag;

import static com.tellerix.feedcommon.hashtag.HashtagContract.TAGS_DELIMITER;

/**
 * Data holder for one post. id stays UNDEFINED_ID until a row id is known.
 */
public class HashtagItemInfo implements Comparable<HashtagItemInfo> {

	public static final int UNDEFINED_ID = -1;

	public long id = UNDEFINED_ID;
	public String imgUrl;
	public String intentData;
	public String tag;
	public String postId;
	public long createTime;
	public String title;
	public String message;
	public String authorName;
	public NetworkType feed;
	public long fetchTime;
	public int imgWidth;
	public int imgHeight;
	public boolean isVideo;
	
	@Override
	public String toString() {
		return "[" + id + "] " + title + " ( " + message + " ) by @"
				+ authorName + " :: " + imgUrl + " with id " + postId + " ("
				+ feed + ")" + " and hashtags " + tag + ", video: " + isVideo;
	}

    /**
     * {@link HashtagContract.HashtagItemsTable#HASHTAGS} stores hashtag list delimited by " " (space) between each two tags 
     * and additional space at the beginning and at the end. Such approach allows to select
     * tags with SQL query like that:<code>hashtags LIKE '% tag %'</code>   
     * <br/>
     * This method tweaks tags set to this format 
     * @param tag tags as they come from the feed
     * @return tags in the format that can be stored in {@link HashtagContract.HashtagItemsTable#HASHTAGS} column
     */
    public static final String tweakTagForDB(String tag) {
    	// Example: "a b" becomes " a b ", and " a b " is returned unchanged. A null tag throws
    	// NullPointerException.
    	if(!tag.startsWith(TAGS_DELIMITER)){
    		tag = TAGS_DELIMITER + tag;
    	}
    	if(!tag.endsWith(TAGS_DELIMITER)){
    		tag = tag + TAGS_DELIMITER;
    	}
    	return tag;
    }

	@Override
	public int compareTo(HashtagItemInfo another) {
		// Items are equal with the same defined id or the same postId, which must be non-null. Otherwise
		// newer sorts first: createTime 200 before 100, and equal times give 0.
		if(id != UNDEFINED_ID && id == another.id){
			// same objects
			return 0;
		}
		if(postId.equals(another.postId)){
			// same objects
			return 0;
		}
		
		if(createTime > another.createTime){
			return -1;
		}
		
		if(createTime == another.createTime){
			return 0;
		}
		
		return 1;
	}

}
