/*
 * Schedules rich refreshes on a stepped timetable: one hour, then two hours or a day, then daily.
 * Each alarm stores its delay in seconds as an extra. onReceive cancels the alarm and hands that
 * delay to the listener. resume is given the delay back, with whether new data arrived, and arms
 * the next step. init must register the receiver before alarms can be delivered.
 */
package com.tellerix.android.twitterfeed.interfaces;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.tellerix.android.twitter.lib.TwitterContext;

public class RichRefreshBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = RichRefreshBroadcastReceiver.class.getSimpleName();	
	private final int RICH_ALARM_CODE = 513;
	private final static String ACTION_NAME  = "tweetRichAlarmFilter";
	private static final String EXTRA_FIELD = "com.tellerix.android.inqtwitterfeedlib.richStatus";
	TwitterContext mTwitterContext;
	AlarmManager mAlarmManager;
	OnRichRefreshListener mRichRefreshListener;
	private final Activity mActivity;
	boolean mRegistered = false;

	public RichRefreshBroadcastReceiver(Activity         activity,
			                            OnRichRefreshListener richRefreshListener) {
		mActivity = activity;
		mAlarmManager = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
		mRichRefreshListener = richRefreshListener;
	}
	
	public void deinit() {
		if(mRegistered) {
			mRegistered = false;
			mActivity.unregisterReceiver(this);
		}
	}

	public void start() {
		Log.d(TAG,"start");
		startAlarm(60*60); //run in an hour 
	}


	private void startAlarm(int seconds) {	
		Intent intent = new Intent(ACTION_NAME);
		intent.putExtra(EXTRA_FIELD, seconds);
		Log.d(TAG,"startAlarm:"+seconds);
		PendingIntent sender = PendingIntent.getBroadcast(mActivity, RICH_ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		final long oneDayMillis = 1000 * 3600 * 24;
		// Callers pass 3600, 7200 or 86400 seconds, all above fifteen minutes, so they take the
		// inexact branch. Either way the repeat interval is one day, but onReceive cancels after
		// the first delivery.
		if(seconds * 1000L <= AlarmManager.INTERVAL_FIFTEEN_MINUTES)
			mAlarmManager.setRepeating(        			
					AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + ( seconds * 1000 ), oneDayMillis,
					sender
					);
		else
			mAlarmManager.setInexactRepeating(        			
					AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + ( seconds * 1000 ), oneDayMillis,					
					sender
					);		
	}	
	public void stop() {
		Log.d(TAG,"stopping Alarm");
		final Intent intent = new Intent(ACTION_NAME);
		final PendingIntent sender = PendingIntent.getBroadcast(mActivity, RICH_ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		mAlarmManager.cancel( sender );
	}
	public void resume(int elapsed,boolean isAdd) {
		Log.d(TAG,"resume-elapsed: " + elapsed + " new data:" + isAdd);

		// Elapsed 3600 waits two hours with no new data and a day with new data. 7200 and 86400
		// both go to daily. Any other value, including the missing-extra default 0, arms nothing.
		if(elapsed == 3600) {
			if(isAdd == false)
				startAlarm(2*60*60); //run in 2 hours
			else
				startAlarm(24*60*60); //run in a day
		}
		if(elapsed == 2*3600) {
			startAlarm(24*60*60); //run in a day			
		}
		if(elapsed == 24*3600) {
			startAlarm(24*60*60); //run in a day			
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
		int elapsedTime = intent.getIntExtra(EXTRA_FIELD, 0);
		Log.d(TAG,"elapsed:"+elapsedTime);
		// Cancelling here turns the daily repeating alarm into a single firing; the next one is
		// armed only through resume.
		stop();
		if (mRichRefreshListener != null) {
			mRichRefreshListener.OnRichRefresh(elapsedTime);
		}
	}
	public void init() {
		if(!mRegistered) {
			final IntentFilter intentFilter = new IntentFilter(ACTION_NAME);
			mActivity.registerReceiver(this, intentFilter );
			mRegistered = true;
		}
	}
}
