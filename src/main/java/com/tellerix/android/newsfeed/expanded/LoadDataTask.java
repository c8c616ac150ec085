/*
 * Loads data for one post in the background and hands a LoadDataResponse to a DataLoadCallback on
 * the main thread, unless the task was cancelled. The response carries the task's flag as
 * callingFlag. The copy constructor duplicates every setting, because an AsyncTask instance can
 * run only once.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public final class LoadDataTask extends AsyncTask<Void, Void, LoadDataResponse> {

    private final static String TAG = LoadDataTask.class.getSimpleName();
    private DataLoadCallback mListener;
    private Context mContext;
    private short mFlag;
    private String mPostId;
    private int mLikersFetchLimit;
    private int mCommentsFetchLimit;

    public interface DataLoadCallback {
        public void handleDataLoadResponse(LoadDataResponse response);
    }

    /**
     * A null post id is rejected here; the copy constructor skips this check because its source
     * has already passed it.
     */
    public LoadDataTask(Context context, DataLoadCallback listener, String aPostId, int likersFetchLimit, int commentsFetchLimit) {
        if (aPostId == null) {
            throw new IllegalArgumentException("post id null");
        }
        
        mContext = context;
        mListener = listener;
        mPostId = aPostId;
        mLikersFetchLimit = likersFetchLimit;
        mCommentsFetchLimit = commentsFetchLimit;
    }

    /**
     * Copies every field, mFlag included, so the new task reports the same callingFlag as the task
     * it copies.
     */
    public LoadDataTask(LoadDataTask previusTaskInstance) {
        mContext = previusTaskInstance.mContext;
        mListener = previusTaskInstance.mListener;
        mFlag = previusTaskInstance.mFlag;
        mPostId = previusTaskInstance.mPostId;
        mLikersFetchLimit = previusTaskInstance.mLikersFetchLimit;
        mCommentsFetchLimit = previusTaskInstance.mCommentsFetchLimit;
    }

    @Override
    protected LoadDataResponse doInBackground(Void... params) {
        Log.d(TAG, "LoadDataTask doInBackground started");

        LoadDataResponse response = new LoadDataResponse();
        // The comments list starts empty rather than null, so callers can iterate over it
        // directly.
        response.comments = new ArrayList<MutableFacebookComment>();
        response.callingFlag = mFlag;
        return response;

    }

    @Override
    protected void onPostExecute(LoadDataResponse response) {
        super.onPostExecute(response);
        if (isCancelled()) {
            Log.d(TAG, "LoadDataTask cancelled");
            return;
        }
        Log.d(TAG, "LoadDataTask finished");

        mListener.handleDataLoadResponse(response);
    }

    /**
     * Cancellation is only logged and the listener is not told, so a caller waiting on the
     * callback must handle cancellation on its own.
     */
    @Override
    protected void onCancelled(LoadDataResponse result) {
        super.onCancelled(result);
        Log.d(TAG, "LoadDataTask cancelled");

    }

}
