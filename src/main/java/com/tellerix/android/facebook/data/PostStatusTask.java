package com.tellerix.android.facebook.data;

import android.os.AsyncTask;

/**
 * <p>
 * Background task posting the user's status to Facebook and notifying the
 * listener about the outcome.
 * </p>
 * 
 */
public class PostStatusTask extends AsyncTask<Long, Integer, Boolean> {
    private Throwable error;
    private OnRefreshListener mListener;
    private String mStatusText;

    /**
     * @param statusText
     *        Text of the status post.
     */
    public PostStatusTask(final String statusText, final OnRefreshListener listener) {
        mListener = listener;
        mStatusText = statusText;
    }

    /**
     * The listener is called here, on the worker thread, and onPostExecute is empty. Listener
     * callbacks therefore must not touch views directly.
     */
    @Override
    protected Boolean doInBackground(final Long... params) {
        error = PostFacebookData.postStatus(mStatusText);
        if (error == null) {
            mListener.OnSuccess();
        } else {
            mListener.OnFailure(error);
        }

        return error == null;

    }

    @Override
    protected void onPostExecute(final Boolean result) {
    }
}
