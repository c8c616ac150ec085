package com.tellerix.android.facebook.syncadapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellerix.android.facebook.provider.INQFacebookContract;

/**
 * Schedules the periodic Facebook syncs: each SyncType that NewsFeedSyncService handles gets a
 * repeating alarm that starts that service with the type's action. Periods are kept in
 * preferences so that a restart keeps a changed period.
 */
public class SyncService {

	private static final String PREFS_NAME = "inq_facebook_sync_periods";

	private static final SyncType[] SCHEDULED_TYPES = { SyncType.SYNC_NEWS_FEED,
			SyncType.DELETE_UNUSED_DATA, SyncType.SYNC_FRIENDS_DAILY, SyncType.SYNC_FRIENDS_WEEKLY };

	/** Called once the Facebook account exists: the news feed and the cleanup of unused data. */
	public static void setUpPeriodicSync(Context ctx) {
		schedule(ctx, SyncType.SYNC_NEWS_FEED);
		schedule(ctx, SyncType.DELETE_UNUSED_DATA);
	}

	/** Called when the user chose to sync contacts: the friends' identities, daily. */
	public static void setUpPeriodicFriendsSync(Context ctx) {
		schedule(ctx, SyncType.SYNC_FRIENDS_DAILY);
	}

	public static void updatePeriodicSyncPeriod(Context ctx, SyncType type, int seconds) {
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(type.name(), seconds).commit();
		schedule(ctx, type);
	}

	public static void startPeriodicSync(Context ctx) {
		schedule(ctx, SyncType.SYNC_NEWS_FEED);
	}

	/** Stops every periodic sync: called on logout, when no sync can succeed any more. */
	public static void stopPeriodicSync(Context ctx) {
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		for (SyncType type : SCHEDULED_TYPES) {
			alarms.cancel(pendingIntent(ctx, type));
		}
	}

	private static void schedule(Context ctx, SyncType type) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long periodMillis = prefs.getInt(type.name(), defaultPeriodSeconds(type)) * 1000L;
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent operation = pendingIntent(ctx, type);
		// A period of 0 or less turns the sync off.
		if (periodMillis <= 0) {
			alarms.cancel(operation);
			return;
		}
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				android.os.SystemClock.elapsedRealtime() + periodMillis, periodMillis, operation);
	}

	private static int defaultPeriodSeconds(SyncType type) {
		switch (type) {
		case SYNC_NEWS_FEED:
			// NewsFeedSyncService's own default refresh period: 60 minutes.
			return 60 * 60;
		case SYNC_FRIENDS_WEEKLY:
			return 7 * 24 * 60 * 60;
		default:
			return 24 * 60 * 60;
		}
	}

	private static PendingIntent pendingIntent(Context ctx, SyncType type) {
		String action;
		switch (type) {
		case SYNC_NEWS_FEED:
			action = "com.tellerix.android.facebook.syncadapter.UPDATE_NEWS_FEED";
			break;
		case DELETE_UNUSED_DATA:
			action = "com.tellerix.android.facebook.syncadapter.CLEAN_NEWS_FEED";
			break;
		case SYNC_FRIENDS_DAILY:
		case SYNC_FRIENDS_WEEKLY:
			action = "com.tellerix.android.facebook.syncadapter.SYNC_FRIENDS_IDENTITIES_ACTION";
			break;
		default:
			// The other types have no service in this package that runs them.
			throw new IllegalArgumentException("no periodic sync for " + type);
		}
		Intent intent = new Intent(action, null, ctx, NewsFeedSyncService.class);
		intent.putExtra("inq_nf_trigger_extra", INQFacebookContract.NewsfeedSyncTrigger.AUTO.toString());
		// The request code keeps the daily and the weekly friends alarms apart.
		return PendingIntent.getService(ctx, type.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
