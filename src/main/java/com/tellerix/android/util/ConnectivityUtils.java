/*
 * Answers questions about the device's current network state by querying the telephony and
 * connectivity system services through the caller's Context. Each method looks the service up on
 * every call, except isConnected, which keeps the first ConnectivityManager it obtains in a static
 * field and reuses it afterward.
 */
package com.tellerix.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityUtils {
	
	/**
	 * Filled on the first isConnected call from that call's Context and never reset afterward.
	 */
	private static ConnectivityManager sConnectivityManager;

    public static boolean isInRoaming(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.isNetworkRoaming();
    }
    
	public static boolean isBackgroundDataSet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getBackgroundDataSetting();
	}

	public static boolean isConnectedOverWiFi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// When there is no active network, the result is false rather than a failure.
		return null != network
				&& network.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public static boolean isConnectedOverUMTS(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// True only for a mobile network whose subtype is UMTS; any other mobile subtype gives
		// false.
		return null != network
				&& network.getType() == ConnectivityManager.TYPE_MOBILE
				&& network.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS;
	}
	
	public static boolean isConnected(Context context){
        
    	if (sConnectivityManager == null){
            sConnectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	}
    	
        NetworkInfo network = sConnectivityManager.getActiveNetworkInfo();
        return network == null ? false : network.isConnected();
    }
}
