/*
 * Forces a trends fetch through TrendsFetcher whenever this receiver gets a broadcast; the
 * intent's contents are not read.
 */
package com.tellerix.launcher.feed.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellerix.launcher.feed.hashtagfeed.trends.TrendsFetcher;

public class TwitterSignedInReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TrendsFetcher.enforceTrendsFetch(context);
    }
}
