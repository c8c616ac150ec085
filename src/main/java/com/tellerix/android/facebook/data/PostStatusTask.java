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

    @Override
    protected Boolean doInBackground(final Long... params) {
        error = PostFacebookData.postStatus(mStatusText);
        return error == null;

    }

    /**
     * The listener is called here, on the UI thread, as OnRefreshListener promises.
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            mListener.OnSuccess();
        } else {
            mListener.OnFailure(error);
        }
    }
}
