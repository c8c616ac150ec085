/*
 * Makes resized copies of images named by resizer URLs, keeps them as cached files and answers
 * with broadcasts. Every intent is first answered from the cache when its data URI already has a
 * cached file. Otherwise an intent without the initial-URL extra is a new request, and a copy goes
 * back to startService with the plain source URL as data and the resizer URL in the extra. An
 * intent with the extra is handled by matching its action against the success and failure action
 * names it carries; success resizes or copies into the cache and rebroadcasts, and failure is
 * rebroadcast.
 */
package com.tellerix.android.commons.downloader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.commons.MultithreadingService;
import com.tellerix.android.util.BitmapUtils;
import com.tellerix.android.util.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageResizerService extends MultithreadingService<Uri> {
    
    private static final String TAG = "ImageResizerService";

    private static final boolean DEBUG = false;
    /**
     * Carries the resizer URL, with the size option encoded, alongside an intent whose data is the
     * plain source URL; ImageResizerBroadcastReceiver routes broadcasts here by its presence.
     */
    static final String EXTRA_RESIZER_INITIAL_URL = "resizer_initial_url";

    private CacheStrategy cacheStrategy;

    @Override
    public void onCreate() {
        super.onCreate();

        cacheStrategy = new SizeBasedFileCacheStrategy("resizer", "resizer_tmp");
        cacheStrategy.setContext(this);
        cacheStrategy.setup(new Bundle());
    }
    
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        cacheStrategy = null;
    }



    @Override
    protected void deinitialize() {
        if (cacheStrategy != null) 
            cacheStrategy.cleanup();
    }
    
    @Override
    protected Uri getExecutionId(Intent intent) {
        return intent.getData();
    }



    @Override
    protected int getThreadsCount() {
        return 2;
    }



    @Override
    protected void onHandleIntent(Intent intent, int retryAttemptsLeft) {
        if (respondWithCachedCopy(intent))
            return;

        if (!intent.hasExtra(ImageResizerService.EXTRA_RESIZER_INITIAL_URL)) 
            processDownloadRequest(intent);
        else 
            processResizeRequest(intent);
    }

    private boolean respondWithCachedCopy(Intent intent) {
        boolean res = false;
        DownloaderService.ServiceArgs serviceArgs = new DownloaderService.ServiceArgs(intent);
        Uri originalSizeUri = serviceArgs.getDataUri();
        
        if (originalSizeUri != null) {
            // For a new request the data URI is the resizer URL, the same URI that resizeAndSave
            // keys its output file by, so a finished resize is found here.
            Object key = cacheStrategy.getKeyByUri(originalSizeUri);
            if (cacheStrategy.exists(key)) {
                respondSuccess(serviceArgs, cacheStrategy.getCacheUri(key, serviceArgs.getAuthority()));
                res = true;
            }
        }
        return res;
    }

    private void processResizeRequest(Intent intent) {
        DownloaderService.ServiceArgs serviceArgs = new DownloaderService.ServiceArgs(intent);
        String resizeTo = intent.getStringExtra(EXTRA_RESIZER_INITIAL_URL);
        // Removed before the extras are copied into the success broadcast, so that broadcast no
        // longer carries the extra ImageResizerBroadcastReceiver routes on.
        intent.removeExtra(EXTRA_RESIZER_INITIAL_URL);
        
        
        String actionSuccess = intent.getStringExtra("action_download_complete");
        String actionFailure = intent.getStringExtra("action_download_failed");
        String auth = intent.getStringExtra("authority");
        // Without both action names and the authority the intent is dropped with no broadcast at
        // all.
        if (actionSuccess == null || actionFailure == null || auth == null)
            return;
            
        if (actionSuccess.equals(intent.getAction())) {
            Uri resizedUri;
            
            try {
                resizedUri = resizeAndSave(resizeTo, intent.getData(), auth);
                // A null result comes from a bitmap that could not be loaded and is reported as a
                // failure, like a thrown exception.
                if (resizedUri == null) {
                    respondFailure(serviceArgs);
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "faled to resize", e);
                respondFailure(serviceArgs);
                return;
            }
            Intent i = new Intent();
            i.setAction(intent.getAction());
            i.setData(resizedUri);
            i.putExtras(intent.getExtras());
            i.putExtra("request_url", resizeTo);
            sendBroadcast(i);
        } else 
            if (actionFailure.equals(intent.getAction())) {
                Intent i = new Intent(actionFailure);
                // The failure is reported for the resizer URL rather than the source URL, keeping
                // the retry-scheduled flag from the incoming intent.
                i.setData(Uri.parse(resizeTo));
                i.putExtra("DownloaderService.retryScheduled", intent.getBooleanExtra("DownloaderService.retryScheduled", false));
                sendBroadcast(i);
            }
    }
   
    private Uri resizeAndSave(String resizeTo, Uri source, String auth) throws Exception { 
        InputStream sizeStream = getContentResolver().openInputStream(source);
        BitmapFactory.Options op;
        try {
            // Only the bounds are decoded from this first stream; a second stream is opened later
            // for the pixels or the copy.
            op = fastDetectImageSize(sizeStream);
        } finally {
            if (sizeStream != null)
                sizeStream.close();
        }
        
        // A URL without the resizer prefix yields NONE, which never resizes, so the source bytes
        // are copied unchanged.
        ImageSizeOption option = ImageSizeOption.parseUrl(resizeTo);
        
        Object key = cacheStrategy.getKeyByUri(Uri.parse(resizeTo));
        OutputStream targetStream = cacheStrategy.openOutputStream(key);
        
        try {
            // shouldResize must run before getWidth and getHeight, since some options choose the
            // target size inside it.
            if (option.shouldResize(op.outWidth, op.outHeight)) {
                Bitmap bitmap = BitmapUtils.safelyLoadBitmap(this, source
                        , op.outWidth, op.outHeight, option.getWidth(), option.getHeight());
                if (bitmap == null)
                    return null;
                bitmap = BitmapUtils.createBitmapOfExactSize(bitmap, option.getWidth(), option.getHeight());

                // The resized image is always written as JPEG at quality 90, whatever the source
                // format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, targetStream);
                targetStream.close();
                bitmap.recycle();
            } else {
                InputStream sourceStream = getContentResolver().openInputStream(source);
                try {
                    FileUtils.copyStream(sourceStream, targetStream, -1L, 1024);
                } finally {
                    sourceStream.close();
                }
                targetStream.close();
            }
        } finally {
            targetStream.close();
        }
        
        // The file is committed only after a complete write; a null bitmap or an exception returns
        // before this, leaving nothing committed.
        cacheStrategy.commitOutputStream(key);
        return cacheStrategy.getCacheUri(key, auth);
    }

    private BitmapFactory.Options fastDetectImageSize(InputStream is) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; they are -1
        // when the stream cannot be decoded.
        op.inJustDecodeBounds = true;
        op.inScaled = false;
        BitmapFactory.decodeStream(is, null, op);
        return op;
    }

    private void processDownloadRequest(Intent intent) {
        DownloaderService.ServiceArgs serviceArgs = new DownloaderService.ServiceArgs(intent);
        Uri sourceUri = serviceArgs.getDataUri();

        if (sourceUri != null) {
            String originalSizeUrl = sourceUri.toString();
            // For a plain URL extractInitialUrl returns it unchanged, so the new intent carries
            // the same URL as both data and extra.
            String initialUrl = ImageSizeOption.extractInitialUrl(originalSizeUrl);
            
            Intent serviceIntent = new Intent(intent); 
            serviceIntent.setData(Uri.parse(initialUrl));
            serviceIntent.putExtra(EXTRA_RESIZER_INITIAL_URL, originalSizeUrl);
            startService(serviceIntent);
        }
    }
    
    private void respondSuccess(DownloaderService.ServiceArgs serviceArgs, Uri localUri) {
        Intent copyIntent = new Intent(serviceArgs.getActionDownloadComplete());
        copyIntent.setData(localUri);
        copyIntent.putExtra("request_url", serviceArgs.getDataUri().toString());
        sendBroadcast(copyIntent);
    }

    private void respondFailure(DownloaderService.ServiceArgs serviceArgs) {
        Intent intent = new Intent(serviceArgs.getActionDownloadFailed());
        if (serviceArgs.getDataUri() != null)
            intent.setData(serviceArgs.getDataUri());
        sendBroadcast(intent);
    }

}
