package com.tellerix.android.newsfeed.sync;

import android.content.Intent;

import com.tellerix.android.facebook.provider.INQFacebookContract;

public class SyncUtil {

    private SyncUtil() {
        // private constructor, we don't allow to construct this class
    }

    /**
     * Retrieves the result from intent that was broadcasted after
     * news-feed sync service finished using {@code startNewsFeedSyncService}.
     *
     * @param intent   Intent to get sync action from
     * @return             Sync result
     */
    public static INQFacebookContract.NewsfeedSyncResult extractSyncResult(Intent intent) {
        // A missing extra makes valueOf throw NullPointerException, and an unrecognised name
        // throws IllegalArgumentException. SyncManager's receiver catches both.
        String resultString = intent.getStringExtra("inq_nf_result_extra");
        return INQFacebookContract.NewsfeedSyncResult.valueOf(resultString);
    }

    /**
     * Retrieves what triggered news-feed sync action from intent that was broadcasted
     * after news-feed sync service finished using {@code startNewsFeedSyncService}.
     *
     * @param intent   Intent to get sync action from
     * @return             Sync action that triggered sync
     */
    public static INQFacebookContract.NewsfeedSyncTrigger extractSyncTrigger(Intent intent) {
        // Has the same failure modes as extractSyncResult.
        String actionString = intent.getStringExtra("inq_nf_trigger_extra");
        return INQFacebookContract.NewsfeedSyncTrigger.valueOf(actionString);
    }
}
