package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.facebook.util.CursorUtils;

/**
 * Media associated with social post.
 * 
 */
public class SocialPostMedia {
	
	/**
	 * Fields start as null. parse() fills all of them except the network type, which stays null
	 * unless setNetworkType is called.
	 */
	private String mType = null;
	private String mPostId = null;
	private String mNetworkType = null;
	private String mSrc = null;
	private String mMediaOwnerName = null;
	private String mPhotoDotOwner = null;
	private String mPhotoDotPid = null;
	private String mPhotoDotAid = null;
	
	/**
	 * Resets the fields listed here to null.
	 */
	public void clear() {
		
		mMediaOwnerName = null;
		
		mSrc = null;            
		mNetworkType = null;
		mPostId = null;
		mType = null;

	}
    
	
	/**
	 * @param c - cursor to parse.
	 * @return media read from the cursor's current row.
	 */
	public static SocialPostMedia parse(Cursor c) {
		// Reads only the cursor's current row. photo_dot_owner_name is the alias added by the
		// subquery in SocialPost.getMedia's projection.
		SocialPostMedia newMedia = new SocialPostMedia();
		
		newMedia.setPostId(CursorUtils.getStringColumn(c, "post_id", null));
		newMedia.setType(CursorUtils.getStringColumn(c, "type", null));
		newMedia.setSrc(CursorUtils.getStringColumn(c, "src", null));
		newMedia.setMediaOwnerName(CursorUtils.getStringColumn(c, "photo_dot_owner_name", null));
		newMedia.setPhotoOwner(CursorUtils.getStringColumn(c, "photo_dot_owner", null));
		newMedia.setPhotoPid(CursorUtils.getStringColumn(c, "photo_dot_pid", null));
		newMedia.setPhotoAid(CursorUtils.getStringColumn(c, "photo_dot_aid", null));
		
		return newMedia;
	}

    /**
     * @return post ID
     */
	public String getPostId() {
		return mPostId;
	}

	/**
     * Sets post ID
     * @param postId
     */
	public void setPostId(String postId) {
		this.mPostId = postId;
	}

  	
    /**
     * @return network type
     */
	public String getNetworkType() {
		return mNetworkType;
	}

	/**
     * Sets network type
     * @param networkType:  to set
     */
	public void setNetworkType(String networkType) {
		this.mNetworkType = networkType;
	}

  	
    /**
     * @return type
     */
	public String getType() {
		return mType;
	}

	/**
     * Sets type
     * @param type
     */
	public void setType(String type) {
		this.mType = type;
	}

  	
    /**
     * @return source
     */
	public String getSrc() {
		return mSrc;
	}

	/**
     * Sets source
     * @param src
     */
	public void setSrc(String src) {
		this.mSrc = src;
	}


	/**
	 * @return name of media owner
	 */
	public String getMediaOwnerName() {
		return mMediaOwnerName;
	}
	
	
	/**
     * Sets media owner name
     * @param mediaOwnerName:  to set
     */
	public void setMediaOwnerName(String mediaOwnerName) {
		mMediaOwnerName = mediaOwnerName;
	}
	
	
	/**
     * Sets photo owner
     * @param mediaPhotoOwner:  to set
     */
	public void setPhotoOwner(String mediaPhotoOwner) {
		mPhotoDotOwner = mediaPhotoOwner;
	}
	
	
	/**
     * Get photo owner
     * @return the photo owner
     */
	public String getPhotoOwner() {
		return mPhotoDotOwner;
	}
	
	
	/**
     * Sets photo pid
     * @param mediaPhotoPid:  to set
     */
	public void setPhotoPid(String mediaPhotoPid) {
		mPhotoDotPid = mediaPhotoPid;
	}
	
	
	/**
     * Get photo pid
     * @return photo pid
     */
	public String getPhotoPid() {
		return mPhotoDotPid;
	}
	
	
	/**
     * Sets photo aid
     * @param mediaPhotoAid:  to set
     */
	public void setPhotoAid(String mediaPhotoAid) {
		mPhotoDotAid = mediaPhotoAid;
	}
	
	
	/**
     * Get photo aid
     * @return photo aid
     */
	public String getPhotoAid() {
		return mPhotoDotAid;
	}
	

	@Override
    public String toString() {
    	
    	// Only post id, type and src are printed; each ends with a newline, and the later lines
    	// start with a space.
    	return "post_id = "+mPostId+"\n"+
    	       " type = "+mType+"\n"+
    	       " src = "+mSrc+"\n";
    	
    }
}
