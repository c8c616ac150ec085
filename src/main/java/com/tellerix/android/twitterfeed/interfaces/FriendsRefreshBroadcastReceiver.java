/*
 * Calls a listener roughly once a day through an inexact repeating alarm, first after a full day.
 * start registers the receiver and re-arms the alarm. stop cancels the alarm and unregisters the
 * receiver, so stop expects an earlier start.
 */
package com.tellerix.android.twitterfeed.interfaces;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

/**
 * schedules a daily sync with twitter friends
 */
public class FriendsRefreshBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = FriendsRefreshBroadcastReceiver.class.getSimpleName();
	private final static String ACTION_NAME  = "syncFriendsAlarmFilter";  
	
	Context mContext;	
	OnTimerFiredListener mOnTimerFired;
	AlarmManager mAlarmManager;
	private final int SYNCFRIENDS_ALARM_CODE = 514;
	
	public FriendsRefreshBroadcastReceiver(Context context,OnTimerFiredListener onTimerFired) {
		mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mContext = context;		
		mOnTimerFired = onTimerFired;
	}	
	
	public void start() {
		final IntentFilter myFilter = new IntentFilter(ACTION_NAME);
		mContext.registerReceiver(this, myFilter);
		// 86,400,000 ms, which fits in an int.
		final long oneDay = 1000*24*60*60;
		Intent intent = new Intent(ACTION_NAME);

		// Cancelling the matching PendingIntent before re-arming leaves a single daily alarm when
		// start runs again.
		final PendingIntent sender = PendingIntent.getBroadcast(mContext, SYNCFRIENDS_ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// cancel previous settings
		mAlarmManager.cancel(sender);
		mAlarmManager.setInexactRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + oneDay, 
				oneDay, sender);	
		Log.d(TAG,"starting sync friends timer");
	}
	
	public void stop() {
		Log.d(TAG,"stopping sync friends timer");
		Intent intent = new Intent(ACTION_NAME);
		final PendingIntent sender = PendingIntent.getBroadcast(mContext, SYNCFRIENDS_ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (mAlarmManager != null) 
		mAlarmManager.cancel(sender);
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
		// hence the need for an earlier start.
		mContext.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (mOnTimerFired != null) {
			// Runs on any broadcast carrying this action, not only the alarm's own.
			mOnTimerFired.OnTimerFired();
		}
	}

}
