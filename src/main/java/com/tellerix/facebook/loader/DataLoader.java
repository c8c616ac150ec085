/*
 * Loads the full post list in the background. It binds to DataService, calls getPosts and unbinds
 * in finally. After each successful load it registers a content observer on
 * FacebookSettings.NOTIFICATION_URI, so a change notification forces a new load. Any failure
 * yields an empty list rather than null. Cancelling or resetting the loader unregisters the
 * observer.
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

import java.util.Collections;
import java.util.List;

public class DataLoader extends AsyncTaskLoader<List<BasicFacebookPost>> {

    private static final String TAG = DataLoader.class.getSimpleName();
    private static final boolean LOG = true;

    private final Loader<List<BasicFacebookPost>>.ForceLoadContentObserver mObserver;
    private DataService.DataServiceConnection dataServiceConnection;

    public DataLoader(Context context) {
        super(context);

        if (LOG) Log.d(TAG, "creating loader");

        // ForceLoadContentObserver calls onContentChanged, which reloads while the loader is
        // started.
        mObserver = new Loader.ForceLoadContentObserver();
        dataServiceConnection = new DataService.DataServiceConnection(context);
    }

    @Override
    public List<BasicFacebookPost> loadInBackground() {
        if (LOG) Log.d(TAG, "loadInBackground called");

        List<BasicFacebookPost> newsfeedItems = Collections.emptyList();

        IDataService dataService = null;
        try {
            dataService = dataServiceConnection.bind();
            if (LOG) Log.d(TAG, "bind to service completed");

            newsfeedItems = dataService.getPosts();

            // Unregistering first keeps repeated loads from stacking duplicate registrations of
            // the same observer.
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            getContext().getContentResolver().registerContentObserver(FacebookSettings.NOTIFICATION_URI, true, mObserver);

        } catch (Exception e) {
            Log.w(TAG, "Failed to get posts", e);
            newsfeedItems = Collections.emptyList();

        } finally {
            // If bind threw, dataService is still null and no unbind is attempted.
            if (dataService != null)
                dataServiceConnection.unbind();
        }
        return newsfeedItems;
    }

    @Override
    protected void onStartLoading() {
        // There is no cached result, so every start queries the service again.
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<BasicFacebookPost> data) {
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // Passing null just reuses onCanceled to drop the observer.
        onCanceled(null);
    }
}
