/*
 * Builds one JPEG collage from one to three image URLs carried in the request Uri's query string
 * and announces the result by broadcast. Each request is first looked up in a size-based file
 * cache keyed by the request Uri, and a hit is answered at once. Otherwise the images are
 * downloaded with a blocking call and decoded at reduced size. They are drawn onto a white canvas
 * in a layout chosen by their count and the one_row flag, compressed into the cache, and the cache
 * Uri is broadcast. Any failure broadcasts the action named in the action_download_failed extra
 * instead. The cache is created in onCreate and cleaned in deinitialize.
 */
package com.tellerix.android.newsfeed.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.commons.MultithreadingService;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.SizeBasedFileCacheStrategy;
import com.tellerix.android.util.BitmapUtils;
import com.tellerix.fbnewsfeed.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Intent service which creates single image from up to 3 images, according to the input parameters.
 * 
 * Images are not loaded from bitmapPool (which is memory image cache), but from centralized image cache. Created files
 * are cached in the process.
 * 
 * Arguments are passed as Uri (standard part are passed a values in query string:
 * <ul>
 * <li>url0 start index with 0 (then url1, url2) - extracted urls (urls for 3 images)
 * <li>total_width - total width for image
 * <li>total_height - total height for image
 * <li>padding - padding between images
 * <li>one_row - is one row layout used or double-row layout
 * </ul>
 * 
 * Action: if action is provided as string in extra param, onReceive will be called with this action. Action is not
 * passed to activity, but expected to be caught by listener (even non registered).
 */
public class AlbumBitmapCreatorService extends MultithreadingService<Uri> {
    private static final String TAG = "AlbumBitmapCreatorService";
    /**
     * Wait time of 15000 passed to startBlockingDownload in loadImages.
     */
    private static final int IMAGE_LOAD_WAIT_TIME = 15 * 1000;
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress.
     */
    private static final int IMAGE_COMPRESSION_LEVEL = 90;

    /**
     * Running sum of the pixel counts of the decoded source bitmaps during one drawImages call,
     * used only for the size-ratio log. getThreadsCount returns 2, so drawImages is synchronized
     * to keep two threads from mixing their sums.
     */
    private int mOrigSize;

    private SizeBasedFileCacheStrategy mCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every cache lookup and write in this service goes through this single instance.
        mCache = new SizeBasedFileCacheStrategy("album", "album_tmp");
        mCache.setContext(this);
        mCache.setup(new Bundle());
    }

    @Override
    protected void deinitialize() {
        if (mCache != null) mCache.cleanup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCache = null;
    }

    @Override
    protected Uri getExecutionId(Intent intent) {
        return intent.getData();
    }

    @Override
    protected int getThreadsCount() {
        return 2;
    }

    /**
     * Sends the intent's failure action with the original request Uri as data, so a receiver can
     * tell which album failed.
     */
    private void respondFailure(Intent intent) {
        String action_download_faied = intent.getStringExtra("action_download_failed");
        Intent refreshInpost = new Intent(action_download_faied);
        refreshInpost.setData(intent.getData());
        sendBroadcast(refreshInpost);
    }

    @Override
    protected void onHandleIntent(Intent intent, int attemptNumber) {
        // A cache hit finishes the request without downloading or drawing anything.
        if (respondWithCachedCopy(intent)) return;
        Uri data = intent.getData();
        String authority = intent.getStringExtra("authority");
        try {
            String[] urls = extractUrls(data);
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value. The
            // catch below turns that into a failure broadcast.
            final int totalWidth = Integer.parseInt(data.getQueryParameter("total_width"));
            final int totalHeight = Integer.parseInt(data.getQueryParameter("total_height"));
            final int padding = Integer.parseInt(data.getQueryParameter("padding"));

            // Boolean.parseBoolean gives false for a missing value or anything other than "true"
            // (case-insensitive), so the two-row layout is the default.
            final boolean oneRowLayout = Boolean.parseBoolean(data.getQueryParameter("one_row"));

            // This is null only when no URL loaded. A partial result goes on with fewer images,
            // which changes the layout: for example, if 3 are requested and 2 load, they are drawn
            // side by side.
            Uri[] cachedImages = loadImages(urls);
            if (cachedImages == null) {
                Log.w(TAG, "zero images loaded for album, failing");
                respondFailure(intent);
                return;
            }

            Bitmap b = drawImages(cachedImages, totalWidth, totalHeight, padding, oneRowLayout);
            Uri localCacheUri = saveInCache(b, data, authority);
            respondSuccess(intent, localCacheUri);
        } catch (Exception e) {
            Log.e(TAG, "failed to create album", e);
            respondFailure(intent);
        }
    }

    /**
     * Returns true after broadcasting success when the cache already holds an entry for the
     * request Uri's key. The cache Uri is built with the intent's authority extra.
     */
    private boolean respondWithCachedCopy(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            Object keyByUri = mCache.getKeyByUri(data);
            boolean exists = mCache.exists(keyByUri);
            if (exists) {
                String authority = intent.getStringExtra("authority");
                Uri cacheUri = mCache.getCacheUri(keyByUri, authority);
                respondSuccess(intent, cacheUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The broadcast data is the cache Uri, and the request_url extra carries the request string so
     * a receiver can map the result back to its request.
     */
    private void respondSuccess(Intent intent, Uri localCacheUri) {
        String action_download_complete = intent.getStringExtra("action_download_complete");
        Intent refreshInpost = new Intent(action_download_complete);
        refreshInpost.setData(localCacheUri);
        refreshInpost.putExtra("request_url", intent.getDataString());
        sendBroadcast(refreshInpost);
    }

    /**
     * Only a leading run of parameters is used. For example, url0 plus url2 without url1 yields
     * just url0, and a missing url0 throws. Each parameter that is present is URL-decoded as
     * UTF-8.
     */
    private String[] extractUrls(Uri data) throws UnsupportedEncodingException {
        String paramUrl0 = data.getQueryParameter("url0");
        String paramUrl1 = data.getQueryParameter("url1");
        String paramUrl2 = data.getQueryParameter("url2");

        if (paramUrl2 != null) paramUrl2 = URLDecoder.decode(paramUrl2, "UTF-8");
        if (paramUrl1 != null) paramUrl1 = URLDecoder.decode(paramUrl1, "UTF-8");
        if (paramUrl0 != null) paramUrl0 = URLDecoder.decode(paramUrl0, "UTF-8");

        String[] urls;
        if (paramUrl2 != null && paramUrl1 != null && paramUrl0 != null) {
            urls = new String[] { paramUrl0, paramUrl1, paramUrl2 };
        } else if (paramUrl1 != null && paramUrl0 != null) {
            urls = new String[] { paramUrl0, paramUrl1 };
        } else if (paramUrl0 != null) {
            urls = new String[] { paramUrl0 };
        } else {
            throw new IllegalArgumentException("Need at least one url for album");
        }
        return urls;
    }

    /**
     * Recycles b, so the caller must not use it afterwards. The entry is committed only after the
     * stream is closed, and the returned Uri points at that cache entry.
     */
    private Uri saveInCache(Bitmap b, Uri data, String authority) throws IOException {
        Object cacheKey = mCache.getKeyByUri(data);
        OutputStream os = mCache.openOutputStream(cacheKey);
        b.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSION_LEVEL, os);
        b.recycle();
        os.close();
        mCache.commitOutputStream(cacheKey);
        return mCache.getCacheUri(cacheKey, authority);
    }

    /**
     * Loads bitmap. Sclale to needed size is done inside {@link BitmapUtils#safelyLoadBitmap}.
     * 
     * @param imageCacheUri
     *            uri to load
     * @param reqWidth
     *            width of bitmap to load
     * @param reqHeight
     *            height of bitmap to load
     */
    private Bitmap loadBitmap(final Uri imageCacheUri, int reqWidth, int reqHeight) throws IOException {
        // The first pass decodes bounds only, which gives the source size without allocating
        // pixels. safelyLoadBitmap then reopens the Uri with the source and requested sizes.
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inJustDecodeBounds = true;

        InputStream s = getContentResolver().openInputStream(imageCacheUri);
        BitmapFactory.decodeStream(s, null, bmpOptions);
        s.close();

        return BitmapUtils.safelyLoadBitmap(this, imageCacheUri, bmpOptions.outWidth, bmpOptions.outHeight, reqWidth,
                                            reqHeight);
    }

    private synchronized Bitmap drawImages(Uri[] bitmaps, int totalWidth, int totalHeight, int padding, boolean oneRowLayout)
            throws IOException {
        // RGB_565 has no alpha. The white fill shows through the padding gaps and wherever an
        // image does not decode.
        Bitmap answer = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(answer);
        c.drawColor(Color.WHITE);

        mOrigSize = 0;

        if (bitmaps.length == 1) {
            drawResized(c, bitmaps[0], totalWidth, totalHeight, 0, 0);
        } else if (bitmaps.length == 2) {
            // Example: totalWidth 300, padding 10 gives currpadding 5. Each image is then 145
            // wide, and the second starts at left 155, leaving a 10-pixel gap.
            int currpadding = padding / 2;
            drawResized(c, bitmaps[0], totalWidth / 2 - currpadding, totalHeight, 0, 0);
            drawResized(c, bitmaps[1], totalWidth / 2 - currpadding, totalHeight, totalWidth / 2 + currpadding, 0);
        } else if (bitmaps.length == 3) {
            if (oneRowLayout) {
                // Example: totalWidth 300, padding 10 gives (300-20)/3 = 93 per image, at lefts 0,
                // 103 and 206. Integer division can leave a margin at the right edge, here ending
                // at 299.
                int currWidth = (totalWidth - padding * 2) / 3;
                int currLeft = 0;
                for (Uri xbmp : bitmaps) {
                    drawResized(c, xbmp, currWidth, totalHeight, currLeft, 0);
                    currLeft += currWidth + padding;
                }
            } else {
                // The first image fills the left half at full height. The second and third are
                // stacked in the right half, each totalHeight/2 - currpadding tall.
                int currpadding = padding / 2;
                drawResized(c, bitmaps[0], totalWidth / 2 - currpadding, totalHeight, 0, 0);
                drawResized(c, bitmaps[1], totalWidth / 2 - currpadding, totalHeight / 2 - currpadding,
                            totalWidth / 2 + currpadding, 0);
                drawResized(c, bitmaps[2], totalWidth / 2 - currpadding, totalHeight / 2 - currpadding,
                            totalWidth / 2 + currpadding, totalHeight / 2 + currpadding);
            }
        } else {
            throw new IllegalArgumentException("Wrong number of images for album");
        }

        // Ratio is output pixels * 100 / summed source pixels. For example, a 300x200 output
        // (60000) from sources totalling 120000 logs 50%.
        if (mOrigSize > 0 && Log.isLoggable("IMAGE_OPT", Log.INFO)) {
            int currSize = answer.getWidth() * answer.getHeight();
            Log.i("IMAGE_OPT", "grouped album images to " + currSize * 100 / mOrigSize + "% from original size");
        }

        return answer;
    }

    private void drawResized(Canvas c, Uri xcacheUri, int width, int height, int left, int top) throws IOException {
        Bitmap b = loadBitmap(xcacheUri, width, height);
        // A bitmap that fails to decode is skipped and leaves its area white.
        if (b != null) {
            mOrigSize += b.getWidth() * b.getHeight();
            BitmapUtils.drawResized(c, b, width, height, left, top);
            b.recycle();
        }
    }

    /**
     * Downloads all URLs in one blocking call, then drops the null results while keeping their
     * order. Returns null rather than an empty array when nothing loaded, which onHandleIntent
     * checks for.
     */
    private Uri[] loadImages(String[] urls) {
        Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        List<Uri> urlsLoaded = new LinkedList<Uri>();
        // XXX: this should be more clever (wait maximum).
        Uri[] loadedImages = downloader.startBlockingDownload(this, IMAGE_LOAD_WAIT_TIME, urls, 1000);
        for (int i = 0; i < loadedImages.length; i++) {
            if (loadedImages[i] != null) urlsLoaded.add(loadedImages[i]);
        }

        return urlsLoaded.isEmpty() ? null : urlsLoaded.toArray(new Uri[urlsLoaded.size()]);
    }
}
