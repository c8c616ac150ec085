/*
 * Forwards every broadcast it receives to ImageProcessingStage, which filters and handles it.
 */
package com.tellerix.facebook.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImageDownloadedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ImageProcessingStage.onBroadcastMessage(context, intent);
	}
}
