package com.tellerix.android.shs.shout.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The class for both the twitter and facebook status.
 *
 */
public class Shout implements Parcelable{

	/**
	 * The enum for the network to shout to.
	 */
	public static enum ShoutNetworksEnum {
		SHOUT_FACEBOOK("facebook"),
		SHOUT_TWITTER("twitter");
		
		private String mName;
		
		ShoutNetworksEnum(String name){
			mName = name;
		}
		
		public String getName(){
			return mName;
		}
	}
	
	/**
	 * Enum for the different stage of status posting
	 */
	public static enum ShoutStatusEnum {
		/**
		 * pre-status posting
		 */
		SHOUT_PENDING,
		/**
		 * after status posted successfully
		 */
		SHOUT_SUCCESS,
		/**
		 * after status posted unsuccessfully
		 */
		SHOUT_FAILURE,
		/**
		 * status posting in progress
		 */
		SHOUT_IN_PROGRESS,
		/**
		 * status posted.
		 */
		SHOUT_DONE
	}

	/**
	 * @see {@link #Shout(Parcel)}
	 */
	public static final Creator<Shout> CREATOR 
		= new Creator<Shout>() {

		@Override
		public Shout createFromParcel(Parcel in) {
			return new Shout(in);
		}

		@Override
		public Shout[] newArray(int size) {
			// Arrays of Shout cannot be built through this creator; the call throws for every
			// size.
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * The account used to post status to.
	 */
	private ShoutNetworksEnum mNetwork;
	/**
	 * The status posting stage.
	 */
	private ShoutStatusEnum mNetworksStatus;

	/**
	 * Unique ID for the Shout.
	 */
	private int mId = -1;
	/**
	 * The status message
	 */
	private String mText = "";
	/**
	 * The URI string for the photo to attach to the status.
	 */
	private Uri mImageURL = null;
	/**
	 * The URI string for the video to attach to the status.
	 */
	private Uri mVideoURL = null;
	/**
	 * The list of the Facebook friends tagged in a status.
	 */
	private String[] mFriendsId = null;
	/**
	 * The number of Facebook friends tagged in a status.
	 */
	private int mFriendCount = 0;
	
	/**
	 * Avatar URLs of tagged friends. They are parcelled only within the friend block, so they are
	 * null after unparcelling when mFriendCount is 0.
	 */
	private List<String> mFriendsAvatarUrls;
	
	/**
	 * A string list of the names of Facebook friends tagged in a status.
	 */
	private String mFriendName = null;
	/**
	 * A Place if any is attached to the Shout.
	 * @see {@link MySelectedPlace}
	 */	
	private MySelectedPlace mSelectedPlace = null;
	/**
	 * ID of Facebook/Twitter status that this status is in reply to.
	 */
	private long mInReplyToStatusId = 0;
	/**
	 * Default constructor for Shout 
	 */
	public Shout(){}

	/**
	 * Creates a new instance of Shout from a parcel provided
	 * 
	 * @param in
	 * 			the parcel to parse to grab the Shout details
	 */
	public Shout(Parcel in){
		// Fields are read in exactly the order writeToParcel writes them. Adding or reordering a
		// field needs the same change in both methods.
		mId = in.readInt();
		mText = in.readString();
		// readValue pairs with writeValue, which carries null URIs and a null network or status
		// through the parcel.
		mImageURL = (Uri)in.readValue(null);
		mVideoURL = (Uri)in.readValue(null);
		mSelectedPlace = in.readParcelable(MySelectedPlace.class.getClassLoader());
		mNetwork = (ShoutNetworksEnum)in.readValue(null);
		mNetworksStatus = (ShoutStatusEnum)in.readValue(null);
		mFriendCount = in.readInt();
		// The friend block is present only when the count is non-zero; otherwise ids, avatar URLs
		// and friend name come back null. readStringArray needs the written array length to equal
		// mFriendCount.
		if (mFriendCount != 0) {
			mFriendsId = new String[mFriendCount];
			in.readStringArray(mFriendsId);
			mFriendsAvatarUrls = new ArrayList<String>();
			in.readStringList(mFriendsAvatarUrls);
		
			mFriendName = in.readString();
		}
		// Always present, after the optional friend block.
		mInReplyToStatusId = in.readLong();
	}

	/**
	 * Sets the ID for this shout
	 * 
	 * @param id
	 *          the ID of this Shout
	 */
	public void setShoutId(int id) {
		mId = id;
	}

	/**
	 * Gets the ID
	 * 
	 * @return the ID of this shout
	 */
	public int getShoutId() {
		return mId;
	}

	/**
	 * Sets status text
	 * 
	 * @param text
	 *          the string for the status text
	 */
	public void setText(String text) {
		mText = text;
	}

	/**
	 * Gets status text
	 * 
	 * @return the status text
	 */
	public String getText() {
		return mText;
	}
	
	/**
	 * Sets Image URL string
	 * 
	 * @param imageURL
	 *          Image URL
	 */
	public void setImageURL(Uri imageURL) {
		mImageURL = imageURL;
	}

	
	/**
	 * Sets video URL string
	 * 
	 * @param videoURL
	 *          video URL
	 */
	public void setVideoURL(Uri videoURL) {
		mVideoURL = videoURL;
	}


	/**
	 * Gets image URL
	 * 
	 * @return the image URL
	 */
	public Uri getImageURL() {
		return mImageURL;
	}
	
	/**
	 * Gets video URL
	 * 
	 * @return the video URL
	 */
	public Uri getVideoURL() {
		return mVideoURL;
	}

	/**
	 * Sets selected location
	 * 
	 * @param mySelectedPlace
	 *          Selected location 
	 */
	public void setSelectedPlace(MySelectedPlace mySelectedPlace) {
		mSelectedPlace = mySelectedPlace;
	}

	/**
	 * Gets Selected Place
	 * 
	 * @return the selected place
	 */
	public MySelectedPlace getSelectedPlace() {
		return mSelectedPlace;
	}

	/**
	 * Sets the Id for the status that the current status is to reply to
	 * 
	 * @param inReplyToStatusId
	 *          the status id
	 */
	public void setInReplyToStatusId(long inReplyToStatusId) {
		mInReplyToStatusId = inReplyToStatusId;
	}

	/**
	 * Gets Id of the status that the current status is to reply to
	 * 
	 * @return the Id of the status
	 */
	public long getInReplyToStatusId() {
		return mInReplyToStatusId;
	}

	/**
	 * Sets the {@link ShoutNetworksEnum} for the desired social networks to send to 
	 * and sets the send process to {@link ShoutStatusEnum#SHOUT_PENDING}
	 * 
	 * @param network
	 *          the enum
	 */
	public void setNetwork(ShoutNetworksEnum network) {
		// A null network is ignored and leaves both network and status unchanged. Any other value
		// resets the status to SHOUT_PENDING, even when the network is the same.
		if(network != null){
			mNetwork = network;
			setNetworkStatus(ShoutStatusEnum.SHOUT_PENDING);
		}
	}

	/**
	 * Gets the {@link ShoutNetworksEnum}
	 * 
	 * @return the enum
	 */
	public ShoutNetworksEnum getNetwork() {
		return mNetwork;
	}

	/**
	 * Sets the {@link ShoutStatusEnum}
	 * 
	 * @param networkStatus
	 *          the enum
	 */
	public void setNetworkStatus(ShoutStatusEnum networkStatus){
		mNetworksStatus = networkStatus;
	}

	/**
	 * Gets the {@link ShoutStatusEnum}
	 * 
	 * @return the enum
	 */
	public ShoutStatusEnum getNetworkStatus(){
		return mNetworksStatus;
	}

	/**
	 * Sets the name of the friends previously selected and tagged.
	 * 
	 * @param friendName
	 *          the name of the friend
	 */
	public void setFriendName(String friendName) {
		mFriendName = friendName;
	}

	/**
	 * Gets the name of the friends previously selected and tagged.
	 * 
	 * @return the name of the friend
	 */
	public String getFriendName() {
		return mFriendName;
	}

	public String[] getFriendsIds() {
		return mFriendsId;
	}
	
	/**
	 * Setter for the id of friends that were tagged
	 * 
	 * @param friends
	 *          the array of the unique IDs to Facebook
	 */
	public void setFriendsIds(String[] friends) {

		mFriendsId = friends;
	}

	 
	/**
	 * Setter for the number of friends that were tagged
	 * 
	 * @param count
	 *          the number of the friend
	 */
	public void setFriendCount(int count){
		// Must equal the length of the array given to setFriendsIds before the shout is parcelled,
		// since both writeToParcel and the parcel constructor depend on it.
		mFriendCount = count;
	}

	/**
	 * Getter for the number of friends that were tagged
	 * 
	 * @return count
	 *          the number of the friend
	 */
	public int getFriendCount(){
		return mFriendCount;
	}

	public List<String> getFriendsAvatarUrls() {
		return mFriendsAvatarUrls;
	}
	
	public void setFriendsAvatarUrls(List<String> friendsAvatarUrls) {
		mFriendsAvatarUrls = friendsAvatarUrls;
	}
	
	/**
	 * Checks whether the shout has no content.
	 * 
	 * @return true if the status text, image URL, video URL, location and tagged friends are all empty
	 */
	public boolean isEmpty(){
		// Requires mText to be non-null. Tagged friends count only through mFriendCount; the id
		// array itself is not checked.
		return !(
				(mText.length() != 0)
				|| (mImageURL != null)
				|| (mVideoURL != null)
				|| (mSelectedPlace != null)
				|| (mFriendCount != 0)
				);
	}

	// START Parcelable implementation ->

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(mId);
		out.writeString(mText);
		out.writeValue(mImageURL);
		out.writeValue(mVideoURL);
		out.writeParcelable(mSelectedPlace, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		out.writeValue(mNetwork);
		out.writeValue(mNetworksStatus);
		out.writeInt(mFriendCount);
		// Written only when the count is non-zero, to match the read side. When written,
		// mFriendsId must be non-null and hold exactly mFriendCount entries.
		if (mFriendCount != 0){
			out.writeStringArray(mFriendsId);
			out.writeStringList(mFriendsAvatarUrls);
			out.writeString(mFriendName);
		}
		out.writeLong(mInReplyToStatusId);
	}
	
	
	// END Parcelable implementation <-

}
