/*
 * Background loader that builds the feed's list items. For each source that has an account and its
 * preference on (default on), it queries the source's content URI, turns each row into a
 * MediaItem, and passes the merged list to LayoutLogic. It reloads when any source URI or the
 * settings-applied URI changes, and once an hour from a Handler timer. The last delivered list is
 * kept in mResult: it is delivered again on restart if nothing changed, and returned again if a
 * load throws. onReset drops the cached list, the observer and the timer.
 */
package com.tellerix.launcher.feed.mediafeed;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellerix.launcher.feed.mediafeed.llogic.LayoutLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MediaFeedLoader extends AsyncTaskLoader<List<AdapterItem>> {

	private LayoutLogic mLayoutLogic;
	private MyObserver mContentObserver;
	private SharedPreferences mPreferences;
	private MyAlarmHandler mAlarmHandler;
	private List<AdapterItem> mResult;

	public MediaFeedLoader(Context context) {
		super(context);
		mLayoutLogic = new LayoutLogic(context);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onStartLoading() {
		// The observer and timer are created once per loader lifetime and removed only in onReset,
		// so repeated start/stop cycles do not register them twice.
		if (mContentObserver == null) {
			mContentObserver = new MyObserver(new Handler());
			for (FeedType feed : FeedType.values()) {
				getContext().getContentResolver().registerContentObserver(feed.uri, true, mContentObserver);	
			}
			getContext().getContentResolver().registerContentObserver(MediafeedSettings.PREFERENCES_APPLIED_URI, true, mContentObserver);
		}
		if (mAlarmHandler==null) {
			mAlarmHandler = new MyAlarmHandler();
			mAlarmHandler.scheduleNextUpdate();
		}
		// An empty cached list forces a reload just as a null one does, as does a pending content
		// change.
		if (mResult == null || mResult.isEmpty() || takeContentChanged()) {
			forceLoad();
		} else {
			deliverResult(mResult);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public List<AdapterItem> loadInBackground() {
		try {
			List<MediaItem> result = new ArrayList<MediaItem>();
			for (FeedType feed : FeedType.values()) {
				if (feed.hasAccount(getContext()) && mPreferences.getBoolean(feed.enabledPrefName, true)) {
					Cursor cursor = getContext().getContentResolver().query(feed.uri, null, null, null, null);
					collect(result, cursor, feed);
				}
			}
			// Items arrive grouped by source in enum order: Facebook, then Instagram, then
			// Twitter. processAdapterItems turns them into adapter rows.
			return mLayoutLogic .processAdapterItems(result);
		} catch (Throwable e) {
			// Any Throwable, errors included, yields the last delivered list or an empty one
			// instead of propagating.
			Log.e(TAG, "Failed to load media feed", e);
			List<AdapterItem> previous = mResult;
			return previous != null ? previous : Collections.<AdapterItem>emptyList();
		}
	}

	@Override
	public void deliverResult(List<AdapterItem> data) {
		mResult = data;
		super.deliverResult(data);
	}
	
	private void collect(List<MediaItem> result, Cursor query, FeedType feed) {
		try {
			if (query!=null && query.moveToFirst()) {
				do {
					
					// Columns are read by position: author, image URL, width, height, timestamp,
					// type and intent data, matching the MediaItem constructor order.
					MediaItem item = new MediaItem(query
							.getString(0), query.getString(1), query
							.getInt(2), query.getInt(3), query
							.getLong(4),query.getString(5),query.getString(6), feed);
					result.add(item);
				} while (query.moveToNext());
			}
		} finally {
			// The finally block closes the cursor even when reading a row throws.
			if (query!=null) {
				query.close();
			}
		}
	}
	
	private static final String TAG = "MediaFeedLoader";

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mResult = null;
		if (this.mContentObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					mContentObserver);
			this.mContentObserver = null;
		}
		if (mAlarmHandler!=null) {
			mAlarmHandler.stop();
			mAlarmHandler=null;
		}
	}
	
	private class MyObserver extends ContentObserver {
		public MyObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			MediaFeedLoader.this.onContentChanged();
		}
	}
	
	private final class MyAlarmHandler extends Handler {
		private boolean mStopped = false;
		
		@Override
		public void handleMessage(Message msg) {
			// mStopped ignores a message still being handled after stop(); each alarm schedules
			// the next one before it marks the content as changed.
			if (!mStopped) {
				Log.d(TAG, "Alarm update");
				scheduleNextUpdate();
				MediaFeedLoader.this.onContentChanged();
			}
		}

		void scheduleNextUpdate() {
			Calendar cal = Calendar.getInstance();
			// One hour and one second are added to the current time, so 14:00:00 schedules the
			// next update near 15:00:01, an offset of about 3601000 ms.
			cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.add(Calendar.SECOND, 1);
			long offset = cal.getTimeInMillis() - System.currentTimeMillis();
			Log.d(TAG, "Scheduling next update in " + offset);
			this.sendEmptyMessageDelayed(0, offset);
		}

		void stop() {
			Log.d(TAG, "stopping alarm");
			mStopped  = true;
			removeMessages(0);
		}
	}

}
