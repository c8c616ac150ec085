/*
 * Links post updates to image size detection through intents. handlePostUpdated asks the
 * Downloader to fetch the post image, with the post id attached as an extra. onBroadcastMessage
 * takes the completion broadcast and starts DetectImageBoundsService on the cached file. That
 * service calls dispatchImageBoundsDetected, which starts DataService with
 * ACTION_IMAGE_BOUNDS_DETECTED. onStartCommand then reads the size and stores it on the draft
 * post. The post id extra key must survive each hop, because it is the only link back to the post.
 */
package com.tellerix.facebook.data;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.RequiresImageSize;
import com.tellerix.fbnewsfeed.R;

class ImageProcessingStage {
	private static final String	TAG								= "ImageProcessingStage";
	private static final boolean	LOG								= true;

	private DataService				mDataService;
	private static final String	ACTION_IMAGE_BOUNDS_DETECTED	= DataService.class.getName()
																	+ ".ACTION_APPLY_IMAGE_BOUNDS";
	private static final String	DOWNLOADER_EXTRA_POST_ID		= DataService.class.getName()
																	+ ".postId";
	private static final String	DOWNLOADER_EXTRA_IMAGE_WIDTH	= DataService.class.getName()
																	+ ".imageWidth";
	private static final String	DOWNLOADER_EXTRA_IMAGE_HEIGHT	= DataService.class.getName()
																	+ ".imageHeight";

	private Downloader				mDownloader;


	public ImageProcessingStage(DataService dataService) {
		mDataService = dataService;
		// onBroadcastMessage builds its own Downloader from the same string resource, so both
		// resolve the same cache authority.
		mDownloader = new Downloader(mDataService.getString(R.string.image_downloader_authority));
	}

	/**
	 * Requests download of the post's image so that its size can be detected
	 * 
	 * @param post
	 *            - post to request the image for
	 * @return true if post model implements {@link RequiresImageSize} interface and image URL is not null, false
	 *         otherwise
	 */
	public boolean handlePostUpdated(BasicFacebookPost post) {
		boolean result = false;
		if (post instanceof RequiresImageSize) {
			RequiresImageSize imagePost = (RequiresImageSize) post;
			if (imagePost.getImageUrl() != null) {
				if (LOG)
					Log.d(TAG, "requesting image download");
				Bundle bundle = new Bundle();
				// onBroadcastMessage ignores broadcasts without this key, so it both marks the
				// download as this stage's own and names the post.
				bundle.putString(DOWNLOADER_EXTRA_POST_ID, post.getPostId());
				mDownloader.startAsyncDownloadWithExtra(mDataService, imagePost.getImageUrl(), bundle,
														1000L,
														5000L,
														15000L);
				result = true;
			}
		}
		return result;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_IMAGE_BOUNDS_DETECTED.equals(intent.getAction())) {
				// A missing width or height arrives as -1 and is passed on unchanged.
				handleImageBoundsDetected(intent.getStringExtra(DOWNLOADER_EXTRA_POST_ID),
											intent.getIntExtra(DOWNLOADER_EXTRA_IMAGE_WIDTH, -1),
											intent.getIntExtra(DOWNLOADER_EXTRA_IMAGE_HEIGHT, -1));
			}
		}
		// Stopping by startId lets the service keep running if a newer start command has already
		// arrived. START_NOT_STICKY means a killed service is not restarted to redeliver the
		// intent.
		mDataService.stopSelf(startId);
		return Service.START_NOT_STICKY;
	}

	public void handleImageBoundsDetected(String postId, int imageWidth, int imageHeight) {
		if (LOG)
			Log.d(TAG, "handleImageBoundsDetected " + postId + "  processing it");

		// Looks up the post among drafts and casts it, so the draft must implement
		// RequiresImageSize, or the cast throws.
		RequiresImageSize post = (RequiresImageSize) mDataService.getDraftPostById(postId);
		mDataService.updateImageSize(post, imageWidth, imageHeight);
	}

	public static void dispatchImageBoundsDetected(Context context, Intent intent, int outWidth, int outHeight) {
		if (LOG)
			Log.d(TAG, "dispatchImageBoundsDetected");
		// The post id extra here was copied in by onBroadcastMessage from the download broadcast.
		String postId = intent.getStringExtra(DOWNLOADER_EXTRA_POST_ID);
		Intent serviceIntent = new Intent(context, DataService.class);
		serviceIntent.setAction(ACTION_IMAGE_BOUNDS_DETECTED);
		serviceIntent.putExtra(DOWNLOADER_EXTRA_POST_ID, postId);
		serviceIntent.putExtra(DOWNLOADER_EXTRA_IMAGE_WIDTH, outWidth);
		serviceIntent.putExtra(DOWNLOADER_EXTRA_IMAGE_HEIGHT, outHeight);
		context.startService(serviceIntent);
	}

	public static void onBroadcastMessage(Context context, Intent intent) {
		if (intent.hasExtra(DOWNLOADER_EXTRA_POST_ID)) {
			Downloader downloader = new Downloader(context.getString(R.string.image_downloader_authority));
			Uri cacheUri = downloader.getCacheUri(intent);
			if (cacheUri != null) {
				if (LOG)
					Log.d(TAG, "starting service to process image download completion");
				Intent serviceIntent = new Intent(context, DetectImageBoundsService.class);
				serviceIntent.putExtra(DOWNLOADER_EXTRA_POST_ID,
										intent.getStringExtra(DOWNLOADER_EXTRA_POST_ID));
				serviceIntent.setData(cacheUri);
				// startService returns null when the service can't be found, and that is turned
				// into an IllegalStateException thrown from the receiver.
				ComponentName cname = context.startService(serviceIntent);
				if (cname == null) {
					throw new IllegalStateException();
				}
			}
		}
	}

}
