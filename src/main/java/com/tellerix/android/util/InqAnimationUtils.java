package com.tellerix.android.util;

import android.graphics.RectF;

/**
 * Utility class to make different kinds of animations with view
 */
public class InqAnimationUtils {
	
	private static final float INDENTITY_SCALE = 1.0f;

    /**
     * Calculate Grow to size animation scale data. Compare it use to use Fill scale type of ImageView
     * @param small target rect
     * @param full source rect
     * @return array of scale data
     */
    public static float[] calcGrowToSizeScaleAnimationParams(RectF small, RectF full) {
        // The scales are small relative to full. For example, widths 50 and 100 give 0.5, and the
        // pivot then uses 2.
        float xscale = small.width() / full.width();
        float yscale = small.height() / full.height();
        
        // calculate pivot in fill mode, because we are animating a image view, but in the end replace it with another
        // that is filling, we must take in hand both, target and source scales of the translation
        // so the scale parameters constructed in same way as for ScaleToFill animations, but swapped, because now it is animating
        // between ScaleToFill and grow to size
        float pivotx = calcFillPivot(small.left, full.left, 1/xscale);
        float pivoty = calcFillPivot(small.top, full.top, 1/yscale);
        // The order is fromX, toX, fromY, toY, pivotX, pivotY. Growing animates from the small
        // scale to 1.
        return new float[]{xscale, INDENTITY_SCALE, yscale, INDENTITY_SCALE, pivotx, pivoty};
    }

    /**
     * Calculate Shrink From size animation scale data. Compare it use to use Fill scale type of ImageView
     * @param small target rect
     * @param full source rect
     * @return array of scale data
     */
    public static float[] calcShrinkFromSizeScaleAnimationParams(RectF full, RectF small) {
    	float xscale = small.width() / full.width();
        float yscale = small.height() / full.height();
        
        // animate without swap and the scaling goes in the opposite direction
        float pivotx = calcNonFillPivot(small.left, full.left, 1/xscale);
        float pivoty = calcNonFillPivot(small.top, full.top, 1/yscale);
        // Shrinking uses the same order as growing, but animates from 1 to the small scale.
        return new float[]{INDENTITY_SCALE, xscale, INDENTITY_SCALE, yscale, pivotx, pivoty};
    }

    /**
     * Example: start 10, end 0, scale 3 gives a pivot of 5. A scale of 1, which happens when the
     * rects have equal size, gives Infinity, or NaN if start equals end.
     */
    public static float calcFillPivot(float start, float end, float scale) {
        return (start - end) / (scale - INDENTITY_SCALE);
    }

    public static float calcNonFillPivot(float start, float end, float scale) {
        // Example: start 10, end 0, scale 3 gives 5 × 3 = 15.
        return calcFillPivot(start, end, scale) * scale;
    }

    /**
     * Modifies the pivot entries of the passed array in place and returns the same array.
     */
    public static float[] translateAnimationParams(float[] params, float xSrc, float xDst, float ySrc, float yDst) {
        params[4] += (xDst - xSrc);
        params[5] += (yDst - ySrc);
        return params;
    }

}
