/*
 * Downloads remote images through ImageDownloadManager and reshapes bitmaps by scaling,
 * center-cropping and rounding their corners. The listener overloads hand back the downloaded
 * bitmap, or null on failure, along with the caller's url and tag. The ImageView overload scales
 * to the view's measured size and rounds corners when radius is positive, recycling each replaced
 * bitmap. It then posts the result to a handler for display. Rounded-corner drawing shares two
 * static paints: one paints the opaque mask shape, the other draws the source with SRC_IN so it
 * shows only inside that mask.
 */
package com.tellerix.android.social.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tellerix.android.facebook.util.ImageDownloadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocialImage
{
    public interface ImageLoadListener
    {
        void onImageLoaded(Bitmap bitmap, String imageUrl, Object tag);
    }

    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(10);
    /**
     * Draws the source bitmap with SRC_IN, which keeps source pixels only where the canvas already
     * has alpha, that is, inside the shape painted with roundedCornersPaint2; both paints are
     * static and shared by every call, so changing them changes every rounded bitmap.
     */
    private static final Paint roundedCornersPaint1 = new Paint();
    private static final Paint roundedCornersPaint2 = new Paint();

    // Data used for rounded corners drawing
    static {
        roundedCornersPaint1.setAntiAlias(true);
        roundedCornersPaint1.setColor(0xFF424242);
        roundedCornersPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        roundedCornersPaint2.setAntiAlias(true);
        roundedCornersPaint2.setColor(0xFF424242);
    }

    public static void loadBitmap(final Context context, final String url, final Object tag, final ImageLoadListener listener)
    {
        SocialImage.loadBitmap(context, url, tag, listener, ImageDownloadManager.DOWNLOAD_PRIORITY_NORMAL);
    }

    /**
     * A new ImageDownloadManager is built per call; a null listener means the result is simply
     * dropped.
     */
    public static void loadBitmap(final Context context, final String url, final Object tag, final ImageLoadListener listener, int priority)
    {

        final ImageDownloadManager imageDownloadManager = new ImageDownloadManager(context);

        final ImageDownloadManager.BitmapDownloadCallback callback = new ImageDownloadManager.BitmapDownloadCallback()
        {
            @Override
            public void onSuccess(Bitmap bitmap)
            {
                if (listener != null)
                {
                    listener.onImageLoaded(bitmap, url, tag);
                }
            }

            @Override
            public void onFailure(ImageDownloadManager.BitmapDownloadException error)
            {
                if (listener != null)
                {
                    // Failure is reported through the same listener method with a null bitmap, so
                    // listeners must null-check it.
                    listener.onImageLoaded(null, url, tag);
                }
            }
        };

        imageDownloadManager.getBitmap(url, callback, priority);
    }

    /**
     * A null handler is replaced by one on the main looper so setImageBitmap runs on the UI
     * thread; with scaling on, the view must already be measured when the download succeeds,
     * because its measured width and height become the target box.
     */
    public static void loadBitmap(final Handler handler, final ImageView targetImageView, final String url, final boolean scaleToImageViewSize, final int radius)
    {
        final Handler localHandler;

        if (handler == null)
        {
            localHandler = new Handler(Looper.getMainLooper());
        }
        else
        {
            localHandler = handler;
        }

        final ImageDownloadManager imageDownloadManager = new ImageDownloadManager(targetImageView.getContext());

        final ImageDownloadManager.BitmapDownloadCallback callback = new ImageDownloadManager.BitmapDownloadCallback()
        {
            @Override
            public void onSuccess(Bitmap bitmap)
            {
                Bitmap returnBitmap = bitmap;
                if (scaleToImageViewSize)
                {
                    Bitmap scaledBitmap = SocialImage.scaleBitmapToFitCenter(returnBitmap, targetImageView.getMeasuredWidth(), targetImageView.getMeasuredHeight());
                    // scaling may hand back the same bitmap when the size is unchanged
                    if (scaledBitmap != returnBitmap)
                    {
                        // The original is recycled only when scaling produced a new bitmap, since
                        // recycling the returned one would break the later steps.
                        returnBitmap.recycle();
                    }
                    returnBitmap = scaledBitmap;
                }

                if (radius > 0)
                {
                    Bitmap roundedBitmap = SocialImage.getRoundedCornerBitmap(returnBitmap, radius);
                    // getRoundedCornerBitmap always draws into a freshly created bitmap, so the
                    // input can be recycled here unconditionally.
                    returnBitmap.recycle();
                    returnBitmap = roundedBitmap;
                }

                if (returnBitmap != null)
                {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final Bitmap callbackBitmap = returnBitmap;
                    localHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            targetImageView.setImageBitmap(callbackBitmap );
                        }
                    });
                }
            }

            // Failures are ignored, so the view keeps whatever image it already had.
            @Override
            public void onFailure(ImageDownloadManager.BitmapDownloadException error)
            {
            }
        };

        imageDownloadManager.getBitmap(url, callback);
    }

    /**
     * Keeps the aspect ratio, with the height truncated: a 400x300 bitmap with fixedWidth 200
     * gives scale 0.5 and a 200x150 result.
     */
    public static Bitmap scaleBitmapToFitWidth(Bitmap bitmap, int fixedWidth)
    {
        float scale = (((float) fixedWidth) / bitmap.getWidth());
        int scaledHeight = (int)(bitmap.getHeight() * scale);

        return Bitmap.createScaledBitmap(bitmap, fixedWidth, scaledHeight, true);
    }

    /**
     * Uses the smaller ratio so the whole image fits inside the box: 400x300 into 200x200 gives
     * ratios 0.5 and 0.667, scale 0.5, result 200x150; a box larger than the bitmap scales it up.
     */
    public static Bitmap scaleBitmapToFitCenter(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        float widthScale = ((float) maxWidth) / bitmap.getWidth();
        float heightScale = ((float) maxHeight) / bitmap.getHeight();
        float scale = Math.min(widthScale, heightScale);

        int scaledWidth = (int) (bitmap.getWidth() * scale);
        int scaledHeight = (int) (bitmap.getHeight() * scale);

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * Uses the larger ratio so the image covers the box, then crops the centre: 400x300 into
     * 200x200 gives scale 0.667 and 266x200, cropped from x=33, y=0 to 200x200.
     */
    public static Bitmap scaleBitmapToCropCenter(Bitmap bitmap, int maxWidth, int maxHeight)
    {

        float widthScale = ((float) maxWidth) / bitmap.getWidth();
        float heightScale = ((float) maxHeight) / bitmap.getHeight();
        float scale = Math.max(widthScale, heightScale);

        int scaledWidth = (int) (bitmap.getWidth() * scale);
        int scaledHeight = (int) (bitmap.getHeight() * scale);

        Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        // create crop box offset
        if (scaledWidth >= maxWidth || scaledHeight >= maxHeight) {
            // Float truncation can leave a dimension slightly below the box, so offsets fall back
            // to 0 and Math.min keeps the crop inside the scaled bitmap.
            int x = scaledWidth > maxWidth ? (scaledWidth - maxWidth)/2 : 0;
            int y = scaledHeight > maxHeight ? (scaledHeight - maxHeight)/2 : 0;

            Bitmap scaledCroppedBmp = Bitmap.createBitmap( scaledBmp, x , y, Math.min(scaledWidth, maxWidth), Math.min(scaledHeight, maxHeight));

            // release memory of rescaled bmp, unless cropping handed it back unchanged
            if (scaledCroppedBmp != scaledBmp) {
                scaledBmp.recycle();
            }
            scaledBmp = scaledCroppedBmp;
        }

        return scaledBmp;
    }

    /**
     * The output is a new ARGB_8888 bitmap of the source size; the source is not recycled here, so
     * the caller still owns it.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx, boolean onlyTop)
    {
        Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        if (onlyTop)
        {
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // make a transparent canvas
            canvas.drawARGB(0, 0, 0, 0);

            RectF rectF = new RectF(rect);
            // make the rounded corner top
            canvas.drawRoundRect(rectF, roundPx, roundPx, roundedCornersPaint2);

            // Covers from 2*roundPx down to the bottom with a plain rectangle, squaring off the
            // lower corners: for a 100px-tall bitmap with roundPx 10 it fills y 20 to 100, hiding
            // the bottom curves.
            RectF rectFB = new RectF(0, 2*roundPx, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRect(rectFB, roundedCornersPaint2);

            // draw the image with the rounded corners top
            canvas.drawBitmap(bitmap, rect, rect, roundedCornersPaint1);
        }
        else
        {
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            // prepare canvas for transfer
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, roundPx, roundPx, roundedCornersPaint2);
            // The mask is drawn first, so the SRC_IN paint clips the image to the rounded shape.
            canvas.drawBitmap(bitmap, rect, rect, roundedCornersPaint1);
        }

        return output;
    }

    /**
     * Rounds all four corners.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx)
    {
        return getRoundedCornerBitmap(bitmap, roundPx, false);
    }

}
