/*
 * Schedules one fetch task per saved hashtag to pull recent tagged media from the Instagram API.
 * For each tag it builds the tag media URL with the access token. When posts for that tag are
 * already stored, it adds a min_id bound taken from the latest one. The task's customizer then
 * hands each fetched page to an InstagramHashtagResponseHandler carrying that tag and this run's
 * fetch time.
 */
package com.tellerix.android.instagram.hashtag;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.android.instagram.rest.InstagramFeedResponseHandler;
import com.tellerix.android.instagram.sync.AbstractInstagramSyncPerformer;
import com.tellerix.android.instagram.sync.FetchFeedPageTask;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.NetworkType;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncPerformerTaskQueue;

/**
 * This class perform the sync for Instagram hashtag screen. It fetches new Instagram feeds from
 * server and put them into DB.
 */
public class InstagramHashtagSyncPerformer extends AbstractInstagramSyncPerformer {

    private static final String FETCH_TAGS_URL = com.tellerix.android.instagram.InstagramSettings.API_URL + "/tags/%s/media/recent";

    private static final String MIN_ID_PARAM = "&min_id=%s";

    /**
     * Passed unchanged to every task's customizer, so all items stored in this run share one fetch
     * time.
     */
    private long mFetchTime;

    public InstagramHashtagSyncPerformer(Context context, Account account, long fetchTime) {
        super(context, account);
        mFetchTime = fetchTime;
    }

    @Override
    protected void onMultithreadedSync(SyncPerformerTaskQueue syncTaskQueue) throws SyncPerformerException {
        Context context = getContext();
        String[] tags = HashtagDAO.getTags(context);
        // No saved tags means no tasks are queued.
        if (tags == null) {
            return;
        }

        for (String tag: tags) {
            if (tag == null) {
                continue;
            }

            // A null or empty result leaves min_id off, so the request has no lower bound; e.g.
            // latest id 123 appends &min_id=123.
            String latestPostId = HashtagDAO.selectLatestHashtagPostId(context, NetworkType.INSTAGRAM, tag);
            String mindIdParam;
            if (!TextUtils.isEmpty(latestPostId)) {
                mindIdParam = String.format(MIN_ID_PARAM, latestPostId);
            } else {
                mindIdParam = "";
            }
            // The tag is percent-encoded because it is placed in a URL path segment, e.g. a space
            // becomes %20.
            String taggedMedia = addAccessToken(String.format(FETCH_TAGS_URL, Uri.encode(tag)));
            String uriPath = taggedMedia + mindIdParam;

            FetchFeedPageTask.PageTaskCustomizer pageTaskCustomizer = new LocalPageTaskCustomizer(tag, mFetchTime);
            syncTaskQueue.enqueueTask(new FetchFeedPageTask(context, syncTaskQueue, uriPath, pageTaskCustomizer));
        }
    }

    private static class LocalPageTaskCustomizer implements FetchFeedPageTask.PageTaskCustomizer {

        private final String mTag;

        private final long mFetchTime;

        public LocalPageTaskCustomizer(String tag, long fetchTime) {
            mTag = tag;
            mFetchTime = fetchTime;
        }

        @Override
        public InstagramFeedResponseHandler createResponseHandler(
                InstagramFeedResponseHandler.FeedPaginationHandler paginationHandler) {
            return new InstagramHashtagResponseHandler(paginationHandler, mTag, mFetchTime);
        }

        @Override
        public int getMaxPageDepth() {
            // Returned to FetchFeedPageTask as the page depth limit for each tag's task.
            return 5;
        }
    }
}
