package com.tellerix.android.facebook.data;

/**
 * Both methods are called from the tasks' onPostExecute.
 */
public interface OnRefreshListener {
    /**
     * Observer can get notified about success with this method
     */
    public void OnSuccess();

    /**
     * Observer can get notified about failure with this method and the passed
     * exception
     * 
     * @param e
     */
    public void OnFailure(Throwable e);
}
