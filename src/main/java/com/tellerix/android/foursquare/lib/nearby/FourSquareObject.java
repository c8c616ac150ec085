/*
 * Models one nearby item read from a cursor row: a venue, a venue with people here now, a special
 * or a user. GetNearbyType classifies a row by which ID column it has, and the constructor reads
 * the matching ID into mNearbyID. Subclasses read the other columns and override getNearbyType and
 * the four-argument getBitmap. IsEqual compares IDs in both directions so that a subclass's
 * stricter isEqual is respected.
 */
package com.tellerix.android.foursquare.lib.nearby;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.tellerix.android.foursquare.lib.FourSquareLib;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class FourSquareObject {
	@SuppressWarnings("unused")
	private static final String TAG = FourSquareObject.class.getSimpleName();
	
	public static final String VENUE = "venue";
	public static final String SPECIAL = "special";
	public static final String VENUE_HERENOW = "venue_herenow";
	public static final String USER = "user";
	
	public enum NearbyType { VENUE, SPECIAL, VENUE_HERENOW, USER };
	
	// Created & used by subclasses
	protected String mNearbyID;
	
	/**
	 * Picks the ID column with the same tests as GetNearbyType: a special row yields spec_id, a
	 * user row yields person_id, and both venue kinds use place_id.
	 */
	public FourSquareObject(final Cursor cursor){
		if (GetNearbyType(cursor).equals(NearbyType.SPECIAL))
		{
			mNearbyID = cursor.getString(cursor.getColumnIndex("spec_id"));
		}
		else if (GetNearbyType(cursor).equals(NearbyType.USER))
		{
			mNearbyID = cursor.getString(cursor.getColumnIndex("person_id"));
		}
		else
		{
			mNearbyID = cursor.getString(cursor.getColumnIndex("place_id"));
		}
	}
	
	public FourSquareObject(final FourSquareObject srcFSObject){
		mNearbyID = srcFSObject.mNearbyID;
	}
	
	public FourSquareObject(String nearbyID) {
		mNearbyID = nearbyID;
	}
	
	/**
	 * spec_id wins over person_id when a row has both. Only rows with neither column read
	 * num_herenow_people, so venue rows must carry that column. A count of 3 gives VENUE_HERENOW,
	 * and 0 gives VENUE.
	 */
	public static NearbyType GetNearbyType(final Cursor cursor){
		if ( cursor.getColumnIndex("spec_id") >= 0 )
		{
			return NearbyType.SPECIAL;
		}
		else if ( cursor.getColumnIndex("person_id") >= 0 )
		{
			return NearbyType.USER;
		}
		else
		{
			if (cursor.getInt(cursor.getColumnIndex("num_herenow_people")) > 0)
				return NearbyType.VENUE_HERENOW;
			else
				return NearbyType.VENUE;
		}
	}
	
	public abstract NearbyType getNearbyType();
	
	public String getNearbyId() {
		return mNearbyID;
	}
	
	public boolean isRich() {
		return false;
	}
	
	/**
	 * Checks both directions because a subclass's isEqual can be stricter. A plain venue and a
	 * here-now venue with the same ID give true one way and false the other, so the result is
	 * false.
	 */
	public static boolean IsEqual(FourSquareObject fs1, FourSquareObject fs2)
	{
		return (fs1.isEqual(fs2) && fs2.isEqual(fs1));
	}
	
	protected boolean isEqual(FourSquareObject newNearby)
	{
		return mNearbyID.equals(newNearby.mNearbyID);
	}
	
	public boolean hasBitmap() {
		return false;
	}
	
	public final Future<Bitmap> getBitmap(FourSquareLib lib, final ContentObserver handler) {
		return getBitmap(lib, handler, -1L);
	}
	
	public final Future<Bitmap> getBitmap(FourSquareLib lib, final FourSquareLib.BitmapDownloadCallback handler) {
		return getBitmap(lib, handler, -1L);
	}
	
	/**
	 * Wraps the observer in a download callback that calls onChange(true) on success and on
	 * failure alike, and does nothing if the observer is null.
	 */
	public final Future<Bitmap> getBitmap(FourSquareLib lib, final ContentObserver handler, long maxFilesize) {
		return getBitmap(lib, new FourSquareLib.BitmapDownloadCallback() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				if (handler != null)
					handler.onChange(true);
			}
			@Override
			public void onFailure(int reason) {
				if (handler != null)
					handler.onChange(true);
			}
		}, maxFilesize);
	}
	
	/**
	 * Default for items with no image: a future that is already done, cannot be cancelled and
	 * returns null from both get methods.
	 */
	public Future<Bitmap> getBitmap(FourSquareLib lib, FourSquareLib.BitmapDownloadCallback handler, long maxFilesize) {
		return new Future<Bitmap>() {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {				
				return false;
			}
			@Override
			public boolean isCancelled() {				
				return false;
			}
			@Override
			public boolean isDone() {				
				return true;
			}
			@Override
			public Bitmap get() throws InterruptedException, ExecutionException {				
				return null;
			}
			@Override
			public Bitmap get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {				
				return null;
			}
		};
	}
}
