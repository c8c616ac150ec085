package com.tellerix.android.facebook.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Successes pass straight through; failures are retried while the policy has retries left, then
 * reported once.
 */
public class BitmapDownloadCallbackWithRetry implements ImageDownloadManager.BitmapDownloadCallback {
	private final String TAG = BitmapDownloadCallbackWithRetry.class.getSimpleName();
	ImageDownloadManager.BitmapDownloadCallback mCallback;
	ImageDownloadManager.ImageRetryPolicy mPoliciy;
	ImageDownloadManager mDownloadManager;
	
	public BitmapDownloadCallbackWithRetry(ImageDownloadManager manager, ImageDownloadManager.ImageRetryPolicy poilicy, ImageDownloadManager.BitmapDownloadCallback finalCallback) {
		super();
		if(manager == null)
			throw new IllegalArgumentException("ImageDownloadManager cannot be null");
		if(poilicy == null)
			throw new IllegalArgumentException("The retrying policy cannot be null");
		if(finalCallback == null)
			throw new IllegalArgumentException("Final callback cannot be null");
				
		mDownloadManager = manager;
		mCallback = finalCallback;
		mPoliciy = poilicy;
	}

	@Override
	public void onSuccess(Bitmap bitmap) {
		mCallback.onSuccess(bitmap);
	}

	@Override
	public void onFailure(final ImageDownloadManager.BitmapDownloadException error) {
		// retray the download or fail for good
		Log.d(TAG, "onFailure");
		// Without a URL there is nothing to request again, so the failure goes straight to the
		// final callback.
		if ((mPoliciy.getRetriesLeft() > 0) && (error.getUrl() != null)) {
			// remove the url form download queue to avoid the
			// DuplicatedUrlException
			mDownloadManager.delete(error.getUrl());
			// here is the retry
			final Timer timer = new Timer();
			// Each retry creates a new Timer and runs on its thread, not the caller's, after the
			// delay consumeRetry returns.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					// Passes this wrapper again so the next failure re-enters this check with the
					// same policy.
					mDownloadManager.getBitmap(error.getUrl(), BitmapDownloadCallbackWithRetry.this,
							error.getMaxSize(), error.getExpiryTime(), error
									.getPriority());
				}
			}, mPoliciy.consumeRetry());
		} else {
			//we have not got the bitmap, but let the client know that we have finished here
			mCallback.onFailure(error);	
		}
	}
}
