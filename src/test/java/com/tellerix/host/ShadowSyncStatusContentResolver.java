package com.tellerix.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for two parts of the device's content service that Robolectric lacks:
 * <ul>
 * <li>the sync manager's status calls (isSyncPending, add/removeStatusChangeListener), which Robolectric
 * leaves to a "content" system service it does not have. Robolectric runs no sync manager: a sync the host
 * runs runs at once, so none is ever queued; the host tells the observers when a sync it ran has finished;
 * <li>the observer tree: Android tells a change of a uri also to the observers of every uri below it (a
 * provider's root notification reaches the loaders of its tables), Robolectric only to those at or above.
 * </ul>
 * State is kept per application, so one test's observers never hear the next test's changes.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

	private static final List<Object[]> sStatusObservers = new CopyOnWriteArrayList<Object[]>();
	private static final List<Object[]> sContentObservers = new CopyOnWriteArrayList<Object[]>();

	@Implementation
	protected static boolean isSyncPending(Account account, String authority) {
		return false;
	}

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		Object[] handle = { RuntimeEnvironment.getApplication(), callback };
		sStatusObservers.add(handle);
		return handle;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		sStatusObservers.remove(handle);
	}

	/** Called by the host after it ran a sync, as the sync manager does. */
	public static void notifySyncStatusChanged() {
		for (Object[] entry : sStatusObservers) {
			if (entry[0] == RuntimeEnvironment.getApplication()) {
				((SyncStatusObserver) entry[1]).onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
			}
		}
	}

	@Implementation
	@Override
	protected void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer) {
		super.registerContentObserver(uri, notifyForDescendents, observer);
		remember(uri, observer);
	}

	@Implementation
	@Override
	protected void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer, int userHandle) {
		super.registerContentObserver(uri, notifyForDescendents, observer, userHandle);
		remember(uri, observer);
	}

	private static void remember(Uri uri, ContentObserver observer) {
		for (Object[] entry : sContentObservers) {
			if (entry[2] == observer && entry[1].equals(uri)) {
				return;
			}
		}
		sContentObservers.add(new Object[] { RuntimeEnvironment.getApplication(), uri, observer });
	}

	@Implementation
	@Override
	protected void unregisterContentObserver(ContentObserver observer) {
		super.unregisterContentObserver(observer);
		for (Object[] entry : sContentObservers) {
			if (entry[2] == observer) {
				sContentObservers.remove(entry);
			}
		}
	}

	private static final ThreadLocal<int[]> sDepth = ThreadLocal.withInitial(() -> new int[1]);

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer) {
		sDepth.get()[0]++;
		try {
			super.notifyChange(uri, observer);
		} finally {
			sDepth.get()[0]--;
		}
		notifyBelow(uri, observer);
	}

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork) {
		sDepth.get()[0]++;
		try {
			super.notifyChange(uri, observer, syncToNetwork);
		} finally {
			sDepth.get()[0]--;
		}
		notifyBelow(uri, observer);
	}

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		sDepth.get()[0]++;
		try {
			super.notifyChange(uri, observer, flags);
		} finally {
			sDepth.get()[0]--;
		}
		notifyBelow(uri, observer);
	}

	/** Tells the observers of the uris below the changed one, once per outermost notifyChange. */
	private static void notifyBelow(Uri uri, ContentObserver observer) {
		if (sDepth.get()[0] > 0) {
			return;
		}
		String path = uri.getPath() == null ? "" : uri.getPath();
		for (Object[] entry : sContentObservers) {
			Uri observed = (Uri) entry[1];
			if (entry[0] == RuntimeEnvironment.getApplication() && entry[2] != observer
					&& Objects.equals(uri.getAuthority(), observed.getAuthority())
					&& observed.getPath() != null && observed.getPath().startsWith(path + "/")) {
				((ContentObserver) entry[2]).dispatchChange(false, uri);
			}
		}
	}
}
