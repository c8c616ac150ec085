/*
 * Deletes unused calendar data in the background and reports to an optional OnRefreshListener:
 * OnSuccess when the delete returns, OnFailure with the caught exception otherwise.
 */
package com.tellerix.android.facebook.data;

import android.content.Context;
import android.os.AsyncTask;

public class DeleteUnusedDataTask extends AsyncTask<Integer, Integer, Boolean> {
    private Throwable executionFailure;
    private OnRefreshListener listener;
    private Context mContext;

    public DeleteUnusedDataTask (Context context, OnRefreshListener observer) {
        this.listener = observer;
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        executionFailure = null;
        Boolean ret;
        try {
        	RefreshFacebookData.deleteUnusedCalendarData(mContext);
        	ret = true;
        } catch (Exception ex) {
            // Not logged here; the listener is the only place the exception surfaces, and it is
            // dropped when no listener was given.
            executionFailure = ex;
            ret = false;
        } 
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean state) {
        if (listener != null) { 
            if (state) {
                listener.OnSuccess();
            } else {
                listener.OnFailure(executionFailure);
            }
        }
    }
}
