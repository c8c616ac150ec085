/*
 * Callback given the running task together with its page data.
 */
package com.tellerix.launcher;

interface AsyncTaskCallback {
    void run(AppsCustomizeAsyncTask task, AsyncTaskPageData data);
}
