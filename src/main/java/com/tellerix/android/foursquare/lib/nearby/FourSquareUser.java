/*
 * Holds a checked-in user read from a cursor row with person_id, name and pic_url, and fetches
 * that user's picture through the library.
 */
package com.tellerix.android.foursquare.lib.nearby;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.tellerix.android.foursquare.lib.FourSquareLib;

import java.util.concurrent.Future;

public class FourSquareUser extends FourSquareObject {
	@SuppressWarnings("unused")
	private static final String TAG = FourSquareVenue.class.getSimpleName();
	
	@Override
	public NearbyType getNearbyType(){
		return NearbyType.USER;
	}
	
	// Common data
	protected String mName;
	// Rich data
	protected String mPicURL;
	
	public FourSquareUser(Cursor cursor){
		super(cursor);
		
		mName = cursor.getString(cursor.getColumnIndex("name"));
		mPicURL = cursor.getString(cursor.getColumnIndex("pic_url"));
	}
	
	public String getName() {
		return mName;
	}
	
	public String getPicURL() {
		return mPicURL;
	}
	
	/**
	 * Passes the user ID, "venue/herenow/" followed by that ID, mPicURL and the caller's size
	 * limit to the library.
	 */
	@Override
	public Future<Bitmap> getBitmap(FourSquareLib lib, FourSquareLib.BitmapDownloadCallback handler, long maxFileSize) {
		return lib.getBitmapAsync(mNearbyID,
				"venue/herenow/" + mNearbyID,
				mPicURL, handler, maxFileSize);
	}
}
