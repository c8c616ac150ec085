/*
 * Reads the current battery-changed broadcast to tell whether the device is plugged in and how
 * charged it is; without that broadcast, both methods fall back to plugged and 100 percent.
 */
package com.tellerix.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {
	
	
	public static boolean isPlugged(Context context){
		
		// A null receiver registers nothing; the call just returns the last sticky battery
		// broadcast, or null.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Without battery information the device is assumed to be plugged
		boolean isPlugged = batteryStatus == null;

		if(!isPlugged){
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

			isPlugged = plugged > 0;
		}
		
		return isPlugged;
	}
	
	/**
	 * @return battery level in percent
	 */
	public static int getBatteryLevel(Context context){
		
		int batteryLevelPercent = 100;
		
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if(batteryStatus != null){
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			
			// Example: level 37 on scale 50 gives 3700 / 50 = 74 percent.
			batteryLevelPercent = (level * 100) / scale;
		}
		
		return batteryLevelPercent;
		
	}
}
