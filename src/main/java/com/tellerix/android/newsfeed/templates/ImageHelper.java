/*
 * Static image helpers for post templates. They set or clear an ImageView's drawable, give a view
 * a rounded, tiled background, and log a warning when a loaded image does not match the size of
 * its view.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tellerix.android.commons.view.TiledDrawable;
import com.tellerix.fbnewsfeed.R;

public class ImageHelper {

    private static final boolean DEBUG = false;
    private static final String TAG = "ImageHelper";
    
    /**
     * Corner radii shared by all backgrounds, computed from resources on first use.
     */
    private static float[] TEMPLATES_RR_RADII;
    

    /**
     * A null image clears the drawable and applies the caller's visibility, such as GONE or
     * INVISIBLE.
     */
    public static void setImage(final ImageView imageView, final Drawable image,
            final int unavailableVisibility) {
        if (image != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(image);
        } else {
            imageView.setVisibility(unavailableVisibility);
            imageView.setImageDrawable(null);
        }
    }
    
    public static void setRoundedCornersBackground(View view) {
        view.setBackgroundDrawable(getTemplateBackground(view.getContext()));
    }

    private static Drawable getTemplateBackground(Context context) {
        if (TEMPLATES_RR_RADII == null) {
            final float RR_RADIUS = context.getResources().getDimension(R.dimen.nf_post_bg_corner_radius);
            // RoundRectShape takes eight values, an x radius and a y radius for each of the four
            // corners.
            TEMPLATES_RR_RADII = new float[] {
                RR_RADIUS, RR_RADIUS, RR_RADIUS, RR_RADIUS,
                RR_RADIUS, RR_RADIUS, RR_RADIUS, RR_RADIUS };
        }

        // A new shape and drawable are made on every call; only the radii are cached. The bg_main
        // resource must be a bitmap, because it is cast to BitmapDrawable.
        Shape roundedRectShape = new RoundRectShape(TEMPLATES_RR_RADII, null, null);
        final BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.bg_main);
        return new TiledDrawable(bitmapDrawable, roundedRectShape);
    }

    /**
     * Logs a warning when the drawable's intrinsic size differs from the view's content area. It
     * does nothing for a null drawable or an unmeasured view. For example, a 300x200 image in a
     * 320x200 content area is reported.
     */
    public static void validateImageSize(Drawable img,
            ImageView imageView,
            String url) {
        if (img != null) {
            int imageWidth = img.getIntrinsicWidth();
            int imageHeight = img.getIntrinsicHeight();

            // Subtract padding to get the size of the content area
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingBottom() - imageView.getPaddingTop();

            if (viewWidth > 0 && viewHeight > 0 
                    && (imageWidth != viewWidth || imageHeight != viewHeight)) {
                String message = 
                        "Image was not properly resized: imageView is " + viewWidth + "x" + viewHeight
                        + ", image is " + imageWidth + "x" + imageHeight
                        + ". Image resize was requested by " + url;
                
                Log.w(TAG, message);
            }
        }
    }
}
