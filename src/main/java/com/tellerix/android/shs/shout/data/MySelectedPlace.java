/*
 * Parcelable holding a place's id, name and coordinates so it can travel in a Parcel.
 * writeToParcel writes a long, a string and two doubles, and the private Parcel constructor used
 * by CREATOR reads them back in that same order. The no-argument constructor leaves the id at 0,
 * and there is no id setter, so only the FacebookPlace constructor sets an id.
 */
package com.tellerix.android.shs.shout.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellerix.android.facebook.lib.FacebookPlace;

/**
 * The place a shout is written at: a Facebook place (id > 0) picked in the places list, or a
 * location with the name Twitter gives it (id 0).
 */
public class MySelectedPlace implements Parcelable {

	private long mId;
	private String mName;
	private double mLat;
	private double mLng;

	public MySelectedPlace() {
	}

	public MySelectedPlace(FacebookPlace place) {
		mId = place.getMId();
		mName = place.getName();
		mLat = place.getLat();
		mLng = place.getLng();
	}

	/**
	 * Reads must stay in the order writeToParcel writes; changing one side without the other
	 * shifts every later field.
	 */
	private MySelectedPlace(Parcel in) {
		mId = in.readLong();
		mName = in.readString();
		mLat = in.readDouble();
		mLng = in.readDouble();
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		mLat = lat;
	}

	public double getLng() {
		return mLng;
	}

	public void setLng(double lng) {
		mLng = lng;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mName);
		dest.writeDouble(mLat);
		dest.writeDouble(mLng);
	}

	public static final Parcelable.Creator<MySelectedPlace> CREATOR = new Parcelable.Creator<MySelectedPlace>() {
		@Override
		public MySelectedPlace createFromParcel(Parcel in) {
			return new MySelectedPlace(in);
		}

		@Override
		public MySelectedPlace[] newArray(int size) {
			return new MySelectedPlace[size];
		}
	};
}
