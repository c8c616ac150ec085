package com.tellerix.launcher;

/**
 * The data of one all-apps page loaded by AppsCustomizeAsyncTask. Only that task names it; no
 * all-apps view is built.
 */
class AsyncTaskPageData {

    enum Type {
        LoadWidgetPreviewData
    }

    AsyncTaskCallback doInBackgroundCallback;
    AsyncTaskCallback postExecuteCallback;
}
