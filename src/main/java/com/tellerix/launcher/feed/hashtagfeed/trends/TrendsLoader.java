/*
 * Loads the trending tags off the main thread and keeps the last result, so a restarted loader can
 * hand it back without querying again. An observer on the trends URI forces a reload on a change
 * while started; a change while stopped is picked up by takeContentChanged at the next start.
 * onReset drops the result and the observer.
 */
package com.tellerix.launcher.feed.hashtagfeed.trends;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;

import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.HashtagDAO;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the stored trending tags and reloads them whenever TrendsFetcher stores new ones (the
 * provider notifies the trends URI).
 */
public class TrendsLoader extends AsyncTaskLoader<List<String>> {

    private ContentObserver mObserver;
    private List<String> mTrends;

    public TrendsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Registered once; onReset clears it, so the next start after a reset registers again.
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(HashtagContract.TrendsList.CONTENT_URI,
                    true /* notifyForDescendents */, mObserver);
        }
        // The first start and any pending change both fall through to a background load.
        if (mTrends != null && !takeContentChanged()) {
            deliverResult(mTrends);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<String> loadInBackground() {
        // The DAO's array becomes a fixed-size list backed by it.
        return Arrays.asList(HashtagDAO.getTrends(getContext()));
    }

    @Override
    public void deliverResult(List<String> data) {
        mTrends = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mTrends = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
