package com.tellerix.launcher.feed.hashtagfeed.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.tellerix.android.instagram.hashtag.InstagramHashtagSyncPerformer;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.android.instagram.util.InstagramAccount;
import com.tellerix.android.newsfeed.hashtag.FacebookHashTagSyncPerformer;
import com.tellerix.android.twitter.sync.TwitterSyncPerformer;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.FeedAccount;
import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.HashtagDAO;

import java.util.Map;
import java.util.TreeMap;

/**
 * Service that runs one-time hashtag sync threads.
 */
public class HashtagFeedSyncService extends Service {
		
	private static final String TAG = HashtagFeedSyncService.class.getSimpleName();
	
	public static final Uri SERVICE_STATE_CHANGE_NOTIFICATION = Uri.parse("hashtag://syncservice.state.changed");
	
	private static final boolean LOG = true;
	
	/**
	 * Every class listed must have a (Context, int, long) constructor, because handleSyncStart
	 * instantiates it by reflection.
	 */
	private static Map<String, Class<? extends SyncThread>> sActionToSyncThreadClass;

	private static final String EXTRA_START_ID = "extra.startId";
	
	/**
	 * Holds at most one thread per action. It is only touched from onStartCommand and onDestroy on
	 * the main thread; threads report back through startService instead.
	 */
	private Map<String, SyncThread> mRunningThreads;
	
	private static final String ACTION_SYNC_FACEBOOK = "sync_facebook";
	
	private static final String ACTION_SYNC_INSTAGRAM = "sync_instagram";
	
	private static final String ACTION_SYNC_TWITTER = "sync_twitter";
	
	private static final String ACTION_LAUNCH_CLEANUP = "launch_cleanup";
	
	static {
		sActionToSyncThreadClass = new TreeMap<String, Class<? extends SyncThread>>();
		sActionToSyncThreadClass.put(ACTION_SYNC_FACEBOOK, FacebookSyncThread.class);
		sActionToSyncThreadClass.put(ACTION_SYNC_INSTAGRAM, InstagramSyncThread.class);
		sActionToSyncThreadClass.put(ACTION_SYNC_TWITTER, TwitterSyncThread.class);
		sActionToSyncThreadClass.put(ACTION_LAUNCH_CLEANUP, CleanupSyncThread.class);
	}
	
	public HashtagFeedSyncService() {
		super();
		mRunningThreads = new TreeMap<String, SyncThread>();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the service after its process died. No thread
		// survives that, so just stop.
		int ret = START_STICKY;
		if(intent == null) {
			stopSelf(startId);
			ret = START_NOT_STICKY;
		} else {
			if(intent.hasExtra(EXTRA_START_ID)) {
				// that is a service start event triggered by us on completion of a sync thread
				handleSyncStop(intent);
				// launch a cleanup after every finished sync
				if(! ACTION_LAUNCH_CLEANUP.equals(intent.getAction())) {
					// Not after a finished cleanup, or each cleanup would start the next one.
					handleSyncStart(ACTION_LAUNCH_CLEANUP, startId);
				}
			} else {
				// that is an external request to trigger synchronization
				handleSyncStart(intent.getAction(), startId);
			}
			// The service stops once the last tracked thread is gone, after a final change
			// notification for the items.
			if(mRunningThreads.isEmpty()) {
				getContentResolver().notifyChange(HashtagContract.Items.CONTENT_URI, null);
				stopSelf();
			}
			getContentResolver().notifyChange(SERVICE_STATE_CHANGE_NOTIFICATION, null);
		}
		return ret;
	}
	
	private void handleSyncStart(String action, int startId) {
		try {
			long syncTime = System.currentTimeMillis();
			// An unknown or null action makes get return null. The resulting exception is caught
			// and logged, and nothing starts.
			SyncThread syncThread = sActionToSyncThreadClass.get(action).getConstructor(Context.class, int.class, long.class)
					.newInstance(this, startId, syncTime);
			// The replaced thread still sends its stop intent later, but with its old start id, so
			// handleSyncStop ignores it and the new thread stays tracked.
			SyncThread prevSync = mRunningThreads.put(action, syncThread);
			if(prevSync != null) {
				// that means previous sync is still running which should not happen... anyway, stop it
				prevSync.shutdown();
			}
			syncThread.start();
		} catch(Exception e) {
			Log.w(TAG, "Failed to handle action " + action, e);
		}
	}
	
	private void handleSyncStop(Intent intent) {
		final SyncThread syncThread = mRunningThreads.get(intent.getAction());
		// Only removes the thread this stop intent belongs to. A stale intent from a replaced
		// thread leaves the map unchanged.
		if(syncThread != null && syncThread.getStartId() == intent.getIntExtra(EXTRA_START_ID, -1)) {
			mRunningThreads.remove(intent.getAction());
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Threads are only asked to stop. Each one still sends its stop intent when run() returns.
		for(SyncThread st : mRunningThreads.values()) {
			st.shutdown();
		}
		getContentResolver().notifyChange(SERVICE_STATE_CHANGE_NOTIFICATION, null);
	}
	
	/**
	 * Launches Facebook sync
	 * 
	 * @param ctx
	 */
	public static void startFacebookSync(Context ctx) {
		Intent intent = new Intent(ctx, HashtagFeedSyncService.class);
		intent.setAction(ACTION_SYNC_FACEBOOK);
		ctx.startService(intent);
	}
	
	/**
	 * Launches Instagram sync
	 * 
	 * @param ctx
	 */
	public static void startInstagramSync(Context ctx) {
		Intent intent = new Intent(ctx, HashtagFeedSyncService.class);
		intent.setAction(ACTION_SYNC_INSTAGRAM);
		ctx.startService(intent);
	}

	/**
	 * Launches Twitter sync
	 * 
	 * @param ctx
	 */
	public static void startTwitterSync(Context ctx) {
		Intent intent = new Intent(ctx, HashtagFeedSyncService.class);
		intent.setAction(ACTION_SYNC_TWITTER);
		ctx.startService(intent);
	}
	
	/**
	 * run() always reports back to the service with its action and start id, also when executeSync
	 * throws, so the service can untrack it and start the cleanup.
	 */
	private static abstract class SyncThread extends Thread {
		
		private int mStartId;
		
		private String mStopAction;
		
		protected Context mContext;

		/**
		 * Make a thread that runs in service context.
		 * 
		 * @param ctx service context (needed to construct result intent)
		 * @param startId service start id
		 * @param stopAction a parameter of the intent that will be sent on finish.
		 * It is convenient to use original intent's action since it simply tells which
		 * thread finished. Don't forget to keep track which threads are running to tell
		 * from stopping fake sync threads.
		 */
		public SyncThread(Context ctx, int startId, String stopAction) {
			super();
			mContext = ctx;
			mStartId = startId;
			mStopAction = stopAction;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public final void run() {
			try {
				executeSync();
			} catch(Exception e) {
				Log.w(TAG, "Failed to sync hashtags by " + this.getClass().getSimpleName(), e);
			}
			Intent intent = new Intent(mContext, HashtagFeedSyncService.class);
			intent.setAction(mStopAction);
			intent.putExtra(EXTRA_START_ID, mStartId);
			mContext.startService(intent);
		}
		
		/**
		 * @return service start id
		 */
		public final int getStartId() {
			return mStartId;
		}
		
		/**
		 * Perform the sync.
		 * 
		 * @throws Exception execution will be stopped immediately
		 */
		protected abstract void executeSync() throws Exception;
		
		/**
		 * Stops the running sync.
		 */
		public abstract void shutdown();
		
	}

	/**
	 * Without a Facebook account the performer stays null and the sync does nothing. Completion is
	 * still reported, and a cleanup follows.
	 */
	private static final class FacebookSyncThread extends SyncThread {

		FacebookHashTagSyncPerformer mFacebookPerformer;
		
		/**
		 * @param ctx any context
		 * @param startId service start id
		 */
		public FacebookSyncThread(Context ctx, int startId, long startSyncTime) {
			super(ctx, startId, ACTION_SYNC_FACEBOOK);
			FeedAccount fa = com.tellerix.feedcommon.account.AccountHelper.getAccount(ctx, FacebookSettings.INSTANCE);
			if(fa != null) {
				mFacebookPerformer = new FacebookHashTagSyncPerformer(ctx, fa.getAccount());
			}
		}
		
		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#executeSync()
		 */
		@Override
		protected void executeSync() throws Exception {
			if(mFacebookPerformer != null) {
				if(LOG) Log.d(TAG, "starting sync for facebook hashtags");
				SyncResult result = new SyncResult();
				mFacebookPerformer.performSync(result);
			}
		}
		
		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#shutdown()
		 */
		@Override
		public void shutdown() {
			if(mFacebookPerformer != null) {
				if(LOG) Log.d(TAG, "shutting down sync for facebook hashtags");
				mFacebookPerformer.shutdownSync();
			}
		}
		
	}

	private static final class InstagramSyncThread extends SyncThread {

		InstagramHashtagSyncPerformer mInstagramPerformer;
		
		/**
		 * @param ctx any context
		 * @param startId service start id
		 */
		public InstagramSyncThread(Context ctx, int startId, long startSyncTime) {
			super(ctx, startId, ACTION_SYNC_INSTAGRAM);
			InstagramAccount acc = AccountHelper.getInstagramAccount(ctx);
			if(acc != null) {
				mInstagramPerformer = new InstagramHashtagSyncPerformer(ctx, acc.getAccount(), startSyncTime);
			}
		}
		
		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#executeSync()
		 */
		@Override
		protected void executeSync() throws Exception {
			if(mInstagramPerformer != null) {
				if(LOG) Log.d(TAG, "starting sync for instagram hashtags");
				SyncResult result = new SyncResult();
				mInstagramPerformer.performSync(result);
			}
		}
		
		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#shutdown()
		 */
		@Override
		public void shutdown() {
			if(mInstagramPerformer != null) {
				if(LOG) Log.d(TAG, "shutting down sync for instagram hashtags");
				mInstagramPerformer.shutdownSync();
			}
		}
		
	}

	private static final class TwitterSyncThread extends SyncThread {

		TwitterSyncPerformer mTwitterPerformer;
		
		/**
		 * @param ctx any context
		 * @param startId service start id
		 */
		public TwitterSyncThread(Context ctx, int startId, long startSyncTime) {
			super(ctx, startId, ACTION_SYNC_TWITTER);
			// Unlike the other sync threads, there is no account check here, so the performer is
			// always created.
			mTwitterPerformer = new TwitterSyncPerformer(ctx, startSyncTime);
		}
		
		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#executeSync()
		 */
		@Override
		protected void executeSync() throws Exception {
			if(LOG) Log.d(TAG, "starting sync for twitter hashtags");
			SyncResult result = new SyncResult();
			mTwitterPerformer.performSync(result);
		}
		
		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#shutdown()
		 */
		@Override
		public void shutdown() {
			if(mTwitterPerformer != null) {
				if(LOG) Log.d(TAG, "shutting down sync for twitter hashtags");
				mTwitterPerformer.shutdownSync();
			}
		}
		
	}
	
	/**
	 * shutdown does nothing, so a running cleanup cannot be stopped early.
	 */
	private static final class CleanupSyncThread extends SyncThread {

		/**
		 * @param ctx any context
		 * @param startId service start id
		 * @param startSyncTime
		 */
		public CleanupSyncThread(Context ctx, int startId, long startSyncTime) {
			super(ctx, startId, ACTION_LAUNCH_CLEANUP);
		}

		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#executeSync()
		 */
		@Override
		protected void executeSync() throws Exception {
			if(LOG) Log.d(TAG, "executing DB cleanup");
			HashtagDAO.cleanupDB(mContext);
		}

		/* (non-Javadoc)
		 * @see com.tellerix.launcher.feed.hashtagfeed.sync.HashtagFeedSyncService.SyncThread#shutdown()
		 */
		@Override
		public void shutdown() {
			// nothing to stop
		}
		
	}
	
}
