/*
 * Runs one Twitter search for a tracked word and fans the results out as ResolveTweetTask jobs on
 * the same task queue. execute reads the newest stored post id for the word. When one exists, it
 * passes that id to searchNewerThen; otherwise it runs a plain search for up to 20 results. Each
 * returned status gets its own resolve task, which shares the publisher, screen size and fetch
 * time, so the database writes happen later through the publisher. TwitterContext must already
 * hold a web API and a current user.
 */
package com.tellerix.android.twitter.sync;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.WindowManager;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.NetworkType;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncPerformerTask;
import com.tellerix.feedcommon.sync.SyncPerformerTaskQueue;
import com.tellerix.feedcommon.sync.SyncRecordStats;

import java.io.IOException;
import java.util.List;

import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * SearchTask Class which receives task content, search query and performs query related sync action.
 * Note: Sync action triggered by SyncPerformerTaskQueue.enqueueTask in onMultithreadedSync function at TwitterSyncPerformer class
 */
class SearchTask implements SyncPerformerTask {
    private static final String TAG = SearchTask.class.getSimpleName();

    private static final boolean LOG = false;

    // twitter supported query operators
    private static final String SEARCH_QUERY = "#%1$s OR \"%1$s\"";
    /**
     * Twitter's error code for an exceeded rate limit, the only error that becomes a sync failure.
     */
    private static final int ERROR_RATE_LIMIT_EXCEEDED = 88;
    private final Context mContext;
    private final String mSearchWord;
    private final SyncPerformerTaskQueue mTaskQueue;
    private final HashtagItemsPublisher mPublisher;
    private final Point mScreenSize;
    private long mFetchTime;

    public SearchTask(Context context, SyncPerformerTaskQueue taskQueue, String searchWord, HashtagItemsPublisher publisher,
            long fetchTime) {
        mContext = context;
        mSearchWord = searchWord;
        mTaskQueue = taskQueue;
        mPublisher = publisher;
        mFetchTime = fetchTime;

        // The screen size is measured once, on construction, and reused for every preview fetch of
        // the tweets found.
        mScreenSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(mScreenSize);
    }

    @Override
    public void execute(SyncRecordStats record) throws SyncPerformerException, IOException, DBStoreException, ParseException,
            TokenExpiredException {
        String lastReferenceIDString = HashtagDAO.selectLatestHashtagPostId(mContext, NetworkType.TWITTER, mSearchWord);
        // An empty or missing stored id becomes 0, which selects the plain search below.
        long lastReferenceID = TextUtils.isEmpty(lastReferenceIDString) ? 0 : Long.valueOf(lastReferenceIDString);
        boolean refreshTop = true;
        fetchHashtagItems(refreshTop, lastReferenceID);
    }

    private void fetchHashtagItems(boolean refreshTop, long lastReferenceID) throws SyncPerformerException, IOException {
        // Checked before any API call, so an offline device fails with an IOException rather than
        // a Twitter error.
        if (!HTTPHelper.isNetworkAvailable(mContext)) {
            throw new IOException("Network is not available");
        }

        try {
            // The user's language is passed to every search call.
            String userLanguage = TwitterContext.getCurrentUser().getLang();
            String searchQuery = String.format(SEARCH_QUERY, mSearchWord);
            List<Status> tagline;
            if (refreshTop) {
                if (lastReferenceID > 0) {
                    tagline = TwitterContext.getWebApi().searchNewerThen(searchQuery, lastReferenceID, 1,
                            20, userLanguage);
                } else {
                    tagline = TwitterContext.getWebApi().search(searchQuery, 20, userLanguage);
                }
            } else {
                tagline = TwitterContext
                        .getWebApi()
                        .searchOlderThen(searchQuery, lastReferenceID, 1, 21, userLanguage);
            }
            parseTweets(tagline);
        } catch (TwitterException e) {
            processTwitterException(e);
        }
    }

    /**
     * Only error 88 is rethrown; any other Twitter error returns normally, and the task ends
     * without enqueuing anything.
     */
    private void processTwitterException(TwitterException e) throws SyncPerformerException {
        if (e.getErrorCode() == ERROR_RATE_LIMIT_EXCEEDED) {
            throw new SyncPerformerException("Twitter rate limit exceeded");
        }
    }

    private void parseTweets(List<Status> tagline) throws SyncPerformerException {
        // A null result list fails the task, while an empty list enqueues nothing.
        if (tagline == null) {
            throw new SyncPerformerException("Tagline is null");
        }

        int taglineSize = tagline.size();

        for (int i = 0; i < taglineSize; i++) {
            ResolveTweetTask task = new ResolveTweetTask(tagline.get(i), mSearchWord, mScreenSize, mPublisher, mFetchTime);
            mTaskQueue.enqueueTask(task);
        }
    }

    @Override
    public Object getTaskGroup() {
        return mSearchWord;
    }

}
