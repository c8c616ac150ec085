/*
 * Runs a receiver that calls a refresh listener about hourly for a bounded number of rounds. init
 * registers it for the given action and must come first, or no alarm is delivered. start arms the
 * first alarm with elapsed 0, and each firing notifies the listener and re-arms with elapsed
 * raised by 3600 until 18000. deinit unregisters it.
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

public class AutoRefreshBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_FIELD = "com.tellerix.android.inqtwitterfeedlib.status";
	private final static String TAG = AutoRefreshBroadcastReceiver.class.getSimpleName();
	/**
	 * Request code shared by startAlarm and stop, so both resolve to the same PendingIntent;
	 * intent matching ignores extras, so stop's extra-less intent still matches.
	 */
	private final int ALARM_CODE = 512;
	TwitterContext mTwitterContext;
	AlarmManager mAlarmManager;
	private final Activity mActivity;	
	OnPeriodicRefreshListener mNotifyPeriodicFire;
	/**
	 * Guards init and deinit so the receiver is registered or unregistered at most once.
	 */
	boolean mRegistered = false;
	private String mAction;

	public AutoRefreshBroadcastReceiver(Activity         activity,
			                            OnPeriodicRefreshListener notifyPeriodicFire,
			                            String action) {
		mActivity = activity;
		mAlarmManager = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
		mNotifyPeriodicFire = notifyPeriodicFire;
		mAction = action;
	}
	public void deinit() {
		if(mRegistered) {
			mRegistered = false;
			mActivity.unregisterReceiver(this);
		}
	}

	public void start() {
		Log.d(TAG,"start");
		startAlarm(1*60*60,0); // 3600 seconds
	}

	private void startAlarm(long seconds, int elapsedTime) {
		Intent intent = new Intent(mAction);
		intent.putExtra(EXTRA_FIELD, elapsedTime);
		Log.d(TAG,"startAlarm:"+elapsedTime);
		final PendingIntent sender = PendingIntent.getBroadcast(mActivity, ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		// With 3600 seconds, 3,600,000 ms is not below INTERVAL_HOUR, so current callers take the
		// inexact-repeating branch with a one-hour interval.
		if(( seconds * 1000 ) < AlarmManager.INTERVAL_HOUR)
			mAlarmManager.set(   	
					AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + ( seconds * 1000 ), 
					sender
					);
		else
			mAlarmManager.setInexactRepeating(        			
					AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + ( seconds * 1000 ), 
					( seconds * 1000 ),
					sender
					);

	}	
	public void stop() {
		Log.d(TAG,"stopping Alarm");
		final Intent intent = new Intent(mAction);
		final PendingIntent sender = PendingIntent.getBroadcast(mActivity, ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		mAlarmManager.cancel( sender );
	}
	@Override
	public void onReceive(final Context context, final Intent intent) {
	
		final int OFF = 1;
		final int elapsedTime = intent.getIntExtra(EXTRA_FIELD, OFF);
		Log.d(TAG,"elapsed:"+elapsedTime);

		if (mNotifyPeriodicFire != null) {
			mNotifyPeriodicFire.onRefreshPeriodic();
		}
		// stop drops the repeating alarm so the re-armed one carries the raised extra. From start
		// the extras read 0, 3600, 7200, 10800, 14400 and 18000: six callbacks, and the last only
		// cancels.
		if(elapsedTime < 18000) {
			stop();
			startAlarm(3600,elapsedTime + 3600);
		}
		else {
			stop();
		}
	}

	/**
	 * Begins at elapsed 3600, so five callbacks follow before the loop ends.
	 */
	public void startLoop3() {
		startAlarm(3600,3600); // run in an hour
	}
	public void init() {
		if(!mRegistered) {
			final IntentFilter intentFilter = new IntentFilter(mAction);
			mActivity.registerReceiver(this, intentFilter );
			mRegistered = true;
		}
	}	
}
