/*
 * Drives a Twitter hashtag sync in three phases. Before the sync it revalidates the Twitter
 * context. During the multithreaded phase it queues one SearchTask for each stored hashtag.
 * Afterwards it flushes the shared publisher, so items left in a partial batch reach the database.
 * All tasks share one batch publisher of size 5 and one fetch time.
 */
package com.tellerix.android.twitter.sync;

import android.content.Context;

import com.tellerix.android.inqtwitterfeedlib.TwitterContextValidator;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.sync.AbstractSyncPerformer;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncPerformerTaskQueue;
import com.tellerix.feedcommon.sync.SyncRecordStats;

import java.io.IOException;

public class TwitterSyncPerformer extends AbstractSyncPerformer {
    private static final String TAG = TwitterSyncPerformer.class.getSimpleName();

    private static final boolean LOG = false;

    // shared by all search tasks
    private final HashtagItemsPublisher mPublisher;
    private long mFetchTime;

    public TwitterSyncPerformer(Context context) {
        // Uses the construction time as the fetch time, so every item stored through this
        // performer carries that same value.
        this(context, System.currentTimeMillis());
    }

    public TwitterSyncPerformer(Context context, long fetchTime) {
        super(context);
        mFetchTime = fetchTime;
        mPublisher = new HashtagItemsBatchPublisher(getContext(), 5);
    }

    @Override
    protected void onBeforeSync(SyncRecordStats record) throws SyncPerformerException, IOException, DBStoreException, ParseException,
            TokenExpiredException {
        super.onBeforeSync(record);

        TwitterContextValidator.revalidate(getContext(), false);
    }

    /**
     * Add a sync task for each hashtag
     * 
     * @see com.tellerix.feedcommon.sync.AbstractSyncPerformer#onMultithreadedSync(com.tellerix.feedcommon.sync.SyncPerformerTaskQueue)
     */
    @Override
    protected void onMultithreadedSync(SyncPerformerTaskQueue taskQueue) throws SyncPerformerException {
        String[] hashTags = HashtagDAO.getTags(getContext());
        for (String hashtag : hashTags) {
            // Each search task receives the queue itself, so it can add its own resolve tasks to
            // the same run.
            taskQueue.enqueueTask(new SearchTask(getContext(), taskQueue, hashtag, mPublisher, mFetchTime));
        }
    }

    @Override
    protected void onAfterSync(SyncRecordStats record) throws SyncPerformerException, IOException, DBStoreException, ParseException,
            TokenExpiredException {
        // Flushes before the base class finishes, so up to four items left from a partial batch
        // are written.
        mPublisher.flush();
        super.onAfterSync(record);
    }
}
