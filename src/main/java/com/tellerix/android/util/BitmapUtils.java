package com.tellerix.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bitmap utilities.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

	/** The ratio of letter box format . Expressed as height/width. */
    public static final double LETTER_BOX_RATIO = 0.5625; //9.0/16; 

    /**
     * @return {@code true} if bmap width AND height are equal to or greater than maxWidth AND maxHeight respectively.
     */
	public static boolean isBitmapLarge(Bitmap bmap, int maxWidth, int maxHeight){
		// A null bitmap is never large, and both sides must reach their maxima.
		return bmap != null && bmap.getWidth() >= maxWidth && bmap.getHeight() >= maxHeight;
	}

    /**
     *
     * @param bmap Bitmap to be cropped
     * @return cropped Bitmap (whose height/width ratio is equal to LETTER_BOX_RATIO) of the original bitmap or
     * {@code null} if the bitmap is not tall enough to be cropped or the cropped size would be empty.
     */
	public static Bitmap createCropLetterbox(Bitmap bmap) {
		
		Bitmap letterboxCroppedBitmap = null;
		
		int bmapWith = bmap.getWidth();
		int newHeight = (int) (bmapWith *  LETTER_BOX_RATIO);
		// Example 1000x800: newHeight is 562 and deltaY is 119, so 119 pixels come off the top and
		// bottom and the result is 1000x562. A height of at most newHeight + 1 gives deltaY 0 and null.
		int deltaY = (bmap.getHeight() - newHeight) / 2;  
		
		if(deltaY <= 0) {
			return letterboxCroppedBitmap;
		}

		int newWidth = bmapWith;
		if (newHeight <= 0 || newWidth <= 0) {
			return letterboxCroppedBitmap;
		}

		letterboxCroppedBitmap = Bitmap.createBitmap(newWidth, newHeight, bmap.getConfig());
		Canvas canvas = new Canvas(letterboxCroppedBitmap);

		final Rect src = new Rect(0, deltaY, bmap.getWidth(), bmap.getHeight() - deltaY);
		final Rect dst = new Rect(0, 0, letterboxCroppedBitmap.getWidth(), letterboxCroppedBitmap.getHeight());

		canvas.drawBitmap(bmap, src, dst, null);

		return letterboxCroppedBitmap;
	}
	
	
	/**
	 * Resize a bitmap to fit within the max dimensions while still maintaining it's aspect ratio.
	 * If the bitmap is smaller than both dimensions then it keeps its size.
	 */
	public static Bitmap createScaledBitmap(Bitmap bmap, int maxWidth, int maxHeight) {
		Bitmap scaledBitmap = null;
		
		// Width is clamped first, then height from the same ratio, so both limits hold. Example
		// 1000x2000 in 800x600: first 800x1600, then 300x600. A new scaled bitmap is requested
		// even when nothing was clamped.
		int resizeWidth  = bmap.getWidth();
		int resizeHeight = bmap.getHeight();
				
		double aspectRatio = ((double)resizeWidth)/(double)resizeHeight;
		//resize if necessary
		if(resizeWidth > maxWidth) {
			resizeWidth  = maxWidth;
			resizeHeight = (int) Math.round(((double)resizeWidth)/aspectRatio);
		}
		if(resizeHeight > maxHeight) {
			resizeHeight = maxHeight;
			resizeWidth = (int) Math.round(((double)resizeHeight)*aspectRatio);
		}
		
		scaledBitmap = Bitmap.createScaledBitmap(bmap, resizeWidth, resizeHeight, true);
		return scaledBitmap;
	}
	
	/**
	 * Scale or shrink a bitmap as needed and return a new bitmap of exactly the given size,
	 * centered and cropped. Copies the source into a new bitmap, which is slow.
	 * @param picture The image that is to be shrunk or expanded
	 * @param vwidth The width of the result
	 * @param vheight The height of the result
	 * @return the original bitmap if it already has the given size, otherwise the resized copy
	 */
	public static Bitmap createBitmapOfExactSize(Bitmap picture, int vwidth, int vheight) {
		
        Matrix drawMatrix = new Matrix();
        
        int dwidth = picture.getWidth();
        int dheight = picture.getHeight();

		boolean fits = (dwidth < 0 || vwidth == dwidth) &&
		               (dheight < 0 || vheight == dheight);
		
		if (!fits) {
            // We need to resize if it is not an invalid size or if it does not match the requested size
        	
        	// Create an empty bitmap with a matching config but the requested size.
        	Config config  = Config.ARGB_8888;
        	Config oldConfig = picture.getConfig();
        	if(null != oldConfig) {
            	// ALPHA_8 and RGB_565 are kept; any other or missing config becomes ARGB_8888.
            	switch(oldConfig) {
            		case ALPHA_8:
                    	config  = Config.ALPHA_8;
            			break;
            		case RGB_565:
                    	config  = Config.RGB_565;
            			break;
            		case ARGB_8888:
            		default:
                    	config  = Config.ARGB_8888;
            	}
        	}
        	
    		Bitmap resizedPicture = Bitmap.createBitmap(vwidth, vheight, config);

	        // Draw the scaled picture into the empty bitmap.
        	Canvas resizedCanvas = new Canvas(resizedPicture);
            
        	float scale;
            float dx = 0, dy = 0;

            // Compares aspect ratios without dividing. The relatively wider side overflows and is
            // centered by a negative offset. Example: 400x200 into 100x100 gives scale 0.5 and dx
            // -50, keeping the middle of the image.
            if (dwidth * vheight > vwidth * dheight) {
                scale = (float) vheight / (float) dheight;
                dx = (vwidth - dwidth * scale) * 0.5f;
            } else {
                scale = (float) vwidth / (float) dwidth;
                dy = (vheight - dheight * scale) * 0.5f;
            }

            drawMatrix.setScale(scale, scale);
            // (int)(x + 0.5f) truncates toward zero, so a dx of -50 becomes a shift of -49.
            drawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
            
            resizedCanvas.concat(drawMatrix);
            
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            resizedCanvas.drawBitmap(picture, 0, 0, paint);
            
            // The source bitmap is not recycled; the caller holds both.
            picture = resizedPicture;
            
    		if (Log.isLoggable("IMAGE_OPT", Log.INFO)) {
    			int origSize = dwidth * dheight;
    			int resSize = picture.getWidth() * picture.getHeight();
    			Log.i("IMAGE_OPT", "resized image to " + resSize * 100 / origSize + "% from original size");
    		}
		}
        
		return picture;
	}
	

	/**
	 * Scale or shrink a bitmap as needed and draw it centered and clipped into the given area of the canvas.
	 */
	public static void drawResized(Canvas canvas, Bitmap picture, int width, int height, int left, int top) {
		
        Matrix drawMatrix = new Matrix();
        
        int dwidth = picture.getWidth();
        int dheight = picture.getHeight();

		boolean fits = (dwidth < 0 || width == dwidth) &&
		               (dheight < 0 || height == dheight);
		
		if (fits) {
			// We don't need to resize
			canvas.drawBitmap(picture, left, top, null);
			return;
		} else {
        	float scale;
            float dx = 0, dy = 0;

            if (dwidth * height > width * dheight) {
                scale = (float) height / (float) dheight;
                dx = (width - dwidth * scale) * 0.5f;
            } else {
                scale = (float) width / (float) dwidth;
                dy = (height - dheight * scale) * 0.5f;
            }

            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate(left + (int) (dx + 0.5f), top + (int) (dy + 0.5f));

            // save/restore keeps the clip and matrix from affecting later drawing on the caller's
            // canvas.
            canvas.save();
            canvas.clipRect(left, top, left + width, top + height);
            canvas.concat(drawMatrix);
            
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(picture, 0, 0, paint);
            canvas.restore();
		}
	}
    
	/**
	 * width and height are the image's own size as given by the caller; nothing here reads it from
	 * the stream.
	 */
	public static Bitmap safelyLoadBitmap(Context ctx, Uri uri, int width, int height, int maxWidth, int maxHeight)
			throws IOException {
		
	    int scale = 1;
    	// Example: 4000x3000 with maxima 1000x1000 gives min(3, 4) = 3. Rounding can give 0 when
    	// one side is far under its maximum, and values below 1 do not subsample. The decoder may
    	// round the sample size down to a power of two, so the result can exceed the maxima.
    	if (height > maxHeight || width > maxWidth) {
    		// Work out how much we can scale down with inSampleSize to fit the maximums exactly
    	    scale = Math.min(Math.round((float)height / maxHeight),
    	                     Math.round((float)width  / maxWidth));
    	}
		Options imageOption = new BitmapFactory.Options();
		imageOption.inSampleSize = scale;
    	
        InputStream is = null;
        Bitmap thumb;
        
        try {
	        is = ctx.getContentResolver().openInputStream(uri);

	    	// decodeStream returns null for undecodable data, and that null is returned. The
	    	// stream is closed in finally even if decoding throws.
	    	thumb = BitmapFactory.decodeStream(is, null, imageOption);
	    	if (thumb != null && Log.isLoggable("IMAGE_OPT", Log.INFO)) {
				int origSize = width * height;
				int resSize = thumb.getWidth() * thumb.getHeight();
				Log.i("IMAGE_OPT", "sampling image to " + resSize * 100 / origSize + "% from original size");
			}
        } finally {
        	if (is != null) {
        		is.close();
            }
        }
    	return thumb;
	}

    public static Bitmap createScaledAndCroppedBitmapFromLarge(Bitmap bmap, int thumbnailMaxWidth, int thumbnailMaxHeight, Bitmap.Config requestConversionToConfig){

    	//- scale if large
    	//- decide dimension to crop
    	//- crop
    	//- if requestConversionToConfig is not null (this is requested by app) and the final if the bitmap has a different
    	//  configuration then we should make a copy of it.
    	
    	Bitmap thumbnailBitmap = null; //in case image is not large, return null
    	
    	if(isBitmapLarge(bmap, thumbnailMaxWidth, thumbnailMaxHeight)){
    		thumbnailBitmap = createScaledCroppedBitmap(bmap, thumbnailMaxWidth, thumbnailMaxHeight, requestConversionToConfig);
    	}

    	return thumbnailBitmap;
    }

    public static Bitmap createScaledCroppedBitmap(Bitmap bmap, int thumbnailMaxWidth, int thumbnailMaxHeight, Bitmap.Config requestConversionToConfig) {

    	// Square images count as portrait.
    	final boolean imageIsLandscape = isBitmapLandscape(bmap);
    	
    	//- define size reference
    	float sizeReference;
    	
    	// Landscape images are scaled to the maximum height, others to the maximum width. Example:
    	// 1600x1200 into 300x300 gives factor 4 and a 400x300 bitmap.
    	if(imageIsLandscape) {
    		sizeReference = ((float)bmap.getHeight())/((float)thumbnailMaxHeight);
    	} else {
    		sizeReference = ((float)bmap.getWidth())/((float)thumbnailMaxWidth);
    	}

    	//- calculate the size of the bitmap to be cropped
    	int bitmapToBeCroppedNewWidth  = (int)(bmap.getWidth()/sizeReference);
    	int bitmapToBeCroppedNewHeight = (int)(bmap.getHeight()/sizeReference);
    	
    	//- create resized bitmap (due to excessive bmap lengths)
    	Bitmap bitmapToBeCropped = null;
    	try {
    	    // Running out of memory yields null instead of an error.
    	    bitmapToBeCropped = Bitmap.createScaledBitmap(bmap, bitmapToBeCroppedNewWidth, bitmapToBeCroppedNewHeight, true);
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "createScaledCroppedBitmap: Exception thrown!" + oom);
			return null;
		}
    	
    	
    	//- decide where to crop
    	int verticalCuttingGap = 0;
    	int horizontalCuttingGap = 0;
    	
    	// Landscape width is cut to thumbnailMaxHeight and portrait height to thumbnailMaxWidth,
    	// each centered, so the result is square. Example: the 400x300 above loses 50 on each
    	// side.
    	if(imageIsLandscape){
    		verticalCuttingGap = bitmapToBeCroppedNewWidth  - thumbnailMaxHeight;
    	} else {
    		horizontalCuttingGap = bitmapToBeCroppedNewHeight  - thumbnailMaxWidth;
    	}
    	
    	//- crop
    	Bitmap croppedBitmap = null;
    	if((verticalCuttingGap > 0) || (horizontalCuttingGap > 0)) {
    		
    		try {
    		    croppedBitmap = Bitmap.createBitmap(bitmapToBeCropped,
    	    			                            (verticalCuttingGap  / 2),
    	    			                            (horizontalCuttingGap  / 2),
    	    			                            (bitmapToBeCroppedNewWidth  - verticalCuttingGap),
    	    			                            (bitmapToBeCroppedNewHeight - horizontalCuttingGap));
    		    // The intermediate is recycled only after a crop; without one, it is the bitmap
    		    // returned.
    		    if (bitmapToBeCropped != bmap) {
    		        bitmapToBeCropped.recycle();
    		    }
			} catch (OutOfMemoryError oom) {
				Log.e(TAG, "createScaledCroppedBitmap: Exception thrown!" + oom);
				return null;
			}
    	} else {
    		croppedBitmap = bitmapToBeCropped;
    	}

    	Bitmap reconfiguredCroppedBitmap = null;
    	// A null requestConversionToConfig keeps the config. If copy() returns null, the cropped
    	// bitmap is recycled and null is returned.
    	if(requestConversionToConfig != null && croppedBitmap.getConfig() != requestConversionToConfig) {
	    	reconfiguredCroppedBitmap =  croppedBitmap.copy(requestConversionToConfig, false);
	    	if(reconfiguredCroppedBitmap == null) {
	    		Log.e(TAG, "Cannot convert " + croppedBitmap.getConfig().toString() + " to " + requestConversionToConfig);
				croppedBitmap.recycle();
	    		reconfiguredCroppedBitmap = null;
	    	}
    	} else {
    		reconfiguredCroppedBitmap = croppedBitmap;
    	}

    	return reconfiguredCroppedBitmap;
    }

    public static boolean isBitmapLandscape(Bitmap bmap) {
    	return bmap.getWidth() > bmap.getHeight();
    }


    /**
     * @param stream the encoded image. If android.os.Build.VERSION.SDK_INT < 11 then bitmapToBeReused is not used.
     * @param context
     * @param bitmapToBeReused Provide bitmap to be reused. The Bitmap given MUST have been
     *        decoded in the same module (a.k.a jpeg, png) and with BitmapFactory.Options.inMutable to true.
     *
     * @return Drawable at 100% scale.
     */
    @TargetApi(11)
    public static Drawable createUnscaledDrawableFromStream(InputStream stream,
    														Context context,
    														Bitmap bitmapToBeReused) {
    	Bitmap pic;
    	Drawable drawable = null;
    	
		// The reuse path runs only on API 11 or later, where inBitmap exists. Otherwise, or with
		// no bitmap offered, a new bitmap is decoded.
		if (bitmapToBeReused != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	Options opts = new Options(); //Use default instance
	    	opts.inBitmap = bitmapToBeReused;
	    	opts.inSampleSize = 1;
			pic = BitmapFactory.decodeStream(stream, null, opts);
		} else {
			pic = BitmapFactory.decodeStream(stream);
		}
		
		if (pic != null) {
			// Matching the display density makes BitmapDrawable draw one bitmap pixel per screen
			// pixel.
			pic.setDensity(context.getResources().getDisplayMetrics().densityDpi);
			drawable = new BitmapDrawable(context.getResources(), pic);
		}

		return drawable;
    }

	/**
	 * Loads bitmapFile picture and attempts to correctly rotate the image according to the EXIF orientation attribute detected in the input file.
	 * 
	 * @param bitmapFile
	 * @param wasImageRotated This is an empty container where wasImageRotated.set(true) is used to flag if the image had to be rotated, false otherwise.
	 * @return the loaded, possibly rotated, image
	 */
    public static Bitmap loadBitmapFromCamera(File bitmapFile, final AtomicBoolean wasImageRotated) {
    	if(wasImageRotated != null) {
    		// Reset first, so every return path that does not rotate reports false.
    		wasImageRotated.set(false);
    	}
    	
    	final Bitmap originalImage = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
    	
    	//Rotate the picture if this was taken in landscape mode
    	int rotation;
    	// ExifInterface needs API 5; older devices get the image as decoded.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
	    	try {
	    		final ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
	    		final String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	    		if(attribute != null && originalImage != null) {
					final int originalBitmapWidth = originalImage.getWidth();
					final int originalBitmapHeight = originalImage.getHeight();

		    		final int orientation = Integer.parseInt(attribute);
					// Only the three pure rotations are handled. Other values, mirrored ones
					// included, leave the image as decoded.
					switch(orientation){
						case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
						case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
						case ExifInterface.ORIENTATION_ROTATE_270:rotation = 270; break;
						default:
							rotation = 0;
					}
					
					if(rotation > 0) {
						if(wasImageRotated != null) {
							wasImageRotated.set(true);
						}
					
				    	final Matrix rotationMatrix = new Matrix();
						rotationMatrix.preRotate((float)rotation, originalBitmapWidth/2, originalBitmapHeight/2);
				    	// The rotated copy is returned, and the decoded original is not recycled.
				    	return Bitmap.createBitmap(originalImage, 0, 0, originalBitmapWidth, originalBitmapHeight, rotationMatrix, true);
					}
	    		}
			} catch (IOException e) {
				 /*Don't do anything just return the original image*/
			} 
    	}
    	
    	return originalImage;
	} 



}
