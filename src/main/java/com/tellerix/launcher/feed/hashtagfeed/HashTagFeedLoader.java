/*
 * Loads the posts for the hashtag feed on a background thread and caches the last result. A load
 * reads the saved tags and queries each signed-in, enabled network from FeedType. It keeps the
 * posts whose tag text contains a saved tag, sorts them and turns them through LayoutLogic into
 * adapter items. A content observer on the items, tag list, Facebook notification and
 * applied-preferences URIs marks content as changed so that a reload follows. isLoadInProgress
 * lets the fragment show a blank view while loading.
 */
package com.tellerix.launcher.feed.hashtagfeed;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.hashtagfeed.llogic.LayoutLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HashTagFeedLoader extends AsyncTaskLoader<HashTagFeedLoaderResult> {

    private static final String TAG = "MediaFeedLoader";

    private MyObserver mContentObserver;
    private LayoutLogic mLayoutLogic;

    private boolean mLoadInProgress = false;

    /** Cached result of last load */
    private HashTagFeedLoaderResult mResult;

    private SharedPreferences mPreferences;

    public HashTagFeedLoader(final Context context) {
        super(context);

        mLayoutLogic = new LayoutLogic(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onStartLoading() {

     // Note: cannot start this later...
        mLoadInProgress = true;

        // Registered once per loader lifetime; onReset unregisters it and clears the field so a
        // later start registers it again.
        if (mContentObserver == null) {
            mContentObserver = new MyObserver(new Handler());
            getContext().getContentResolver().registerContentObserver(HashtagContract.Items.CONTENT_URI,
                    true /* notifyForDescendents */, mContentObserver);
            getContext().getContentResolver().registerContentObserver(HashtagContract.TagsList.CONTENT_URI,
                    true /* notifyForDescendents */, mContentObserver);
            getContext().getContentResolver().registerContentObserver(FacebookSettings.NOTIFICATION_URI,
                    true /* notifyForDescendents */, mContentObserver);
            getContext().getContentResolver().registerContentObserver(
                    HashtagfeedSettings.PREFERENCES_APPLIED_URI,
                    true /* notifyForDescendents */, mContentObserver);
        }

        // A cached result is reused only if it has items and no change was seen since the last
        // load; takeContentChanged also clears that flag. An empty cache always forces a new load.
        if (mResult != null && !mResult.isEmpty() && !takeContentChanged()) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
     // Note: cannot stop this earlier...
        mLoadInProgress = false;
        cancelLoad();
    }

    @Override
    public HashTagFeedLoaderResult loadInBackground() {
        HashTagFeedLoaderResult result;
        try {
            // obtain tags
            String[] tags = HashtagDAO.getTags(getContext());
            // Pad tags with spaces for search
            for (int i = 0; i < tags.length; i++)
                tags[i] = " " + tags[i] + " ";

            // Tags were padded so each matches as a space-separated word: the tag cat becomes "
            // cat ", which is found in " cat dog " but not in " cats ".
            List<HashtagItemInfo> toBeCollected = new ArrayList<HashtagItemInfo>();
            for (FeedType feed : FeedType.values()) {
                // An unset preference counts as enabled, so a network is skipped only when it is
                // signed out or switched off.
                if (feed.hasAccount(getContext()) && mPreferences.getBoolean(feed.enabledPrefName, true))
                    collect(toBeCollected, HashtagDAO.queryHashtagPosts(getContext(), feed.uri, feed.networkType), tags);
            }

            // Sorts by the natural ordering of HashtagItemInfo before layout.
            Collections.sort(toBeCollected);

            result = new HashTagFeedLoaderResult(mLayoutLogic.processAdapterItems(toBeCollected), tags);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to load media feed", t);
            result = new HashTagFeedLoaderResult(Collections.<HashTagAdapterItem>emptyList(), new String[] {});
        }
        return result;
    }

    /**
     * Note: will CLOSE the cursor!
     * 
     * @param result
     * @param c
     * @param tags
     */
    private void collect(List<HashtagItemInfo> result, Cursor c, String[] tags) {
        // Adds each row whose tag text contains at least one padded tag, and the break stops a row
        // that matches several tags from being added twice. With no tags nothing is added. The
        // cursor is closed in finally even if reading fails.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        HashtagItemInfo item = HashtagDAO.readCursor(c);
                        for (String t : tags) {
                            if (item.tag != null && item.tag.contains(t)) {
                                result.add(item);
                                break;
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    @Override
    public void deliverResult(HashTagFeedLoaderResult data) {
        // Caches the result for onStartLoading to reuse and ends the in-progress state.
        mResult = data;
        mLoadInProgress = false;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops and cancels any running load, then drops the cache and the observer so the loader
        // starts fresh.
        onStopLoading();
        mResult = null;
        mLoadInProgress = false;

        if (mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    public boolean isLoadInProgress() {
        return mLoadInProgress;
    }

    private class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Inherited Loader behaviour: forces a reload if started, otherwise records the change
            // for the next start.
            onContentChanged();
        }
    }
}
