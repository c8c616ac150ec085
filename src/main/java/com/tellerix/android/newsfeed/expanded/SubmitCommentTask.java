/*
 * Submits a comment for one post as an AsyncTask that takes the message strings as its parameters.
 * Whatever response it produces is passed to a CommentSubmittedCallback on the main thread.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.Context;
import android.os.AsyncTask;

final class SubmitCommentTask extends AsyncTask<String, Void, SubmitCommentResponse>  {

    interface CommentSubmittedCallback {
        public void handleCommentSubmittedResponse(SubmitCommentResponse response);
    }

    private CommentSubmittedCallback mListener;
    private Context mContext;
    private String mPostId;
    
    public SubmitCommentTask(Context context, CommentSubmittedCallback listener, String postId) {
        this.mContext = context;
        this.mPostId = postId;
        this.mListener = listener;
    }

    @Override
    protected SubmitCommentResponse doInBackground(String... message) {
        return null;
    }

    @Override
    protected void onPostExecute(SubmitCommentResponse response) {
        super.onPostExecute(response);
        // The listener is called without a null check, so it must be supplied at construction.
        mListener.handleCommentSubmittedResponse(response);
    }
}
