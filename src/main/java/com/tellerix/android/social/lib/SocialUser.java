package com.tellerix.android.social.lib;

import android.database.Cursor;
import android.util.Log;

import com.tellerix.android.facebook.util.CursorUtils;

/**
 * Represents a social network user.
 * 
 */
public class SocialUser {
	
	/**
	 * Values that getSex can be compared with; the field itself holds the sex column text
	 * unchanged.
	 */
	public static final String USER_SEX_MALE = "male";
	public static final String USER_SEX_FEMALE = "female";
	

	private static final String TAG = SocialUser.class.getSimpleName();
	
	/**
	 * Ids start at -1 and strings at null. They keep these values when the cursor constructor gets
	 * a null or closed cursor.
	 */
	private long mUid = -1;
	private long mContactId = -1;
	private String mNetworkType = null;
	private String mFirstName = null;
	private String mLastName = null;
	private String mName = null;
	private String mPicUrl = null;
	private String mPicSmallUrl = null;
	private String mPicBigUrl = null;
	private String mPicSquareUrl = null;
	private String mSex = null;

	/**
	 * Default constructor
	 */

	public SocialUser() {
		//default constructor
	}
	
	/**
	 * Reads only the cursor's current row and does not move the cursor. A null or closed cursor
	 * does not throw: the error is logged and the user keeps its default values.
	 */
	public SocialUser(Cursor c) {
		if(c != null && !c.isClosed()) {
			setUID(CursorUtils.getLongColumn(c, "uid", -1));
			setContactID(CursorUtils.getLongColumn(c, "cid", -1));
			setNetworkType(CursorUtils.getStringColumn(c, "ntype", null));
			setName(CursorUtils.getStringColumn(c, "name", null));
			setFirstName(CursorUtils.getStringColumn(c, "first_name", null));
			setLastName(CursorUtils.getStringColumn(c, "last_name", null));
			setPicUrl(CursorUtils.getStringColumn(c, "pic", null));
			setPicSmallUrl(CursorUtils.getStringColumn(c, "pic_small", null));
			setPicBigUrl(CursorUtils.getStringColumn(c, "pic_big", null));
			setPicSquareURL(CursorUtils.getStringColumn(c, "pic_square", null));
			setSex(CursorUtils.getStringColumn(c, "sex", null));
			
		} else {
			Log.e(TAG, "Cannot instantiate from invalid cursor: "+(c == null? "null cursor": "closed cursor"));
		}
		
	}
	
	/**
	 * Resets the fields listed here to -1 or null.
	 */
	public void clear() {
				
		mContactId = -1;          
		mUid = -1;
		
		mSex = null;             
		mPicSquareUrl = null;
		mPicBigUrl = null;
		mPicSmallUrl = null;
		
		mName = null;
		mLastName = null;
		mFirstName = null;
		mNetworkType = null;		
	}
		
	/**
	 * @return network user ID
	 */
	
	public long getUID() {
		return mUid;
	}
	
	/**
	 * Sets network UID 
	 * 
	 * @param uid
	 */
	
	public void setUID(long uid){
		mUid = uid;
	}

	/**
	 * 
	 * @return Contact id
	 */
	public long getContactId() {
		return mContactId;
	}

	/**
	 * Sets contact ID
	 * 
	 * @param contactId
	 */
	public void setContactID(long contactId){
		// Read back through getContactId.
		mContactId = contactId;		
	}
	
	/**
	 * 
	 * @return social network type
	 */
	public String getNetworkType() {
		return mNetworkType;
	}

	/**
	 * Sets social network type.
	 * 
	 * @param networkType
	 */
	public void setNetworkType(String networkType){
		mNetworkType = networkType;		
	}

	/**
	 * 
	 * @return first name
	 */
	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * Sets first name.
	 * 
	 * @param firstName
	 */
	public void setFirstName(String firstName){
		mFirstName = firstName;		
	}

	
	/**
	 * 
	 * @return last name
	 */
	public String getLastName() {
		return mLastName;
	}

	/**
	 * Sets last name.
	 * 
	 * @param lastName
	 */
	public void setLastName(String lastName){
		mLastName = lastName;		
	}
	
	/**
	 * 
	 * @return full name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Sets name.
	 * 
	 * @param name
	 */
	public void setName(String name){
		mName = name;		
	}

	/**
	 * 
	 * @return URL for main profile picture
	 */
	public String getPicUrl() {
		return mPicUrl;
	}

	/**
	 * Sets the URL for profile picture.
	 * 
	 * @param picUrl
	 */
	public void setPicUrl(String picUrl){
		mPicUrl = picUrl;		
	}

	/**
	 * 
	 * @return Small size URL profile picture
	 */
	public String getPicSmallUrl() {
		return mPicSmallUrl;
	}

	/**
	 * Sets the small profile picture.
	 * 
	 * @param picSmallUrl
	 */
	public void setPicSmallUrl(String picSmallUrl){
		mPicSmallUrl = picSmallUrl;		
	}

	
	/**
	 * 
	 * @return Big size URL profile picture
	 */
	public String getPicBigUrl() {
		return mPicBigUrl;
	}

	/**
	 * Sets the big profile picture.
	 * 
	 * @param picBigUrl
	 */
	public void setPicBigUrl(String picBigUrl){
		mPicBigUrl = picBigUrl;		
	}

	
	/**
	 * 
	 * @return Square size URL profile picture
	 */
	public String getPicSquareUrl() {
		return mPicSquareUrl;
	}

	/**
	 * Sets the square profile picture.
	 * 
	 * @param picSquareUrl
	 */
	public void setPicSquareURL(String picSquareUrl){
		// Read back through getPicSquareUrl.
		mPicSquareUrl = picSquareUrl;		
	}

	
	/**
	 * 
	 * @return user's sex
	 */
	public String getSex() {
		return mSex;
	}

	/**
	 * Sets user's sex.
	 * 
	 * @param sex
	 */
	public void setSex(String sex){
		mSex = sex;		
	}	
}
