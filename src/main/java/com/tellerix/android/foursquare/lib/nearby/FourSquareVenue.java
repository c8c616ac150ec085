/*
 * Holds a venue's location, stats, specials and image URLs, filled from a cursor row, copied from
 * another venue, or rebuilt from a Parcel. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, starting with the ID passed to the base class, so the two must
 * change together. Image downloads go through FourSquareLib with keys built from the venue or
 * category ID, and the main image falls back to the map URL when no photo URL is set. The here-now
 * methods return empty values here and are overridden by the here-now subclass.
 */
package com.tellerix.android.foursquare.lib.nearby;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tellerix.android.foursquare.lib.FourSquareLib;

import java.util.concurrent.Future;

public class FourSquareVenue extends FourSquareObject implements Parcelable {
	@SuppressWarnings("unused")
	private static final String TAG = FourSquareVenue.class.getSimpleName();
	
	@Override
	public NearbyType getNearbyType(){
		return NearbyType.VENUE;
	}
	
	// Common data
	protected String mName;
	protected String mAddress;
	protected String mCity;
	protected String mState;
	protected String mPostalCode;
	protected String mCountry;
	protected String mCrossStreet;
	protected String mDistance;
	protected String mLat;
	protected String mLng;
	protected String mCheckinsCount;
	/**
	 * IDs of specials split from the comma-separated loc_specials column; stays null when that
	 * column is empty.
	 */
	protected String[] mSpecials;
	// Rich data
	protected boolean mHasPhotoUrl = true;
	protected String mPhotoUrl;
	
	protected String mMapUrl;
	protected String mCatName;
	protected String mCatID;
	protected String mCatURL;
	
	public FourSquareVenue(Cursor cursor){
		super(cursor);
		
		mName = cursor.getString(cursor.getColumnIndex("name"));
		mAddress = cursor.getString(cursor.getColumnIndex("loc_address"));
		mCity = cursor.getString(cursor.getColumnIndex("loc_city"));
		mState = cursor.getString(cursor.getColumnIndex("loc_state"));
		mPostalCode = cursor.getString(cursor.getColumnIndex("loc_postal_code"));
		mCountry = cursor.getString(cursor.getColumnIndex("loc_country"));
		mCrossStreet = cursor.getString(cursor.getColumnIndex("loc_crossStreet"));
		mDistance = cursor.getString(cursor.getColumnIndex("loc_distance"));
		mLat = cursor.getString(cursor.getColumnIndex("loc_lat"));
		mLng = cursor.getString(cursor.getColumnIndex("loc_lng"));
		mCheckinsCount = cursor.getString(cursor.getColumnIndex("stats_checkinsCount"));
		String theSpecials = cursor.getString(cursor.getColumnIndex("loc_specials"));
		// For "12,34" this gives two entries. An empty or null column leaves the array null, which
		// getSpecialsCount reports as 0.
		if (!TextUtils.isEmpty(theSpecials)) {
			mSpecials = theSpecials.split(",");
		}
		mPhotoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
		
		mMapUrl = cursor.getString(cursor.getColumnIndex("map_url"));
		mCatName = cursor.getString(cursor.getColumnIndex("cat_name"));
		mCatID = cursor.getString(cursor.getColumnIndex("cat_id"));
		mCatURL = cursor.getString(cursor.getColumnIndex("cat_url"));
	}

	/**
	 * The first string is the ID that writeToParcel writes first; the rest follow in the same
	 * order, ending with the category URL.
	 */
	protected FourSquareVenue(final Parcel source){
		super(source.readString());
		
		mName = source.readString();
		mAddress = source.readString();
		mCity = source.readString();	
		mState = source.readString();
		mPostalCode = source.readString();
		mCountry = source.readString();
		mCrossStreet = source.readString();
		mDistance = source.readString();
		mLat = source.readString();
		mLng = source.readString();
		mCheckinsCount = source.readString();
		mSpecials = source.createStringArray();
		mPhotoUrl = source.readString();
		
		mMapUrl = source.readString();
		mCatName = source.readString();
		mCatID = source.readString();
		mCatURL = source.readString();
    }
	
	/**
	 * Copies field by field. The specials array reference is shared with the source rather than
	 * duplicated, and mHasPhotoUrl is not copied.
	 */
	public FourSquareVenue(FourSquareVenue srcFSVenue) {
		super(srcFSVenue);
		
		mName = srcFSVenue.mName;
		mAddress = srcFSVenue.mAddress;
		mCity = srcFSVenue.mCity;
		mState = srcFSVenue.mState;
		mPostalCode = srcFSVenue.mPostalCode;
		mCountry = srcFSVenue.mCountry;
		mCrossStreet = srcFSVenue.mCrossStreet;
		mDistance = srcFSVenue.mDistance;
		mLat = srcFSVenue.mLat;
		mLng = srcFSVenue.mLng;
		mCheckinsCount = srcFSVenue.mCheckinsCount;
		mSpecials = srcFSVenue.mSpecials;
		mPhotoUrl = srcFSVenue.mPhotoUrl;
		
		mMapUrl = srcFSVenue.mMapUrl;
		mCatName = srcFSVenue.mCatName;
		mCatID = srcFSVenue.mCatID;
		mCatURL = srcFSVenue.mCatURL;
	}
	
	
	public String getName() {
		return mName;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public String getState() {
		return mState;
	}
	
	public String getPostalCode() {
		return mPostalCode;
	}
	
	public String getCountry() {
		return mCountry;
	}
	
	public String getCrossStreet() {
		return mCrossStreet;
	}
	
	public String getDistance() {
		return mDistance;
	}
	
	public String getCheckinsCount() {
		return mCheckinsCount;
	}
	
	public int getSpecialsCount() {
		return (null == mSpecials) ? 0 : mSpecials.length;
	}
	
	public String[] getSpecials() {
		return mSpecials;
	}
	
	public String getLat() {
		return mLat;
	}
	
	public String getLng() {
		return mLng;
	}
	
	/**
	 * Plain venues report nobody here; the here-now subclass overrides this method and the next
	 * three.
	 */
	public int getNumUsers()
	{
		return 0;
	}
	
	public int getNumFriends()
	{
		return 0;
	}
	
	public String getUsersHereIDs()
	{
		return "";
	}
	
	public String[] getUsersHereIDArray()
	{
		return null;
	}
	
	/**
	 * Once the photo URL has been seen empty here or in getPhotoUrl, this stays false until
	 * setPhotoUrl stores a new URL.
	 */
	public boolean hasPhotoUrl() {
		if(TextUtils.isEmpty(mPhotoUrl)){
			mHasPhotoUrl = false;
		}
		return mHasPhotoUrl;
	}
	
	/**
	 * An empty or null URL clears the flag; any other value sets it.
	 */
	public void setPhotoUrl(String newUrl) {
		mPhotoUrl = newUrl;
		mHasPhotoUrl = !TextUtils.isEmpty(newUrl);
	}
	
	public String getPhotoUrlActual() {
		return mPhotoUrl;
	}
	
	/**
	 * Returns the map URL when no photo URL is set, and clears mHasPhotoUrl as a side effect.
	 */
	public String getPhotoUrl() {
		String theUrl = mPhotoUrl;
		
		if(TextUtils.isEmpty(mPhotoUrl)){
			mHasPhotoUrl = false;
			theUrl = mMapUrl;
		}
		
		return theUrl;
	}

	/**
	 * Uses getPhotoUrl, so a venue without a photo downloads its map image under the same
	 * "venue/photo/" key.
	 */
	@Override
	public Future<Bitmap> getBitmap(FourSquareLib lib, FourSquareLib.BitmapDownloadCallback handler, long maxFileSize) {
		return lib.getBitmapAsync(mNearbyID,
				"venue/photo/" + mNearbyID,
				getPhotoUrl(), handler, maxFileSize);
	}
	
	/**
	 * Uses the same key as getBitmap, so the map image and the photo share that key.
	 */
	public Future<Bitmap> getMapBitmap(FourSquareLib lib, FourSquareLib.BitmapDownloadCallback handler, long maxFileSize) {
		return lib.getBitmapAsync(mNearbyID,
				"venue/photo/" + mNearbyID,
				mMapUrl, handler, maxFileSize);
	}
	
	/**
	 * Keyed by category ID rather than venue ID, and calls the library overload that takes no size
	 * limit.
	 */
	public Future<Bitmap> getIconBitmap(FourSquareLib lib, FourSquareLib.BitmapDownloadCallback handler) {
		
		return lib.getBitmapAsync(mCatID,
				"venue/category/" + mCatID,
				mCatURL, handler);
	}

	/**
	 * No file descriptors are written, so no content flags are set.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNearbyID);
		
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mCity);
		dest.writeString(mState);
		dest.writeString(mPostalCode);
		dest.writeString(mCountry);
		dest.writeString(mCrossStreet);
		dest.writeString(mDistance);
		dest.writeString(mLat);
		dest.writeString(mLng);
		dest.writeString(mCheckinsCount);
		dest.writeStringArray(mSpecials);
		dest.writeString(mPhotoUrl);
		
		dest.writeString(mMapUrl);
		dest.writeString(mCatName);
		dest.writeString(mCatID);
		dest.writeString(mCatURL);
	}
	
	/**
	 * Lets Android rebuild a venue from a Parcel through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<FourSquareVenue> CREATOR = new Parcelable.Creator<FourSquareVenue>() {
        public FourSquareVenue createFromParcel(Parcel source) {
            return new FourSquareVenue(source);
        }

        public FourSquareVenue[] newArray(int size) {
            return new FourSquareVenue[size];
        }
    };
}
