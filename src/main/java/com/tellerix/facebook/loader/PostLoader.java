/*
 * Loads one post by id in the background. It binds to DataService, calls getPostById and unbinds
 * in finally. The post is wrapped in an AtomicReference so callers can tell outcomes apart. A null
 * result means the load threw. A non-null reference holds whatever getPostById returned. Each
 * successful load re-registers a content observer on FacebookSettings.NOTIFICATION_URI to force
 * reloads on data changes, and cancel or reset unregisters it.
 */
package com.tellerix.facebook.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.util.Log;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;

import java.util.concurrent.atomic.AtomicReference;

public class PostLoader extends AsyncTaskLoader<AtomicReference<BasicFacebookPost>> {

    private static final String TAG = PostLoader.class.getSimpleName();
    private static final boolean LOG = true;

    private final Loader<AtomicReference<BasicFacebookPost>>.ForceLoadContentObserver mObserver;
    private DataService.DataServiceConnection dataServiceConnection;
    private final String postId;
    /**
     * Set only during a load and cleared in finally, so each load binds afresh.
     */
    private IDataService dataService;

    public PostLoader(Context context, String postId) {
        super(context);

        if (LOG) Log.d(TAG, "creating loader");
        this.postId = postId;
        mObserver = new Loader.ForceLoadContentObserver();
        dataServiceConnection = new DataService.DataServiceConnection(context);
    }

    @Override
    public AtomicReference<BasicFacebookPost> loadInBackground() {

        if (LOG) Log.d(TAG, "loadInBackground called");

        // This stays null unless every step in the try succeeds.
        AtomicReference<BasicFacebookPost> newsfeedItems = null;

        try {
            if (dataService == null) {
                dataService = dataServiceConnection.bind();
                if (LOG) Log.d(TAG, "bind to service completed");
            }

            BasicFacebookPost post = dataService.getPostById(postId);

            // The observer is removed before it is added, so repeated loads never register it
            // twice.
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            getContext().getContentResolver().registerContentObserver(FacebookSettings.NOTIFICATION_URI, true, mObserver);

            // Wrapping happens after the observer setup, so a failure there still yields null.
            newsfeedItems = new AtomicReference<BasicFacebookPost>(post);

        } catch (Exception e) {
            Log.w(TAG, "Failed to get posts", e);

        } finally {
            // Runs on success and on failure, so the binding never outlives one load.
            if (dataService != null) {
                dataServiceConnection.unbind();
                dataService = null;
            }
        }

        return newsfeedItems;
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so each start fetches the post again.
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        if (LOG) Log.d(TAG, "onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(AtomicReference<BasicFacebookPost> model) {
        if (LOG) Log.d(TAG, "onCancelled");
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onReset() {
        if (LOG) Log.d(TAG, "onReset");
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // Passing null just reuses onCanceled to drop the observer.
        onCanceled(null);
    }
}
