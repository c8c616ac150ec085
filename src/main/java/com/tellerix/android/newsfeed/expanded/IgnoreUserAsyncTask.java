/*
 * Tells FacebookLib, off the main thread, to ignore a user, then finishes the given activity. Only
 * the first user id passed to execute is used.
 */
package com.tellerix.android.newsfeed.expanded;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.tellerix.android.facebook.lib.FacebookLib;

public class IgnoreUserAsyncTask extends AsyncTask<Long, View, Void> {

    private FacebookLib mFacebookLib;
    private Activity mActivity;

    public IgnoreUserAsyncTask(Activity activity, FacebookLib facebookLib) {
        mFacebookLib = facebookLib;
        mActivity = activity;
    }

    @Override
    protected Void doInBackground(Long... userIds) {

        mFacebookLib.ignoreFacebookUser(String.valueOf(userIds[0]));

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after the background call, closing the screen once the ignore
        // request returns.
        mActivity.finish();
    }
}
