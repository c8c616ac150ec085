/*
 * Supplies friend bitmaps from the cache kept by SequentialImageDownloader, queuing the friend by
 * id and returning a placeholder when the picture is missing. performDownload and
 * onDownloadCompleted override that base class's hooks. performDownload turns the callback-based
 * ImageDownloadManager into a blocking call: the callback posts a message to a handler on the main
 * looper, whose handleMessage stores the bitmap and releases a semaphore that performDownload
 * waits on. onDownloadCompleted hands each result to the LoadImageCallback given to the
 * constructor.
 */
package com.tellerix.android.shs.shout.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellerix.android.facebook.util.BitmapDownloadCallbackWithRetry;
import com.tellerix.android.facebook.util.ImageDownloadManager;
import com.tellerix.android.facebook.util.SequentialImageDownloader;
import com.tellerix.android.facebook.util.SimpleImageRetryPolicy;
import com.tellerix.android.shs.shout.R;

import java.util.concurrent.Semaphore;

/**
 * Downloads friends' pictures one after another.
 * 
 */
public class FriendImageDownloader extends SequentialImageDownloader<Long, Friend> {

	ImageDownloadManager mImageDownloader;
	/**
	 * Handed, together with mImageDownloader, to each BitmapDownloadCallbackWithRetry built in
	 * performDownload.
	 */
	ImageDownloadManager.ImageRetryPolicy mImageDownloadPolicy = new SimpleImageRetryPolicy();
	
	private Activity mContext;

	private final LoadImageCallback mListener;

	public interface LoadImageCallback {
		public void onDownloadCompleted(Friend friend, Bitmap bitmap);
	}

	public FriendImageDownloader(Activity context, LoadImageCallback callback) {
		mContext = context;
		mImageDownloader = new ImageDownloadManager(mContext);
		mListener = callback;
	}
	
	/**
	 * Never waits for the network: a cache hit is returned as is, while a miss queues the friend
	 * and decodes the img_idle drawable anew on every call.
	 */
	public Bitmap downloadBitmap(Friend friend) {
		Bitmap bitmap = getFromCache(friend.getId());
		if(bitmap == null){
			//enque it to be downloaded in background
			enque(friend.getId(),friend);
			//return default bitmap if the image is not in cache
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
		            R.drawable.img_idle);
		}
		return bitmap;
	}

	@Override
	protected void onDownloadCompleted(Long id, Friend friend, Bitmap bitmap) {
		mListener.onDownloadCompleted(friend, bitmap);
	}
	
    @Override
    protected Bitmap performDownload(Long id, Friend friend) {
		Bitmap bmp = null;
		// A null friend yields null without starting any download.
		if (friend != null) {
			// Starts with zero permits, so acquire waits for the single release in handleMessage,
			// or the direct release when there is no picture URL.
			final Semaphore somaphore = new Semaphore(0);
			final class MyHandler extends Handler {
				public Bitmap bmp;

				public MyHandler(Looper looper) {
					super(looper);
				}
				@Override
				public void handleMessage(Message msg) {
					// onSuccess sends what = 1 with the bitmap, while onFailure uses the failure
					// reason as the code, so any code other than 1 leaves a null result.
					if (msg.what != 1) {
						bmp = null;
					} else {
						bmp = (Bitmap) msg.obj;
					}
					somaphore.release();
				}
			}
			// Bound to the main looper, so handleMessage runs on the main thread whichever thread
			// delivers the download callback.
			final MyHandler handler = new MyHandler(Looper.getMainLooper());
			String pictureUrl = friend.getPictureUrl();
			ImageDownloadManager.BitmapDownloadCallback myCallback = new ImageDownloadManager.BitmapDownloadCallback() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					Message msg = Message.obtain();
					msg.obj = bitmap;
					msg.what = 1;
					handler.sendMessage(msg);
				}
				@Override
				public void onFailure(ImageDownloadManager.BitmapDownloadException e) {
					handler.sendEmptyMessage(e.getFailureReason());
				}
			};

			// Built from the downloader, the retry policy and myCallback, and passed to getBitmap
			// in place of myCallback.
			BitmapDownloadCallbackWithRetry bitmapDownloadCallbackWithRetry = 
					new BitmapDownloadCallbackWithRetry(mImageDownloader, mImageDownloadPolicy, myCallback);

			if(pictureUrl != null){
				mImageDownloader.getBitmap(friend.getPictureUrl(), bitmapDownloadCallbackWithRetry, null, -1L);
			} else {
				somaphore.release();
			}
			try {
				// Blocks the calling thread until handleMessage or the no-URL branch releases; an
				// interrupt is swallowed and the method returns null.
				somaphore.acquire();
				// Safe to read without a lock because the handler sets bmp before release, and a
				// semaphore release happens-before the matching acquire.
				bmp = handler.bmp;
			} catch (InterruptedException e) {
			}
		}
		return bmp;
	}

}
