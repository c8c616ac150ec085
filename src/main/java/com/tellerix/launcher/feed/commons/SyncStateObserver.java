/*
 * Contract for watching a feed's sync state: registered and unregistered per Context, with a
 * Handler supplied for notifications.
 */
package com.tellerix.launcher.feed.commons;

import android.content.Context;
import android.os.Handler;

public interface SyncStateObserver {

    public void registerObservers(Context ctx);

    public void setNotificationHandler(Handler syncHandler);

    public void unregisterObservers(Context ctx);

}
