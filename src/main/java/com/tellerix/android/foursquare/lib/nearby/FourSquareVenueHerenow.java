/*
 * Extends a venue with the people checked in there: a user count, a friends count and a
 * comma-separated string of user IDs, split into an array. retrieveUsersData looks the users up
 * once through the content resolver and keeps them in mUsersHereNow. getUser and getUserBitmap
 * read that collection, and setUsersHereIDs and finalize close it. Parcelling appends the friends
 * count and ID string to the venue fields, and the user count is rebuilt from the IDs when read
 * back.
 */
package com.tellerix.android.foursquare.lib.nearby;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tellerix.android.foursquare.lib.FourSquareLib;
import com.tellerix.android.foursquare.lib.FourSquareObjects;
import com.tellerix.android.foursquare.util.UriUtils;

import java.util.concurrent.Future;

public class FourSquareVenueHerenow extends FourSquareVenue implements Parcelable {
	
	@Override
	public NearbyType getNearbyType(){
		return NearbyType.VENUE_HERENOW;
	}
	
	public FourSquareVenueHerenow(final Cursor cursor) {
		super(cursor);
		
		// When the ID list is present, the count from the column is replaced by the number of
		// listed IDs, so "7,9,12" gives 3 whatever num_herenow_people holds.
		mNumUsersHereNow = cursor.getInt(cursor.getColumnIndex("num_herenow_people"));
		mNumFriendsHereNow = cursor.getInt(cursor.getColumnIndex("num_herenow_friends"));
		mUsersHereIDs = cursor.getString(cursor.getColumnIndex("herenow_people"));
		if (!TextUtils.isEmpty(mUsersHereIDs)) {
			mUsersHereIDArray = mUsersHereIDs.split(",");
			mNumUsersHereNow = mUsersHereIDArray.length;
		}
		
		mUsersHereNow = null;
	}
	
	/**
	 * Reads after the venue fields in writeToParcel order. setUsersHereIDs runs last and resets
	 * the friends count to 0 when the ID string is empty.
	 */
	private FourSquareVenueHerenow(final Parcel source){
		super(source);
		
		mNumFriendsHereNow = source.readInt();
		setUsersHereIDs(source.readString());
    }
	
	/**
	 * A plain venue source gives 0, 0 and an empty ID string, so the array stays null. The user
	 * count is taken from the source, not from the split.
	 */
	public FourSquareVenueHerenow(FourSquareVenue srcFSVenue) {
		super(srcFSVenue);
		
		mNumUsersHereNow = srcFSVenue.getNumUsers();
		mNumFriendsHereNow = srcFSVenue.getNumFriends();
		mUsersHereIDs = srcFSVenue.getUsersHereIDs();
		if (!TextUtils.isEmpty(mUsersHereIDs)) {
			mUsersHereIDArray = mUsersHereIDs.split(",");
		}
		
		mUsersHereNow = null;
	}
	
	/**
	 * Queries only when no users are loaded, the count is nonzero and IDs exist. The ID array is
	 * passed as the selection arguments, and the count then becomes the size of the loaded
	 * collection.
	 */
	public void retrieveUsersData(Context context){
		if (null == mUsersHereNow &&
			mNumUsersHereNow != 0 &&
			null != mUsersHereIDArray){
			Uri uri = UriUtils.buildNearbyHerenowUri();
			Cursor newFriends = context.getContentResolver().query(
					uri, null, null, mUsersHereIDArray, null);
			mUsersHereNow = new FourSquareObjects(newFriends);
			mNumUsersHereNow = mUsersHereNow.size();
		}
	}
	
	/**
	 * Equal only to another here-now venue with the same ID and the same user count, so a change
	 * in the number of people here makes the two differ.
	 */
	@Override
	protected boolean isEqual(FourSquareObject newNearby) {
		boolean theEq = newNearby.getNearbyType().equals(NearbyType.VENUE_HERENOW) &&
			super.isEqual(newNearby);
		return (theEq && mNumUsersHereNow != ((FourSquareVenueHerenow)newNearby).getNumUsers()) ? false : theEq;
	}

	// Common data
	private int mNumUsersHereNow;
	private int mNumFriendsHereNow;
	// Rich data
	private String mUsersHereIDs;
	private String[] mUsersHereIDArray;

	private FourSquareObjects mUsersHereNow;

	/**
	 * Any previously loaded users are closed and dropped, so the next retrieveUsersData call
	 * queries again with the new IDs.
	 */
	public void setUsersHereIDs(String userIDs) {
		mUsersHereIDs = userIDs;
		if (!TextUtils.isEmpty(mUsersHereIDs)) {
			mUsersHereIDArray = mUsersHereIDs.split(",");
			mNumUsersHereNow = mUsersHereIDArray.length;
		}
		else
		{
			mUsersHereIDArray = null;
			mNumUsersHereNow = 0;
			mNumFriendsHereNow = 0;
		}
		if (null != mUsersHereNow) {
			mUsersHereNow.close();
		}
		mUsersHereNow = null;
	}
	
	public void setNumFriends(int numFriends)
	{
		mNumFriendsHereNow = numFriends;
	}

	// Data Get methods for checked in users here (herenow).
	@Override
	public int getNumUsers() {
		return mNumUsersHereNow;
	}

	@Override
	public int getNumFriends() {
		return mNumFriendsHereNow;
	}

	@Override
	public String getUsersHereIDs() {
		return mUsersHereIDs;
	}

	@Override
	public String[] getUsersHereIDArray() {
		return mUsersHereIDArray;
	}
	
	/**
	 * Needs retrieveUsersData to have loaded the users first, since mUsersHereNow is null until
	 * then.
	 */
	public FourSquareUser getUser(int index)
	{
		return (FourSquareUser)mUsersHereNow.get(index);
	}
	
	/**
	 * Returns null when the users are not loaded or the index is out of range. Otherwise it
	 * fetches that user's picture through the overload that passes -1 as the size limit.
	 */
	public Future<Bitmap> getUserBitmap(FourSquareLib lib, FourSquareLib.BitmapDownloadCallback handler, int index) {
		Future<Bitmap> future = null;
		
		if (null != mUsersHereNow) {
			try {
				FourSquareUser theUser = (FourSquareUser)mUsersHereNow.get(index);
				future = theUser.getBitmap(lib, handler);
			} catch (IndexOutOfBoundsException e) {
				// index not in range
			}
		}
		
		return future;
	}
	
	/**
	 * Appends after the venue fields in the order the Parcel constructor reads them. The user
	 * count is not written because it is rebuilt from the IDs.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(mNumFriendsHereNow);
		dest.writeString(mUsersHereIDs);

	}
	
	/**
	 * Closes any loaded users when the object is collected.
	 */
	@Override
	protected void finalize() {
		if (null != mUsersHereNow) {
			mUsersHereNow.close();
		}
	}
	
	public static final Parcelable.Creator<FourSquareVenueHerenow> CREATOR = new Parcelable.Creator<FourSquareVenueHerenow>() {
        public FourSquareVenueHerenow createFromParcel(Parcel source) {
            return new FourSquareVenueHerenow(source);
        }

        public FourSquareVenueHerenow[] newArray(int size) {
            return new FourSquareVenueHerenow[size];
        }
    };
}
