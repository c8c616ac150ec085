package com.android.providers.media;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Stands in for the device's media provider (authority "media"), which Robolectric lacks: a file
 * handed to the camera is scanned into an images row (MediaStore.scanFile, called when an
 * ACTION_IMAGE_CAPTURE intent is started), and an images row answers with its file path (_data),
 * as the camera and the gallery's picks read it. Whoever plays the host registers it
 * (Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY)).
 */
public class MediaStandInProvider extends ContentProvider {

	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private final List<String> mPaths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
		MatrixCursor cursor = new MatrixCursor(columns);
		long id = ContentUris.parseId(uri);
		if (id > 0 && id <= mPaths.size()) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = MediaStore.MediaColumns.DATA.equals(columns[i]) ? mPaths.get((int) id - 1) : id;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	private synchronized Uri add(String path) {
		mPaths.add(path);
		return ContentUris.withAppendedId(IMAGES, mPaths.size());
	}
}
