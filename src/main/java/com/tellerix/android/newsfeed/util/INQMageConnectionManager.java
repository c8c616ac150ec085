/*
 * Adapts downloads for the shared downloader. Image GET requests are rewritten to go through a
 * resizer service, while HEAD requests and the size-checked stream helper use the given URL
 * unchanged. setContext must run first, since it records the default display's pixel size and
 * loads the resizer format string. Both are kept for the object's lifetime, so a later screen
 * rotation does not change the requested size. The remaining lifecycle callbacks do nothing.
 */
package com.tellerix.android.newsfeed.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.tellerix.android.commons.downloader.ConnectionManager;
import com.tellerix.fbnewsfeed.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

/**
 * ConnectionManager that routes image GET requests through the web image resizer,
 * sized to the bounds of the default display.
 *
 */
public class INQMageConnectionManager implements ConnectionManager {
    /**
     * Screen size in pixels, captured by setContext; both stay zero until then.
     */
    int mWidth, mHeight;
    String mResizerUrl;

    @Override
    public void setContext(Context context) {
        initializeImageBoundLimits(context);

        // Read only here; if setContext was never called, getHttpGetCommand passes null to
        // String.format and throws a NullPointerException.
        mResizerUrl = context.getResources().getString(R.string.imageresizer_webresizer_url);

    }

    /**
     * Determine the target image bounds.
     */
    private void initializeImageBoundLimits(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point p = new Point();
        display.getSize(p);
        mWidth = p.x;
        mHeight = p.y;
    }

    @Override
    public void setup(Bundle metadata) {
    }

    @Override
    public void onNewSessionStart(Bundle sharedSessionContext) {
    }

    /**
     * @see ConnectionManager#getHttpGetCommand
     */
    @Override
    public HttpGet getHttpGetCommand(String url) {
        // The resource string is used as a format pattern and given width, height and the original
        // URL in that order, so a 1080x1920 display yields a URL built from 1080, 1920 and url.
        String mageUrl = String.format(mResizerUrl, mWidth, mHeight, url);
        return new HttpGet(mageUrl);
    }

    /**
     * @see ConnectionManager#getHttpHeadCommand
     */
    @Override
    public HttpHead getHttpHeadCommand(String url) {
        return new HttpHead(url);
    }

    private static final int MAX_DOWNLOAD_SIZE = 5 * 1024 * 1024;

    InputStream openStream(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Rejects declared lengths above 5 MiB (5,242,880 bytes); a server that sends no length
        // makes getContentLength return -1, which passes this check.
        if (connection.getContentLength() > MAX_DOWNLOAD_SIZE) {
            throw new IOException("Attempted to download too much");
        }
        return connection.getInputStream();
    }

    @Override
    public void onConnectionManagerEnabled(boolean enabled) {
    }

    @Override
    public boolean allowToDisableOnError() {
        return true;
    }
    
}
