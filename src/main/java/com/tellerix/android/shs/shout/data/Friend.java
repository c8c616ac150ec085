package com.tellerix.android.shs.shout.data;

import android.content.Context;

import com.tellerix.android.facebook.lib.FacebookUser;

/**
 * 
 * Class to wrap a facebook contact for the purpose of displaying them in the facebook friend selector activity
 *
 */
public class Friend {
	/**
	 * Key used to put friend ids in an Intent form, to return the value
	 * from the Facebook friend selection activity. 
	 */
    public static final String TAG_FRIEND_IDS = "com.tellerix.shout.extra.TAG_IDS"; 
    
	/**
	 * Key used to put tagged friend avatars URL as strings in an Intent form, to return the value
	 * from the Facebook friend selection activity. 
	 */    
    public static final String TAG_FRIEND_AVATARS_URLS = "com.tellerix.shout.extra.TAG_AVATARS_URLS";
	
	/**
	 * Key used to put tagged string of friends names in an Intent form, to return the value
	 * from the Facebook friend selection activity.
	 */
    public static final String TAG_FRIEND_NAME = "com.tellerix.shout.extra.TAG_NAME";
	
	public static final String FRIENDS_INTENT = "com.android.tellerix.action.SHOW_FRIENDS";

    /**  
     * The id of this contact
     */
	private final long mId;
	
	/**
	 * The name of the contact
	 */
	private final String mName;
	
	/**
	 * Picture url of this contact.
	 */
	private final String mPictureUrl;

	/** Whether this contact is selected by the user to be tagged*/
	private boolean mIsChosen;

	/**
	 * Id, name and picture URL are copied once from the FacebookUser and are final. The chosen
	 * flag is the only state that changes after construction, and it starts as false.
	 */
	public Friend(final Context context, FacebookUser friendUser) {
		mId = friendUser.getUid();
        mName = friendUser.getName();
        mPictureUrl = friendUser.getPicSquareURL();
	}

	public long getId() {
	    return mId;
	}
	
	public String getName() {
	    return mName;
	}
	
	public String getPictureUrl() {
	    return mPictureUrl;
	}

	/**
	 * True only after the user picks this contact for tagging through setIsChosen(true).
	 */
	public boolean IsChosen() {
		return mIsChosen;
	}

	public void setIsChosen(boolean isChosen) {
		mIsChosen = isChosen;
	}
}
