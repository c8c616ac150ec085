package com.tellerix.android.commons.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener;
import com.tellerix.android.commons.downloader.AsyncImageDownloader.ReuseBitmapProvider;
import com.tellerix.android.util.HashBag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps downloaded drawables per URL and tracks which ImageView shows which URL. Bitmaps of URLs
 * that no view holds are handed back to the downloader for reuse. getImage, prefetch,
 * getBitmapForReuse and the download callback change the maps under mLock.
 */
public class ListImagesPool implements ReuseBitmapProvider {
	
	/**
	 * A request older than 120000 ms (two minutes) counts as not started. A URL whose callback
	 * never arrived is then requested again.
	 */
	private static final long REQUEST_EXPIRE_TIMOUT = 120000;
	
	private static final String TAG = "ListImagesPool";
	
	// holds drawables that loaded into memory
	private Map<String, BitmapDrawable> mPool;

	// contains mapping widhxheight->url
	private HashMap<Long, ArrayList<String>> mReuseBitmaps;

	// contains mapping url->host view
	private HashBag<String, ImageView> mBag;

	// contains mapping url->start request time
	private HashMap<String, Long> mRequests = new HashMap<String, Long>();

	// holds urls that were not successful loaded
	private HashSet<String> mFailedUrls;

	// delagate for downloads
	private AsyncImageDownloader mDownloader;

	private Object mLock = new Object();

	private Context mContext;

	// flags that instance is paused, so nothing will reach downloader untill it's resumed 
	private boolean mPaused = true;

	private boolean mPreallocated;

	/**
	 * Creates new instance of list pool
	 * @param ctx of the application
	 * @param downloader - downloader to be used
	 * @param imageDownloadListener AsyncImageDownloader's listener  
	 */
	public ListImagesPool(Context ctx, Downloader downloader, ImageDownloadListener imageDownloadListener) {
		mContext = ctx;
		mDownloader = new AsyncImageDownloader(
				downloader, 
				wrapListener(imageDownloadListener), 
				this, 
				"album",
				"resizer",
				"permanent-http",
				"permanent-https");
		mDownloader.onCreate(mContext);
		mPool = new HashMap<String, BitmapDrawable>();
		mReuseBitmaps = new LinkedHashMap<Long, ArrayList<String>>();
		mFailedUrls = new HashSet<String>();
		mBag = new HashBag<String, ImageView>();
	}

	/**
	 * 
	 * @param url
	 * @return true if requested url was not successful loaded
	 */
	public boolean isFailed(String url){
		return mFailedUrls.contains(url);
	}

	/**
	 * Requests image. If it's already downloaded then it returns it. Otherwise make async request <br>
	 * @param url
	 * @param hostView view that will use this image. To be able to optimize bitmaps we need to know who is using it
	 * @return drawable or null 
	 */
	public Drawable getImage(String url, ImageView hostView){
		// A view shows one URL at a time. Its old mapping is dropped first so the previous URL can
		// become reusable.
		synchronized (mLock) {
			mBag.removeValue(hostView);
		}
		BitmapDrawable drawable = null;
		if(url!=null)
		{			
			synchronized(mLock){
				mBag.add(url, hostView);
				if (mPool.containsKey(url))
				{
					
					return mPool.get(url);
				}
				// if loading already started
				if (alreadyRequested(url)) {
					return null; // will call the listener when the download
									// completes
				}
				// While paused, the view is still bound to the URL but no request is registered.
				// The next getImage after onResume starts the download.
				if (!mPaused) {
					registerRequest(url);
				}
			}

			// here we are already sure that image is not requested yet,
			// but it still not downloaded or requested, so request new async download

			if (!mPaused) {
				// This runs outside the lock, but the request was registered inside it. A
				// concurrent call for the same URL therefore stops at alreadyRequested.
				mDownloader.startAsyncDownload(mContext, url, new AtomicReference<>());
			}
		}
		
		return drawable;
	}

	private void registerRequest(String url) {
		mRequests.put(url, System.currentTimeMillis());
		// A new attempt clears the failure mark, so isFailed is false until this attempt fails.
		mFailedUrls.remove(url);
	}

	private boolean alreadyRequested(String url) {
		Long requestedTime = mRequests.get(url);
		if (requestedTime != null) {
			if(System.currentTimeMillis() - requestedTime > REQUEST_EXPIRE_TIMOUT){
				// The expired entry is dropped so the caller registers and downloads again.
				mRequests.remove(url);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Request image to be downloaded into the local FS tmp
	 * @param url
	 */
	public void prefetch(String url){
		if(url!=null)
		{
			if (!mPaused) {
				synchronized (mLock) {
					if (mPool.containsKey(url) || alreadyRequested(url)) {
						return; // already have in pool or request is already
								// registered
					}
					registerRequest(url);
					mDownloader.startAsyncDownload(mContext, url, new AtomicReference<>());
				}
			}
		}
	}

	@Override
	public Bitmap getBitmapForReuse(int width, int height) {
		Long key = getKeyByImageSize(width, height);
		synchronized (mLock) {
			ArrayList<String> list = mReuseBitmaps.get(key);
			if (list != null) {
				Iterator<String> iter = list.iterator();
				while (iter.hasNext()) {
					String url = iter.next();
					// here we remove urls that could have been used
					if (!mBag.contains(url)) {
						// urls on the list are ordered by time of the usage, so the least recently used come first.
						// This makes it near to impossible that a bitmap gets reused while it is still in use
						BitmapDrawable bitmapDrawable = mPool.remove(url); 						
						iter.remove();
						//skip gifs
						if(bitmapDrawable!=null && !url.endsWith("gif")){
							return bitmapDrawable.getBitmap();
						}
					}
				}
			}
		}
		// Null means no free bitmap of this size was found.
		Log.w(TAG,"Failed to find preallocated image for reuse: "+width+"x"+height+". This cause new allocation");
		return null;
	}

	private ImageDownloadListener wrapListener(final ImageDownloadListener delegate) {
		return new ImageDownloadListener() {
			@Override
			public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
				synchronized (mLock) {					
					mRequests.remove(url);
				}
				// A success with a null drawable counts as a failure. The delegate is told only
				// while some view still holds the URL.
				if (!(isSuccessfull && drawable.get() != null)) {
					Log.w(TAG, "failed to load image " + url);
					synchronized (mLock) {
						mFailedUrls.add(url);
						if(mBag.contains(url)){
							delegate.downloadComplete(url, drawable, isSuccessfull);
						}
					}
				} else {
					synchronized (mLock) {					
						mPool.put(url, (BitmapDrawable) drawable.get());
						storeForReuse(url, drawable.get());
						if(mBag.contains(url)){
							delegate.downloadComplete(url, drawable, isSuccessfull);
						}
					}
				}					
			}
		};
	}

	/**
	 * Turn on the pool
	 */
	public void onResume() {
		mPaused = false;
		mDownloader.onResume(mContext);
	} 

	/**
	 * Suspend all operations 
	 */
	public void onPause() {
		mPaused = true;
		mDownloader.onPause(mContext);
	}

	/**
	 * Clean up
	 */
	public void onDestroy() {
		mDownloader.onDestroy(mContext);
	}

	private void storeForReuse(String url, Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Long key = getKeyByImageSize(width, height);
		ArrayList<String> list = mReuseBitmaps.get(key);
		if (list == null) {
			list = new ArrayList<String>(25);
			mReuseBitmaps.put(key, list);
			// Once preallocateMemory has run, a new size here had no bitmaps prepared for it.
			if(mPreallocated){
				Log.w(TAG, "Pool got image of unknown size "+width+"x"+height+". Image requested by " + url + "\nImages of such dimentions were not preallocated previosly, please check templates, this may cause OOM");
			}
		}
		
		//get it to the end of the list (we should not delete to the ones that was recently used)
		//all the list is sorted by the age of using
		list.remove(url);
		list.add(url);
	}	

	public void preallocateMemory(int width, int height,int count) {
		Long key = getKeyByImageSize(width, height);
		ArrayList<String> preallocatedList = mReuseBitmaps.get(key);
		
		// Entries already listed for this size count toward count and numbering starts at 1. With
		// count 5 and 3 listed, only indices 4 and 5 are created.
		int startIndex = preallocatedList!=null ? preallocatedList.size()+1 : 1;
		
		Log.d(TAG,"preallocateMemory for "+width+"x"+height);
		// Kept false during the loop so the preallocated sizes themselves don't trigger the
		// unknown-size warning.
		mPreallocated = false;
		for(int i = startIndex;i<=count;i++){
			preallocateMemoryFor(width,height,i);
		}
		mPreallocated = true;
	}

	private void preallocateMemoryFor(int width, int height,int prefix) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); //create dummy bitmap
		b.setDensity(0);

		String fakeUrl = "fake-url://" + width + "x" + height + "."+prefix; //register "url" for the dummy bitmap
		BitmapDrawable bitmapDrawable = new BitmapDrawable(b);
		mPool.put(fakeUrl, bitmapDrawable);

		storeForReuse(fakeUrl, bitmapDrawable);		
	}

	private Long getKeyByImageSize(int width, int height) {
		//build key from width and height
		
		return (long) (100000 * width + height);
	}
}
