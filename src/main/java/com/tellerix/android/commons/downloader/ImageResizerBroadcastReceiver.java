/*
 * Forwards a broadcast to ImageResizerService when it carries the resizer initial-URL extra, and
 * to CropBordersImageService when it carries the crop one, copying action, data and all extras; an
 * intent with both extras starts both services.
 */
package com.tellerix.android.commons.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImageResizerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(ImageResizerService.EXTRA_RESIZER_INITIAL_URL)) {
            Intent i = new Intent(context, ImageResizerService.class);
            i.setAction(intent.getAction());
            i.setData(intent.getData());
            i.putExtras(intent.getExtras());
            // A null result from startService means the service could not be found, which is
            // raised as an IllegalStateException.
            if (context.startService(i) == null) {
                throw new IllegalStateException("Failed to launch resizer service");
            }
        }
        
        if (intent.hasExtra("crop_borders_initial_url")) {
            Intent i = new Intent(context, CropBordersImageService.class);
            i.setAction(intent.getAction());
            i.setData(intent.getData());
            i.putExtras(intent.getExtras());
            
            if (context.startService(i) == null)
                throw new IllegalStateException("Faled to launch crop service");
            
        }
    }

}
