/*
 * Holds one special read from a cursor row whose columns start with spec_, plus icon_url. The base
 * constructor takes the ID from spec_id, and every field is read once here and then exposed
 * through getters.
 */
package com.tellerix.android.foursquare.lib.nearby;

import android.database.Cursor;

public class FourSquareSpecial extends FourSquareObject {
	private static final String TAG = FourSquareSpecial.class.getSimpleName();
	
	private String mType;
	private String mTitle;
	private String mMessage;
	private String mDescription;
	private String mFinePrint;
	private boolean mIsUnlock;
	private String mState;
	private int mProgress;
	private String mProgressDesc;
	private int mMinutesUnlock;
	private int mTarget;
	private String mIconURL;
	
	@Override
	public NearbyType getNearbyType(){
		return NearbyType.SPECIAL;
	}
	
	public FourSquareSpecial(final Cursor cursor) {
		super(cursor);
		
		mType = cursor.getString(cursor.getColumnIndex("spec_type"));
		mTitle = cursor.getString(cursor.getColumnIndex("spec_title"));
		mMessage = cursor.getString(cursor.getColumnIndex("spec_message"));
		mDescription = cursor.getString(cursor.getColumnIndex("spec_description"));
		mFinePrint = cursor.getString(cursor.getColumnIndex("spec_fineprint"));
		// Only the text "true", in any letter case, sets the flag; any other text gives false.
		mIsUnlock = cursor.getString(cursor.getColumnIndex("spec_isunlock")).equalsIgnoreCase("true");
		mState = cursor.getString(cursor.getColumnIndex("spec_state"));
		
		// Progress, unlock minutes and target are read as ints; the other fields are read as
		// strings.
		mProgress = cursor.getInt(cursor.getColumnIndex("spec_progress"));
		mProgressDesc = cursor.getString(cursor.getColumnIndex("spec_progdesc"));
		mMinutesUnlock = cursor.getInt(cursor.getColumnIndex("spec_minutes_unlock"));
		mTarget = cursor.getInt(cursor.getColumnIndex("spec_target"));
		
		// The icon column is icon_url, without the spec_ prefix used by the other columns.
		mIconURL = cursor.getString(cursor.getColumnIndex("icon_url"));
	}
	
	public String getSpecialType() {
		return mType;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getFinePrint() {
		return mFinePrint;
	}
	
	public boolean getIsUnlock() {
		return mIsUnlock;
	}
	
	public String getState() {
		return mState;
	}
	
	public int getProgress() {
		return mProgress;
	}
	
	public String getProgressDesc() {
		return mProgressDesc;
	}
	
	public int getMinutesUnlock() {
		return mMinutesUnlock;
	}
	
	public int getTarget() {
		return mTarget;
	}
	
	public String getIconURL(){
		return mIconURL;
	}
}
