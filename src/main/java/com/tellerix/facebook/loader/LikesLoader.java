/*
 * Loads the likes of one post in the background. It binds to DataService, calls getPostLikes and
 * unbinds in finally. The loader re-registers a content observer on
 * FacebookSettings.NOTIFICATION_URI after each successful load, so data changes trigger a reload.
 * A failure returns null. The dataService field holds the binding only for the length of one load.
 */
package com.tellerix.facebook.loader;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.util.Log;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.LikesModel;

public class LikesLoader extends AsyncTaskLoader<LikesModel> {
    private static final String TAG = LikesLoader.class.getSimpleName();
    private static final boolean LOG = true;

    private final Loader<LikesModel>.ForceLoadContentObserver mObserver;
    private DataService.DataServiceConnection dataServiceConnection;
    private final String postId;
    /**
     * Cleared in finally, so the next load binds again instead of reusing a stale binding.
     */
    private IDataService dataService;

    public LikesLoader(Context context, String postId) {
        super(context);

        if (LOG) Log.d(TAG, "creating loader");
        this.postId = postId;
        mObserver = new Loader.ForceLoadContentObserver();
        dataServiceConnection = new DataService.DataServiceConnection(context);
    }

    @Override
    public LikesModel loadInBackground() {
        if (LOG) Log.d(TAG, "loadInBackground called");

        LikesModel likes = null;

        try {
            if (dataService == null) {
                dataService = dataServiceConnection.bind();
                if (LOG) Log.d(TAG, "bind to service completed");
            }

            // If bind or this call throws, the observer is not registered for that load.
            likes = dataService.getPostLikes(postId);

            ContentResolver resolver = getContext().getContentResolver();
            // Unregister-then-register keeps a single registration across repeated loads.
            resolver.unregisterContentObserver(mObserver);
            resolver.registerContentObserver(FacebookSettings.NOTIFICATION_URI, true, mObserver);

        } catch (Exception e) {
            Log.w(TAG, "Failed to get likes", e);
            // finally still runs after this return, so the binding is released on failure too.
            return null;

        } finally {
            if (dataService != null) {
                dataServiceConnection.unbind();
                dataService = null;
            }
        }

        return likes;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        if (LOG) Log.d(TAG, "onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(LikesModel likes) {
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
