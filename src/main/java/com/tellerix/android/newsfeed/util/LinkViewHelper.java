package com.tellerix.android.newsfeed.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.tellerix.fbnewsfeed.R;

/**
 * Classifies link images by size and aspect ratio against thresholds read from resources and
 * cached in statics.
 */
public class LinkViewHelper {
    /**
     * -1 means "not loaded yet"; init fills each field only while it is still negative, so calling
     * it again does no extra work.
     */
    private static float sPortraitMinAspectRatio = -1f;
    private static float sPortraitMaxAspectRatio = -1f;
    private static float sLandscapeMinAspectRatio = -1f;
    private static float sLandscapeMaxAspectRatio = -1f;
    private static int sThumbMinHeight = -1;
    private static int sThumbSmallSize = -1;

    private static int sMinBigImageHeight = -1;
    private static int sMinBigImageWidth = -1;

    /**
     * Initialize all aspect ratios and the minimum thumb height used by {@link #isPortraitImage(Context, int, int)} and {@link #isLandscapeImage(Context, int, int)}.
     */
    private static void init(final Context ctx) {
        final Resources res = ctx.getResources();

        if (sPortraitMinAspectRatio < 0) {
            final TypedValue tempVal = new TypedValue();
            // The aspect ratios are float dimen values, so they are read raw through TypedValue,
            // resolving references, rather than as pixel sizes.
            res.getValue(R.dimen.nf_post_link_thumb_portrait_minimum_aspect_ratio, tempVal, true);
            sPortraitMinAspectRatio = tempVal.getFloat();
        }

        if (sPortraitMaxAspectRatio < 0) {
            final TypedValue tempVal = new TypedValue();
            res.getValue(R.dimen.nf_post_link_thumb_portrait_maximun_aspect_ratio, tempVal, true);
            sPortraitMaxAspectRatio = tempVal.getFloat();
        }

        if (sLandscapeMinAspectRatio < 0) {
            final TypedValue tempVal = new TypedValue();
            res.getValue(R.dimen.nf_post_link_thumb_landscape_minimum_aspect_ratio, tempVal, true);
            sLandscapeMinAspectRatio = tempVal.getFloat();
        }

        if (sLandscapeMaxAspectRatio < 0) {
            final TypedValue tempVal = new TypedValue();
            res.getValue(R.dimen.nf_post_link_thumb_landscape_maximun_aspect_ratio, tempVal, true);
            sLandscapeMaxAspectRatio = tempVal.getFloat();
        }

        if (sMinBigImageHeight < 0) {
            sMinBigImageHeight = ctx.getResources().getDimensionPixelSize(
                    R.dimen.nf_post_link_full_image_minimun_height);
        }

        if (sMinBigImageWidth < 0) {
            sMinBigImageWidth = ctx.getResources().getDimensionPixelSize(
                    R.dimen.nf_post_link_full_image_minimun_width);
        }

        if (sThumbMinHeight < 0) {
            sThumbMinHeight = res.getDimensionPixelSize(R.dimen.link_thumb_template_image_height);
        }

        if (sThumbSmallSize < 0) {
            sThumbSmallSize = res.getDimensionPixelSize(R.dimen.nf_post_link_thumb_minimum_size);
        }
    }

    /**
     * @return True if the picture dimensions are appropriate for showing as a "landscape" image.
     */
    public static boolean isLandscapeImage(final Context ctx, final int width, final int height) {
        // Only one field is checked, but init loads all of them together.
        if (sLandscapeMinAspectRatio == -1f) {
            init(ctx);
        }

        final float ratio = getAspectRatio(width, height);
        // Both bounds are inclusive: a ratio equal to the minimum or the maximum counts as
        // landscape. For example, 400x200 gives 2.0.
        return !(ratio < sLandscapeMinAspectRatio || ratio > sLandscapeMaxAspectRatio);
    }

    /**
     * @return True if the picture dimensions are appropriate for showing as a 'big' image.
     */
    public static boolean isBigImage(final Context ctx, final int width, final int height) {
        if (sMinBigImageWidth == -1) {
            init(ctx);
        }

        // Strictly greater on both axes, so an image of exactly the minimum size is not big.
        return width > sMinBigImageWidth &&
                height > sMinBigImageHeight;
    }

    /**
     * @return True if both dimensions reach the small thumb size and the height
     *         stays below the thumb template height, false otherwise
     */
    public static boolean isSmallImage(final Context ctx, final int width, final int height) {
        // The thresholds are loaded through init while they are still -1.
        if (sThumbSmallSize == -1) {
            init(ctx);
        }
        boolean isBigEnough = width >= sThumbSmallSize && height >= sThumbSmallSize;
        boolean enoughHeightForThumb = height < sThumbMinHeight;
        return isBigEnough && enoughHeightForThumb;
    }

    /**
     * @return True if the picture dimensions are appropriate for showing as a "portrait" image.
     */
    public static boolean isPortraitImage(final Context ctx, final int width, final int height) {
        if (sPortraitMinAspectRatio == -1f) {
            init(ctx);
        }

        final float ratio = getAspectRatio(width, height);
        // The lower bound is inclusive and the upper bound exclusive, unlike the landscape check.
        return !(ratio < sPortraitMinAspectRatio || ratio >= sPortraitMaxAspectRatio);
    }

    /**
     * @return The ratio of the width / height
     */
    private static float getAspectRatio(final float width, final float height) {
        // Float parameters keep int inputs from truncating: 300x400 gives 0.75. A height of 0
        // gives Infinity, or NaN for 0x0, and never throws.
        return width / height;
    }

}
