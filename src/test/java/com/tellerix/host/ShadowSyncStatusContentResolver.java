package com.tellerix.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the device's sync manager status calls that Robolectric leaves to a "content" system
 * service it does not have (isSyncPending, add/removeStatusChangeListener). Robolectric runs no sync
 * manager: a sync the host runs runs at once, so none is ever queued; the host tells the observers when
 * a sync it ran has finished.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

	private static final Map<Object, SyncStatusObserver> sObservers = new LinkedHashMap<Object, SyncStatusObserver>();

	@Implementation
	protected static boolean isSyncPending(Account account, String authority) {
		return false;
	}

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		Object handle = new Object();
		sObservers.put(handle, callback);
		return handle;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		sObservers.remove(handle);
	}

	/** Called by the host after it ran a sync, as the sync manager does. */
	public static void notifySyncStatusChanged() {
		for (SyncStatusObserver observer : sObservers.values().toArray(new SyncStatusObserver[0])) {
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
		}
	}
}
