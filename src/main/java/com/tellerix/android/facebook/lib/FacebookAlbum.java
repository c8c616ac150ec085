/*
 * Album value object filled from the cursor row the caller has positioned on. A column that is
 * absent leaves its field at null or 0. The setters let callers change fields afterwards. getPic
 * loads the cover image through an authenticated FacebookLib, keyed on the cover photo id and
 * fetched from the cover URL.
 */
package com.tellerix.android.facebook.lib;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

public class FacebookAlbum {
	private static final String TAG = FacebookAlbum.class.getSimpleName();
	private String mAlbumId;
	private String mName;
	private String mPhotoUrl;
	private String mCoverPid;
	private long mOwner;
	private long mModified;
	private long mSize;
	/**
	 * Numeric row _id from the cursor, kept apart from the string album id in mAlbumId.
	 */
	private long m_id;

	/**
	 * Reads only the current row and never moves the cursor. Each column is checked for -1, so any
	 * subset of columns is accepted.
	 */
	public FacebookAlbum(Cursor c) {
		int colIdx;
		colIdx = c.getColumnIndex("_id");
		if (colIdx != -1) {
			m_id = c.getLong(colIdx);
		}
		colIdx = c.getColumnIndex("aid");
		if (colIdx != -1) {
			mAlbumId = c.getString(colIdx);
		}
		colIdx = c.getColumnIndex("name");
		if (colIdx != -1) {
			mName 	= c.getString(colIdx);
		}
		colIdx = c.getColumnIndex("size");
		if (colIdx != -1) {
			mSize		= c.getLong(colIdx);
		}
		colIdx = c.getColumnIndex("owner");
		if (colIdx != -1) {
			mOwner = c.getLong(colIdx);
		}
		colIdx = c.getColumnIndex("modified");
		if (colIdx != -1) {
			mModified = c.getLong(colIdx);
		}
		colIdx = c.getColumnIndex("cover_url");
		if (colIdx != -1) {
			mPhotoUrl = c.getString(colIdx);
		}
		colIdx = c.getColumnIndex("cover_pid");
		if (colIdx != -1) {
			mCoverPid = c.getString(colIdx);
		}
	}

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}
	
	public String getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(String aid) {
		this.mAlbumId = aid;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		this.mSize = size;
	}

	public long getOwner() {
		return mOwner;
	}

	public void setOwner(long owner) {
		this.mOwner = owner;
	}

	public long getModified() {
		return mModified;
	}

	public void setModified(long modified) {
		this.mModified = modified;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl = photoUrl;
	}
	
	public String getCoverPid() {
		return mCoverPid;
	}

	public void setCoverPid(String coverPid) {
		this.mCoverPid = coverPid;
	}

	/**
	 * Returns null when getAuthenticatedLib throws AuthenticationFailure. The first argument to
	 * getBitmap joins a fixed prefix with the cover id: for example, cover pid "123" gives
	 * "albums/pics/123", and a null pid gives "albums/pics/null".
	 */
	public Bitmap getPic(Context c, ContentObserver callback) {
		Bitmap pic = null;
		try {
			FacebookLib lib = FacebookLib.getAuthenticatedLib(c);
			pic = lib.getBitmap("albums/pics/" + mCoverPid, mPhotoUrl, callback);
		} catch (AuthenticationFailure e) {
			Log.d(TAG, e.getMessage());
		}
		return pic;
	}
}
