package com.tellerix.android.commons.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * This is extension of SizeBasedCacheStrategy with a slight 'permanent' flavor.
 * It knows about 'permanent-' prefix and it treat it in two different ways:
 * </p>
 * <ol>
 * <li>It threats such files as permanent and tries to store them for too much
 * (practically infinite) time
 * <li>It resizes images with higher resolution according to the current screen
 * resolution. This save some CPU time for the futher load and decode of the
 * file and some chunk of space on the device storage.
 * </ol>
 * <p>
 * Note: In order to use it behavior correctly, you should put URLs like this:
 * 
 * <pre>
 * 	permanent-http://images.example/launcher-logo.png
 * </pre>
 * 
 * </p>
 * 
 */
public class PermanentImagesCacheStrategy extends SizeBasedFileCacheStrategy {

	/**
	 * Screen size in pixels, read in setContext and used as the resize bound.
	 */
	int mWidth;
	int mHeight;
	int mCompressionLevel;
	private static final String TAG = "PermanentImagesCacheStrategy";
	/** Age of 'permanent' files in millis ( 356 * 24 * 3600 * 1000L = 356 days) */
	private static final long PERMANENT_FILE_LIFETIME = 356 * 24 * 3600 * 1000L;
	private static final boolean DEBUG = false;

	/**
	 * Default constructor
	 */
	public PermanentImagesCacheStrategy() {
		super();
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		// TODO: Do we need set it up with metadata?
		mCompressionLevel = 100;
	}

	@Override
	public void commitOutputStream(Object key) {

		// A failed resize is only logged; the file is still committed unresized.
		try {
			File file = getTemporaryFile((String) key);
			tryResizeImage(file);
		} catch (Throwable e) {
			logW(TAG, "Failed to resize image", e);
		}

		super.commitOutputStream(key);
		File f = getCacheFile((String) key);
		// The modification time is set a lifetime into the future. Age checks (now minus
		// lastModified) then treat the file as young for that long. Throws if the time can't be
		// set.
		if (isPermanent(f) && !f.setLastModified(System.currentTimeMillis() + PERMANENT_FILE_LIFETIME)) {
			throw new IllegalStateException("Failed to set permanent file age");
		}
	}

	private boolean isPermanent(File file) {
		// Relies on the cache file path being the Base64 key built by uriToFilename.
		return decodeFileToUrl(file).startsWith("permanent-");
	}

	// FIXME: Handle images with an 'incorrect' orientation (ie.
	// 640x480 for a PORTRAIT mode).
	private void tryResizeImage(File file) throws IOException {
		file.length();
		BitmapFactory.Options imageOpts = fastDetectImageSize(file);
		Bitmap bitmap = null;
		// if the bounds could not be detected, decode the whole image to get its size
		if (imageOpts.outWidth < 0) {
			imageOpts.inScaled = true;
			imageOpts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), imageOpts);
			if (bitmap == null) { // broken image
				// The file is truncated to empty rather than deleted.
				new FileOutputStream(file).close(); // so it would get
													// recreated next
													// time
				logW(TAG, "found bad image, replacing it with empty file");
				return;
			}
			imageOpts.outWidth = bitmap.getWidth();
			imageOpts.outHeight = bitmap.getHeight();
		}
		if (imageOpts.outWidth > mWidth || imageOpts.outHeight > mHeight) {
			imageOpts.inScaled = true;
			imageOpts.inJustDecodeBounds = false;
			if (imageOpts.outWidth > imageOpts.outHeight) {
				// The sample size is an integer ratio of the longer side. A 2000x1000 image on a
				// 720-wide screen gives 2000/720 = 2.
				imageOpts.inSampleSize = imageOpts.outWidth / mWidth;
			} else {
				imageOpts.inSampleSize = imageOpts.outHeight / mHeight;
			}
			// A ratio below 2 leaves the file as it is, even when it exceeds the screen.
			if (imageOpts.inSampleSize > 1) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), imageOpts);

				if (bitmap != null) {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// The output is always JPEG, whatever the source format, at quality
						// mCompressionLevel (100).
						bitmap.compress(Bitmap.CompressFormat.JPEG, mCompressionLevel, out);
					} finally {
						out.close();
					}
				} else {
					new FileOutputStream(file).close(); // so it would get
														// recreated next
														// time
					logW(TAG, "found bad image, replacing it with empty file");
					return;
				}
			}
		}

	}

	/**
	 * Gets image size without image itself in memory: bitmap.outHeight /
	 * bitmap.outWidth will be available
	 * 
	 * @param file
	 *            image file
	 * @return bitmap decoding options with will indicate image size.
	 *         <b>Size data are kept in old <u>unscalled</u> dimensions</b> so
	 *         one may calculate custom scale factor
	 */
	private BitmapFactory.Options fastDetectImageSize(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; // this makes decode Bitmap null
		// inScaled false keeps the reported sizes in raw pixels.
		opts.inScaled = false;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		return opts;
	}

	@Override
	public String toString() {
		return "PermanentImagesCacheStrategy\nbased on " + super.toString();
	}
}
