/*
 * Gives a fragment image loading through a bound ImagesPoolService, queuing requests made before
 * the service connects. onCreate binds the service; on connection the fragment registers as its
 * download listener and replays the queued requests. getResizedImage asks for a URL decorated with
 * the host view's inner size, deferring the request through a layout listener until the view has a
 * width. Each ImageView passed to getImage is remembered, so onDestroy can pass it back to the
 * pool with a null URL before unbinding.
 */
package com.tellerix.android.commons.images;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener;
import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.commons.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ImagesPoolFragment extends Fragment implements ImageDownloadListener {

    private ImagesPoolService mImagesPool;
    private ServiceConnection mServiceConnection;
    /**
     * Requests made while mImagesPool is null; run in order once the service connects, then
     * cleared.
     */
    private List<Runnable> mPendingRequests;
    private static final String TAG = "ImagesPoolFragment";
    private static final boolean LOG = false;
    /**
     * Receive completions forwarded from the service as well as results of requests that were
     * deferred.
     */
    private List<ImageDownloadListener> mListeners = new ArrayList<ImageDownloadListener>();
    private Set<ImageView> mImageViews = new HashSet<ImageView>();

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPendingRequests = new LinkedList<Runnable>();
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mImagesPool = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ImagesPoolService.ImagesPoolBinder binder = (ImagesPoolService.ImagesPoolBinder) service;
                mImagesPool = binder.getService();
                mImagesPool.addImageDownloadListener(ImagesPoolFragment.this);
                for (Runnable r : mPendingRequests) {
                    r.run();
                }
                mPendingRequests.clear();
            }
        };
        boolean bind = getActivity().bindService(new Intent (getActivity(), ImagesPoolService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bind) {
            // Creation is aborted when bindService reports that the service cannot be bound.
            throw new IllegalStateException("Failed to bind to images pool service");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImagesPool != null) {
            mImagesPool.removeImageDownloadListener(this);
            for (ImageView iv : mImageViews) {
                // Each view this fragment gave to the pool is passed again with a null URL; this
                // happens only while the service is connected.
                mImagesPool.getImage(null, iv);
            }
            mImageViews.clear();
        }
        // Unbinding runs even if the service never connected, since the bind in onCreate
        // succeeded.
        getActivity().unbindService(mServiceConnection);
        mImagesPool = null;
    }
    
    public Drawable getImage(final String url, final ImageView hostView) {
        Drawable image = null;
        if (mImagesPool != null) {
            mImageViews.add(hostView);
            image = mImagesPool.getImage(url, hostView);
        } else {
            // queued until the service is connected
            mPendingRequests.add(new Runnable() {
                @Override
                public void run() {
                    mImageViews.add(hostView);
                    // The original caller already got null for this request, so a non-null image
                    // is pushed to the listeners as a successful download instead.
                    Drawable image = mImagesPool.getImage(url, hostView);
                    Log.d(TAG, "sending pending image load of " + url + " got " + image);
                    if (image != null && !mListeners.isEmpty()) {
                        for (ImageDownloadListener l : mListeners) {
                            l.downloadComplete(url, new AtomicReference<Drawable>(image), true);
                        }
                    }
                }
            });
        }
        return image;
    }
    
    public Drawable getResizedImage(final String url, final ImageView hostView) {
        Drawable d = null;
        if (url != null) {
            // Sizes exclude padding and are -1 until the view is measured; for example, width 200
            // with padding 10 on each side gives 180.
            final int viewWidth = getHostViewWidth(hostView);
            final int viewHeight = getHostViewHeight(hostView);
            // The tag records the latest URL requested for this view; a deferred layout listener
            // compares against it and drops itself once the view has been given another URL.
            hostView.setTag(R.id.image_pool_resizer_tag_id, url);
            if (viewWidth > 0) {
                final String link = ImageSizeOption.exactly(viewWidth, viewHeight).decorateUrl(url);
                d = getImage(link, hostView);
            } else {
                // wait until the view is laid out (its width != 0)
                final ImageView hostViewFinal = hostView;
                // The listener stays attached across layouts until the width becomes positive or
                // the tag changes.
                hostViewFinal.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (!url.equals(v.getTag(R.id.image_pool_resizer_tag_id))) {
                            v.removeOnLayoutChangeListener(this); // remove ourself
                            return;
                        }
                        final int vWidth = getHostViewWidth(v);
                        if (vWidth > 0) {
                            // The width is now positive, so this recursive call requests the sized
                            // URL; listeners are told the undecorated url because the original
                            // call already returned null.
                            Drawable drawable = getResizedImage(url, hostView);
                            if (drawable != null) {
                                for (ImageDownloadListener l : mListeners) {
                                    l.downloadComplete(url, new AtomicReference<Drawable>(drawable), true);
                                }
                            }
                            hostViewFinal.removeOnLayoutChangeListener(this); // remove ourself
                        }
                    }
                });
            }
        }
        return d;
    }
    
    public void prefetch(String url) {
        if (mImagesPool != null) {
            mImagesPool.prefetch(url);
        }
    }
    
    public void prefetchResized(String url, ImageView imageView) {
        // Nothing is prefetched before the view is laid out, and prefetch itself does nothing
        // while the service is not connected.
        if (getHostViewWidth(imageView) > 0) {
            String link = ImageSizeOption.exactly(getHostViewWidth(imageView), getHostViewHeight(imageView)).decorateUrl(url);
            prefetch(link);
        }
    }
    
    private int getHostViewWidth(View hostView) {
        int viewWidth = hostView.getWidth();
        // Yields -1 for an unmeasured view; a measured view narrower than its padding can yield
        // zero or a negative value.
        return viewWidth > 0 ? (viewWidth - hostView.getPaddingLeft() - hostView.getPaddingRight()) : -1;
    }
    
    private int getHostViewHeight(View hostView) {
        int viewHeight = hostView.getHeight();
        return viewHeight > 0 ? (viewHeight - hostView.getPaddingTop() - hostView.getPaddingBottom()) : -1;
    }


    public void addImageDownloadListener(ImageDownloadListener listener) {
        mListeners.add(listener);
    }


    public void removeImageDownloadListener(ImageDownloadListener listener) {
        mListeners.remove(listener);
    }


    @Override
    public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
        // Each completion reported by the service reaches every listener of this fragment
        // unchanged.
        for (ImageDownloadListener l : mListeners) {
            l.downloadComplete(url, drawable, isSuccessfull);
        }
    }


}
