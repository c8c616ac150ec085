package com.tellerix.android.social.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.util.CursorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Social post object.
 * 
 */
public class SocialPost {

	private static final String TAG = SocialPost.class.getSimpleName();

	/**
	 * Numeric fields start at -1 and strings at null until parse() or a setter fills them.
	 */
	private String mPostId = null;    
	private long mCreatedTimeInMs = -1;              
	private long mUpdatedTimeInMs = -1;              
	private long mSourceId = -1;                  
	private long mActorId = -1;                   
	private String mTargetId = null;          
	private String mSourceName = null;
	private String mActorName = null;
	private String mTargetName = null;
	private String mNetworkType = null;
	private String mMessage = null;
	private String mAttachmentName = null;
	private String mAttachmentDesc = null;
	private String mAttachmentObjectType = null;
	private String mAttachmentObjectId = null;
	private String mAttachmentHref = null;
	private String mAttachmentCaption = null;
	private int mAttachmentCount = -1;
	private String mCheckinMessage = null;       
	private String mCheckinId = null;    
	private String mCheckinLatitude = null;
	private String mCheckinLongitude = null;
	private String mAppId = null;
	private String mAttribution = null;
	private int mCommentsCount = -1;
	private int mLikesCount = -1;
	private String[] mTaggedNames = null;
	private String[] mTaggedIds = null;

	/**
	 * @param c - cursor to parse.
	 * @return social post read from the cursor's current row.
	 */
	public static SocialPost parse(Cursor c) {
		// Reads only the cursor's current row; it never moves the cursor, so the caller positions
		// it first.
		SocialPost newPost = new SocialPost();
		
		newPost.setPostId(CursorUtils.getStringColumn(c, "post_id", null));
		
		// the provider stores times in seconds
		newPost.setCreatedTimeInMs(CursorUtils.getLongColumn(c, "created_time", 0) * 1000);
		newPost.setUpdatedTimeInMs(CursorUtils.getLongColumn(c, "updated_time", 0) * 1000);
		
		
		// Source and actor ids are numeric, while the target id is kept as a string.
		newPost.setSourceId(CursorUtils.getLongColumn(c, "source_id", -1));
		newPost.setActorId(CursorUtils.getLongColumn(c, "actor_id", -1));
		newPost.setTargetId(CursorUtils.getStringColumn(c, "target_id", null));
		
		newPost.setMessage(CursorUtils.getStringColumn(c, "message", null));
		
		newPost.setSourceName(CursorUtils.getStringColumn(c, "source_name", null));
		newPost.setActorName(CursorUtils.getStringColumn(c, "actor_name", null));
		newPost.setTargetName(CursorUtils.getStringColumn(c, "target_name", null));
		// The network type comes from the ntype column; isRetweet() and getMedia() both depend on
		// it.
		newPost.setNetworkType(CursorUtils.getStringColumn(c, "ntype", null));
	
		newPost.setAttachmentName(CursorUtils.getStringColumn(c, "attachment_dot_name", null));
		newPost.setAttachmentCaption(CursorUtils.getStringColumn(c, "attachment_dot_caption", null));
		newPost.setAttachmentDesc(CursorUtils.getStringColumn(c, "attachment_dot_description", null));
		newPost.setAttachmentObjectType(CursorUtils.getStringColumn(c, "attachment_dot_fb_object_type", null));
		newPost.setAttachmentObjectId(CursorUtils.getStringColumn(c, "attachment_dot_fb_object_id", null));
		// The href column is stored through setAttachmentURL and read back with getAttachmentHref.
		newPost.setAttachmentURL(CursorUtils.getStringColumn(c, "attachment_dot_href", null));
		// Read back with getAttachmentMediaCount.
		newPost.setAttachmentCount(CursorUtils.getIntColumn(c, "attachment_media_count", 0));
    	
		newPost.setCheckinId(CursorUtils.getStringColumn(c, "attachment_dot_fb_checkin_dot_checkin_id", null));
		newPost.setCheckinMessage(CursorUtils.getStringColumn(c, "attachment_dot_fb_checkin_dot_message", null));
		newPost.setCheckinLatitude(CursorUtils.getStringColumn(c, "attachment_dot_fb_checkin_dot_lat", null));
		newPost.setCheckinLongitude(CursorUtils.getStringColumn(c, "attachment_dot_fb_checkin_dot_lon", null));
		
		newPost.setAppId(CursorUtils.getStringColumn(c, "app_id", null));
		
		newPost.setAttribution(CursorUtils.getStringColumn(c, "attribution", null));
		
		newPost.setCommentsCount(CursorUtils.getIntColumn(c, "comments_dot_count", 0));
		newPost.setLikesCount(CursorUtils.getIntColumn(c, "likes_dot_count", 0));
		
		// Tags arrive as comma-separated lists. TextUtils.split on an empty string gives an empty
		// array, so a row with no tags yields String[0]. Names and ids are split independently,
		// and their lengths are never checked against each other.
		String taggedNames = CursorUtils.getStringColumn(c, "tagged_names", "");
		String taggedIds = CursorUtils.getStringColumn(c, "tagged_ids", "");
		newPost.setTaggedNames(taggedNames != null? TextUtils.split(taggedNames, ","): null);
		newPost.setTaggedIds(taggedIds != null? TextUtils.split(taggedIds, ","): null);
		
		return newPost;
	}

    /**
     * Resets the fields listed here to their initial -1 or null values.
     */
    public void clear() {
    	
    	mLikesCount = -1;                
    	mCommentsCount = -1;              
    	mAttachmentCount = -1;             
    	mActorId = -1;                   
    	mSourceId = -1;
    	mUpdatedTimeInMs = -1;
    	mCreatedTimeInMs = -1;
    	
    	mTargetId = null;          
    	mAppId = null;
    	mAttribution = null;
    	mMessage = null;
    	
    	mNetworkType = null;
    	mTargetName = null;
    	mActorName = null;
    	mSourceName = null;
    	
    	mPostId = null;    
    	mCheckinId = null;    
    	mCheckinMessage = null;       
    	mAttachmentName = null;
    	mAttachmentHref = null;
    	mAttachmentDesc = null;
    	mAttachmentCaption = null;
    	mAttachmentObjectType = null;
    	mAttachmentObjectId = null;
    	
    	mTaggedIds = null;
    	mTaggedNames = null;
    }
    
	 /**
     * @param c - context used to reach the content resolver.
     * @return list of media associated with social post.
     */
    public List<SocialPostMedia> getMedia(Context c) {
    	// Queries this post's media rows from the provider and parses each one. The result is
    	// never null: a null cursor or no matching rows gives an empty list. The 3 is only the
    	// starting capacity.
    	List<SocialPostMedia> newMediaList = new ArrayList<SocialPostMedia>(3);
    	
    	// generate column projection
    	List<String> columnsList = 
    		new ArrayList<String>(INQFacebookContract.Tables.getTableColumns(INQFacebookContract.Tables.MediaTable.class));
    	// Adds the owner's name through a subquery on the user table; photo_dot_owner_name is the
    	// column SocialPostMedia.parse reads.
    	columnsList.add("(SELECT name FROM user WHERE uid = photo_dot_owner ) as photo_dot_owner_name");
    	
    	// converting columns list to array
    	String[] projection = new String[columnsList.size()];
        columnsList.toArray(projection);
	
		// Both values are quoted by sqlEscapeString, which also doubles any single quote. A null
		// network type or post id is first turned into the text "null" by String.valueOf, so it
		// matches only rows holding that literal.
		Cursor cur = c.getContentResolver().query(
				Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/media/"),
				projection,
				"ntype = " + DatabaseUtils.sqlEscapeString(String.valueOf(getNetworkType()))
						+ " AND post_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(getPostId())), null, null);
	
		// moveToFirst returns false for an empty result, so the loop body never runs without a
		// row.
		if (cur != null && cur.moveToFirst()) {
			do {
				newMediaList.add(SocialPostMedia.parse(cur));
			} while (cur.moveToNext());
		}
	
		// Every row has already been parsed into a SocialPostMedia, so the cursor is not needed
		// after this.
		if (cur != null) cur.close();
	
		return newMediaList;
	}

    /**
     * @return Post ID
     */
	public String getPostId() {
		return mPostId;
	}

	/**
     * Sets Post ID
     * @param postId
     */
	public void setPostId(String postId) {
		this.mPostId = postId;
	}

  	
    /**
     * @return Create epoch time
     */
	public long getCreatedTimeInMs() {
		return mCreatedTimeInMs;
	}

	/**
     * Sets Create epoch time
     * @param createdTimeInMs: create time to set
     */
	public void setCreatedTimeInMs(long createdTimeInMs) {
		this.mCreatedTimeInMs = createdTimeInMs;
	}

  	
    /**
     * @return update epoch time
     */
	public long getUpdatedTimeInMs() {
		return mUpdatedTimeInMs;
	}

	/**
     * Sets update epoch time
     * @param udpatedTimeInMs: update time to set
     */
	public void setUpdatedTimeInMs(long udpatedTimeInMs) {
		this.mUpdatedTimeInMs = udpatedTimeInMs;
	}

  	
    /**
     * @return source ID
     */
	public long getSourceId() {
		return mSourceId;
	}

	/**
     * Sets source ID
     * @param sourceId
     */
	public void setSourceId(long sourceId) {
		this.mSourceId = sourceId;
	}

  	
    /**
     * @return actor ID
     */
	public long getActorId() {
		return mActorId;
	}

	/**
     * Sets actor ID
     * @param actorId
     */
	public void setActorId(long actorId) {
		this.mActorId = actorId;
	}

  	
    /**
     * @return target ID
     */
	public String getTargetId() {
		return mTargetId;
	}

	/**
     * Sets target ID
     * @param targetId
     */
	public void setTargetId(String targetId) {
		this.mTargetId = targetId;
	}

  
    /**
     * @return source name
     */
	public String getSourceName() {
		return mSourceName;
	}

	/**
     * Sets source name
     * @param sourceName
     */
	public void setSourceName(String sourceName) {
		this.mSourceName = sourceName;
	}

  	
    /**
     * @return actor name
     */
	public String getActorName() {
		return mActorName;
	}

	/**
     * Sets actor name
     * @param actorName
     */
	public void setActorName(String actorName) {
		this.mActorName = actorName;
	}

  	
    /**
     * @return target name
     */
	public String getTargetName() {
		return mTargetName;
	}

	/**
     * Sets target name
     * @param targetName
     */
	public void setTargetName(String targetName) {
		this.mTargetName = targetName;
	}

  	
    /**
     * @return network type
     */
	public String getNetworkType() {
		return mNetworkType;
	}

	/**
     * Sets network type
     * @param networkType
     */
	public void setNetworkType(String networkType) {
		this.mNetworkType = networkType;
	}

  	
    /**
     * @return message
     */
	public String getMessage() {
		return mMessage;
	}

	/**
     * Sets message
     * @param message
     */
	public void setMessage(String message) {
		this.mMessage = message;
	}


    /**
     * @return attachment name
     */
	public String getAttachmentName() {
		return mAttachmentName;
	}

	/**
     * Sets attachment name
     * @param attachmentName
     */
	public void setAttachmentName(String attachmentName) {
		this.mAttachmentName = attachmentName;
	}

  	
    /**
     * @return attachment description
     */
	public String getAttachmentDesc() {
		return mAttachmentDesc;
	}

	/**
     * Sets attachment description
     * @param attachmentDesc
     */
	public void setAttachmentDesc(String attachmentDesc) {
		this.mAttachmentDesc = attachmentDesc;
	}

  	
    /**
     * @return attachment object type
     */
	public String getAttachmentObjectType() {
		return mAttachmentObjectType;
	}

	/**
     * Sets attachment object type
     * @param attachmentObjectType
     */
	public void setAttachmentObjectType(String attachmentObjectType) {
		this.mAttachmentObjectType = attachmentObjectType;
	}

  	
    /**
     * @return attachment object ID
     */
	public String getAttachmentObjectId() {
		return mAttachmentObjectId;
	}

	/**
     * Sets attachment object ID
     * @param attachmentObjectId
     */
	public void setAttachmentObjectId(String attachmentObjectId) {
		this.mAttachmentObjectId = attachmentObjectId;
	}

  	
    /**
     * @return attachment HREF
     */
	public String getAttachmentHref() {
		return mAttachmentHref;
	}

	/**
     * Set attachment URL
     * @param attachmentHref
     */
	public void setAttachmentURL(String attachmentHref) {
		// Stores into the href field that getAttachmentHref returns.
		this.mAttachmentHref = attachmentHref;
	}

  	
    /**
     * @return attachment caption
     */
	public String getAttachmentCaption() {
		return mAttachmentCaption;
	}

	/**
     * Sets attachment caption
     * @param attachmentCaption
     */
	public void setAttachmentCaption(String attachmentCaption) {
		this.mAttachmentCaption = attachmentCaption;
	}

  	
    /**
     * @return attachment media count
     */
	public int getAttachmentMediaCount() {
		// Returns the field set through setAttachmentCount.
		return mAttachmentCount;
	}

	/**
     * Set attachment count
     * @param attachmentCount
     */
	public void setAttachmentCount(int attachmentCount) {
		this.mAttachmentCount = attachmentCount;
	}

  
    /**
     * @return checkin message
     */
	public String getCheckinMessage() {
		return mCheckinMessage;
	}

	/**
     * Set checkin message
     * @param checkinMessage
     */
	public void setCheckinMessage(String checkinMessage) {                           
		this.mCheckinMessage = checkinMessage;
	}

    /**
     * @return checkin Id
     */
	public String getCheckinId() {
		return mCheckinId;
	}

	/**
     * Set checkin Id
     * @param checkinId
     */
	public void setCheckinId(String checkinId) {                           
		this.mCheckinId = checkinId;
	}

	/**
     * @return checkin message
     */
	public String getmCheckinMessage() {
		// Returns the same field as getCheckinMessage.
		return mCheckinMessage;
	}

    /**
     * @return checkin Latitude
     */
	public String getCheckinLatitude() {
		return mCheckinLatitude;
	}

	/**
     * Set checkin Latitude
     * @param checkinLatitude
     */
	public void setCheckinLatitude(String checkinLatitude) {                           
		this.mCheckinLatitude = checkinLatitude;
	}

    /**
     * @return checkin Longitude
     */
	public String getCheckinLongitude() {
		return mCheckinLongitude;
	}

	/**
     * Set checkin Longitude
     * @param checkinLongitude
     */
	public void setCheckinLongitude(String checkinLongitude) {                           
		this.mCheckinLongitude = checkinLongitude;
	}
	
	/**
     * @return attribution
     */
	public String getAttribution() {
		return mAttribution;
	}

	/**
     * Set attribution
     * @param attribution
     */
	public void setAttribution(String attribution) {                           
		this.mAttribution = attribution;
	}
	
	/**
     * @return appID
     */
	public String getAppId() {
		return mAppId;
	}

	/**
     * Set appID
     * @param appId
     */
	public void setAppId(String appId) {                           
		this.mAppId = appId;
	}

	/**
     * @return comments count
     */
	public int getCommentsCount() {
		return mCommentsCount;
	}

	/**
     * Set comments count
     * @param count
     */
	public void setCommentsCount(int count) {
		mCommentsCount = count;
	}

	/**
     * @return likes count
     */
	public int getLikesCount() {
		return mLikesCount;
	}

	/**
     * Set likes count
     * @param count
     */
	public void setLikesCount(int count) {
		mLikesCount = count;
	}

	/**
     * Sets tagged IDs
     * @param ids
     */	
	public void setTaggedIds(String[] ids) {
		mTaggedIds = ids;
	}

	/**
     * Sets tagged names
     * @param names
     */
	public void setTaggedNames(String[] names) {
		mTaggedNames = names;
	}

	/**
     * @return set of tagged ids
     */
	public String[] getTaggedIds() {
		return mTaggedIds;
	}

	/**
     * @return set of tagged names
     */
	public String[] getTaggedNames() {
		return mTaggedNames;
	}

	/**
	 * Retweet message has following format: RT @orig_author: orig_text
	 * 
	 * @return true if current post is a retweet and can parse orig_author and orig_text
	 */
	public boolean isRetweet() {
		// All four checks must hold: a non-null message, a network type of exactly "TW", the "RT
		// @" prefix, and at least one colon. "RT @bob: hi" qualifies; the same text under any
		// other network type does not.
		return getMessage() != null && 
			   "TW".equals(getNetworkType()) && 
			   getMessage().startsWith("RT @") && 
			   getMessage().indexOf(":") != -1;
	}

	/**
	 * @return retweeted original author
	 */
	public String getRetweetOrginalAuthor() {
		// Does not call isRetweet(); check that first. The author runs from index 4, just past "RT
		// @", to the first colon, so "RT @bob: hi" gives "bob".
		return (getMessage() == null)? null: getMessage().substring(4, getMessage().indexOf(":"));
	}

	/**
	 * @return retweeted original message
	 */
	public String getRetweetOrginalMessage() {
		// Skips the first colon and the one character after it, normally a space, so "RT @bob: hi"
		// gives "hi".
		return (getMessage() == null)? null: getMessage().substring(Math.min(getMessage().indexOf(":")+2, getMessage().length()));
	}
    
	
	@Override
    public String toString() {
    	
		// Debug dump with one labelled field per line; the tab counts only line up the labels.
		StringBuilder text = new StringBuilder();
		
		text.append("post id\t\t\t: "+mPostId+"\n");
		
		text.append("create time\t\t: "+mCreatedTimeInMs+"\n");
		text.append("update time\t\t: "+mUpdatedTimeInMs+"\n");
		text.append("actor id\t\t: "+mActorId+"\n");
		text.append("target id\t\t: "+mTargetId+"\n");
		text.append("source id\t\t: "+mSourceId+"\n");
		text.append("source name\t\t: "+mSourceName+"\n");
		text.append("actor name\t\t: "+mActorName+"\n");
		text.append("target name\t\t: "+mTargetName+"\n");
		text.append("network type\t: "+mNetworkType+"\n");
		
		// message info
		text.append("message\t\t\t: "+mMessage+"\n");
		
		// attachment info
		text.append("attachment name\t: "+mAttachmentName+"\n");
		text.append("attachemnt desc\t: "+mAttachmentDesc+"\n");
		text.append("attachemnt type\t: "+mAttachmentObjectType+"\n");
		text.append("attachemnt id\t: "+mAttachmentObjectId+"\n");
		text.append("attachment href\t: "+mAttachmentHref+"\n");
		text.append("attachment capt\t: "+mAttachmentCaption+"\n");
		text.append("attachment count: "+mAttachmentCount+"\n");
		
		// checkin info
		text.append("checkin message\t: "+mCheckinMessage+"\n");
		text.append("checkin\tid\t\t: "+mCheckinId+"\n");
		text.append("checkin latitude: "+(mCheckinLatitude == null?"":mCheckinLatitude)+"\n");
		text.append("checkin longitude: "+(mCheckinLongitude == null?"":mCheckinLongitude)+"\n");
		text.append("application id\t: "+mAppId+"\n");
		
		text.append("attribution\t\t: "+mAttribution+"\n");
		text.append("comments\t\t: "+mCommentsCount+"\n");
		text.append("likes\t\t\t: "+mLikesCount+"\n");
		// Arrays.toString prints "null" for an unset array and "[]" for a post parsed with no
		// tags.
		text.append("taggged names\t: "+Arrays.toString(mTaggedNames)+"\n");
		text.append("taggged ids\t\t: "+Arrays.toString(mTaggedIds)+"\n");
		
		
    	return text.toString();
    }	

}
