/*
 * Lets shared feed controllers query login and sync state, start a sync, and get a sync-state
 * observer.
 */
package com.tellerix.launcher.feed.commons;

import android.content.Context;

public interface IFeedUtil {
    boolean isLogged(Context ctx);
    boolean isSyncInProgress(Context ctx);
    void executeSync(Context ctx);

    SyncStateObserver createSyncStateObserver();
}
