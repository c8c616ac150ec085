package com.tellerix.launcher;

import android.os.AsyncTask;
import android.os.Process;

/**
 * An asynchronous task that can be executed on a given page, at any given priority.
 *
 * The onPostExecute() will be called after the task is complete only if the
 * task was not cancelled early, and is run on the UI thread.
 */
class AppsCustomizeAsyncTask extends AsyncTask<AsyncTaskPageData, Void, AsyncTaskPageData> {
    int page;
    int threadPriority;
    AsyncTaskPageData.Type dataType;

    AppsCustomizeAsyncTask(int p, AsyncTaskPageData.Type ty) {
        page = p;
        // Stored only; it takes effect when syncThreadPriority is called.
        threadPriority = Process.THREAD_PRIORITY_DEFAULT;
        dataType = ty;
    }

    @Override
    protected AsyncTaskPageData doInBackground(AsyncTaskPageData... params) {
        // Exactly one page-data argument is expected.
        if (params.length != 1) return null;

        AsyncTaskPageData d = params[0];
        d.doInBackgroundCallback.run(this, d);
        return d;
    }

    @Override
    protected void onPostExecute(AsyncTaskPageData result) {
        // Runs on the UI thread after doInBackground returns.
        result.postExecuteCallback.run(this, result);
    }

    void setThreadPriority(int p) {
        threadPriority = p;
    }

    /**
     * Process.setThreadPriority with no thread id changes the calling thread, so call this from
     * the worker thread.
     */
    void syncThreadPriority() {
        Process.setThreadPriority(threadPriority);
    }
}
