/*
 * Runs the calendar refresh on an AsyncTask worker thread and broadcasts the inq_events_updated
 * intent when it finishes without an exception. It then reports the outcome to an optional
 * OnRefreshListener on the UI thread.
 */
package com.tellerix.android.facebook.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class CalendarSynchronizerTask extends AsyncTask<Integer, Integer, Boolean> {
	
	private static final String TAG = "CalendarSynchronizerTask";
    private Throwable executionFailure;
    private OnRefreshListener listener;
    private Context mContext;

    public CalendarSynchronizerTask(OnRefreshListener observer, Context context) {
        this.listener = observer;
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(
            Integer... params) {
		Boolean ret;
        // Cleared first; on failure the caught exception is stored here for onPostExecute to pass
        // to OnFailure.
        executionFailure = null;
        try {
        	RefreshFacebookData.refreshCalendar(mContext);
        	// Sent only after the refresh returns normally; a refresh that throws skips the
        	// broadcast.
        	Intent i = new Intent("inq_events_updated");
            mContext.sendBroadcast(i);
        	ret = true;
        } catch (Exception ex) {
            executionFailure = ex;
            Log.e(TAG, "failed to sync Calendar!", ex);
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
