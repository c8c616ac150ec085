/*
 * Connects the media feed query to FeedAdapter through LoaderManager callbacks. The loader comes
 * from MediaDAO. Each finished load swaps the cursor into the adapter and then notifies the list
 * header controller, and a reset detaches the cursor.
 */
package com.tellerix.android.instagram.loader;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.tellerix.android.instagram.adapter.FeedAdapter;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.util.InstagramListHeaderController;

/**
 * This class is implementation of Loader callbacks for {@link FeedAdapter}.
 */
public class FeedLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;
    private FeedAdapter mAdapter;
    private InstagramListHeaderController mListHeaderController;
    
    public FeedLoader(Context context, FeedAdapter adapter, InstagramListHeaderController listHeaderController) {
        mContext = context;
        mAdapter = adapter;
        mListHeaderController = listHeaderController;
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, so every loader id gets the same feed query.
        return MediaDAO.createFeedLoader(mContext);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Called after the swap so the header reacts once the adapter already holds the new rows.
        mListHeaderController.notifyLoadFinished();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it stops reading a cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

}
