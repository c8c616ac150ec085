/*
 * Shows one image full-screen in a zoomable view, fetched from a URL passed as an intent extra.
 * Each lifecycle step of the activity is forwarded to an AsyncImageDownloader created in onCreate,
 * which reports back through downloadComplete. The analytics session opens in onStart and closes
 * in onStop.
 */
package com.tellerix.android.newsfeed.expanded;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.view.ZoomImageView;
import com.tellerix.fbnewsfeed.R;

import java.util.concurrent.atomic.AtomicReference;

@EActivity
public class ZoomImageActivity extends Activity implements AsyncImageDownloader.ImageDownloadListener {

    /**
     * AndroidAnnotations' generated subclass fills this from the launching intent's extra, so the
     * activity must be started through that subclass for the field to be set.
     */
    @Extra String imageUrl;
    
    private AsyncImageDownloader mAsyncDownloader;
    
    private ZoomImageView mZoomImageView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String authority = getString(R.string.image_downloader_authority);
        mAsyncDownloader = new AsyncImageDownloader(new Downloader(authority), this);
        mAsyncDownloader.onCreate(this);
        // The fade animations apply to the transition into this activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
        mZoomImageView = new ZoomImageView(this);
        setContentView(mZoomImageView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mAsyncDownloader.onResume(this);
        // This runs on every resume, so returning to the screen starts the download again; with no
        // URL, the view stays empty.
        if (imageUrl != null) {
            mAsyncDownloader.startAsyncDownload(this, imageUrl, new AtomicReference<Drawable>());      
        }   
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mAsyncDownloader.onPause(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        INQAnalyticsFactory.getDefault().start(this, getResources().getInteger(R.integer.ga_dispatchPeriod));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        INQAnalyticsFactory.getDefault().stop(this);
    }
    
    @Override
    protected void onDestroy() {
        // The downloader is shut down before super.onDestroy, and the field is then cleared.
        mAsyncDownloader.onDestroy(this);
        mAsyncDownloader = null;
        super.onDestroy();
    }
    
    @Override
    public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
        // A failed download or a null drawable leaves the current image in place.
        if (isSuccessfull) {
            Drawable d = drawable.get();
            if (d != null) 
                mZoomImageView.setImageDrawable(d);
        }
        
    }

}
