/*
 * Finds the pixel size of a downloaded image and passes it on to ImageProcessingStage, which
 * forwards it to DataService. The base service is given two threads, and each intent's data URI
 * serves as its execution id. For each intent it first tries a bounds-only decode, which allocates
 * no pixel memory. Only if that yields a negative size does it fully decode the image to read the
 * size from the bitmap. Any failure is logged and nothing is dispatched.
 */
package com.tellerix.facebook.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import com.tellerix.android.commons.MultithreadingService;

public class DetectImageBoundsService extends MultithreadingService<Uri> {
	private static final String	TAG				= "DetectImageBoundsService";
	private static final boolean	LOG				= true;

	private static final int		THREAD_COUNT	= 2;

	@Override
	protected int getThreadsCount() {
		return THREAD_COUNT;
	}

	@Override
	protected Uri getExecutionId(Intent intent) {
		return intent.getData();
	}

	@Override
	protected void onHandleIntent(Intent intent, int attemptNum) throws Exception {
		if (intent != null) {
			// Returns null on any failure, so a post whose image can't be read never gets a size
			// update.
			Options options = detectImageBounds(intent.getData());
			if (options != null) {
				ImageProcessingStage.dispatchImageBoundsDetected(this, intent, options.outWidth, options.outHeight);
			}
		}
	}

	private Options detectImageBounds(Uri imageUri) {
		Options result = null;
		try {
			if (LOG)
				Log.d(TAG, "detecting image bounds for " + imageUri);
			result = new Options();
			// In bounds-only mode decodeStream returns no bitmap and only fills outWidth and
			// outHeight, which is the cheap path.
			result.inJustDecodeBounds = true;
			Bitmap bitmap = decodeAndClose(getContentResolver().openInputStream(imageUri), result);
			// BitmapFactory reports an unreadable header with negative sizes (-1), which triggers
			// the full-decode fallback.
			if ( (result.outWidth < 0) || (result.outHeight < 0) ) {
				if (LOG)
					Log.d(TAG, "shallow detection failed, loading bitmap in memory (will cause GC)");

				// The first stream is already closed, so the URI is opened again, with null
				// options for a normal decode.
				bitmap = decodeAndClose(getContentResolver().openInputStream(imageUri), null);
				if (bitmap == null) {
					Log.w(TAG, "Failed to detect image bounds " + imageUri);

					result = null;
				} else {
					result.outWidth = bitmap.getWidth();
					result.outHeight = bitmap.getHeight();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to detect image bounds", e);
			result = null;
		}
		return result;
	}

	/**
	 * The stream is closed in finally, so it is released even when decoding throws.
	 */
	private static Bitmap decodeAndClose(InputStream in, Options options) {
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "Failed to close image stream", e);
				}
			}
		}
	}

	@Override
	protected void deinitialize() {
		if (LOG)
			Log.d(TAG, "deinitialize");
	}

}
