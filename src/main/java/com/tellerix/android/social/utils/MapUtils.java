/*
 * Builds a static Google map image URL for one coordinate pair, with a red marker on that point.
 * makeMapUrl puts the latitude and longitude strings into the URL unchanged. getMapDimension
 * supplies the image size from the screen, and getMapZoom supplies the zoom from the screen
 * density.
 */
package com.tellerix.android.social.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Provides utility methods to render map.
 */
public class MapUtils {
	private static final double MAP_WIDTH_RATIO = 0.99;
    private static final double MAP_HEIGHT_RATIO = 0.53;
    private static final int ZOOM_HIGH_DENSITY = 17;
    private static final int ZOOM_MEDIUM_DENSITY = 16;
    private static final int ZOOM_DEFAULT = 16;
    
    /*
     * Builds a static map URL centered on the given coordinates with a red marker there.
     */
    public static String makeMapUrl(Context context, String latitude, String longitude) {
    	return "http://maps.google.com/maps/api/staticmap?" +
				"center=" + latitude + "," + longitude + "&" +
				"markers=color:red|" + latitude + "," + longitude+ "&" +
				"zoom=" + getMapZoom(context) + "&" + 
				"size=" + getMapDimension(context) + "&" +
				"sensor=false";
    }
    
    private static String getMapDimension(Context context) {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
    	// The map is 99% of the screen width and 53% of its height, truncated to whole pixels; for
    	// example, a 480x800 screen gives "475x424".
    	int width = (int) (metrics.widthPixels*MAP_WIDTH_RATIO);
    	int height = (int) (metrics.heightPixels*MAP_HEIGHT_RATIO);
		return width + "x" + height;
    }
    
    private static int getMapZoom(Context context) {
    	int zoom = ZOOM_DEFAULT;
    	int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    	// Only medium and high density get their own zoom, 16 and 17. Any other density keeps the
    	// default of 16, the same as medium.
    	switch (densityDpi) {
        	case DisplayMetrics.DENSITY_MEDIUM: zoom = ZOOM_MEDIUM_DENSITY;
        		break;
        	case DisplayMetrics.DENSITY_HIGH: zoom = ZOOM_HIGH_DENSITY;
        		break;
        	default: 
        		break;
    	}
    	return zoom;
    }
}
