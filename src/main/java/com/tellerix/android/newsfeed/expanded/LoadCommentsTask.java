/*
 * Runs a comment load for one post as an AsyncTask and reports each stage to a
 * LoadCommentsCallback on the main thread. It reports pre-execution before the background step,
 * the response when the task finishes without being cancelled, and the result when it is
 * cancelled. The post id and the fetch mode (all or limited) are fixed at construction.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.Context;
import android.os.AsyncTask;

final class LoadCommentsTask extends AsyncTask<Void, Void, LoadCommentsResponse>   {
    
    private static String TAG =  LoadCommentsTask.class.getSimpleName();
    private static boolean DEBUG = false;

    private LoadCommentsCallback mListener;
    private final Context mContext;
    private int mCommentCount;
    private String mPostId;
    private CommentsFetchCode mCommentFetchCode;
        
    enum CommentsFetchCode { ALL, LIMITED };
    
    interface LoadCommentsCallback {
        public void handleLoadCommentsPreExecution();
        public void handleLoadCommentsResponse(LoadCommentsResponse response);
        public void handleLoadCommentsCancelation(LoadCommentsResponse response);
    }
    
    public LoadCommentsTask(Context context, LoadCommentsCallback listener, String postId, CommentsFetchCode fetchCode) {
        this.mContext = context;
        this.mListener = listener;
        this.mPostId = postId;
        this.mCommentFetchCode = fetchCode;
    }
    
    @Override
    protected void onPreExecute() {
        // Only this callback accepts a null listener; onPostExecute and onCancelled call the
        // listener without checking it.
        if (mListener != null) {
            mListener.handleLoadCommentsPreExecution();
        }
    }
    
    @Override
    protected LoadCommentsResponse doInBackground(Void... arg0) {
        throw new UnsupportedOperationException();
    }
    @Override
    protected void onPostExecute(LoadCommentsResponse response) {
        super.onPostExecute(response);
        
        // AsyncTask calls either onPostExecute or onCancelled for a run, never both, so the
        // listener gets one outcome.
        if (!isCancelled()) {
            mListener.handleLoadCommentsResponse(response);
        }
    }
    
    @Override
    protected void onCancelled(LoadCommentsResponse result) {
        super.onCancelled(result);
        mListener.handleLoadCommentsCancelation(result);
    }
}
