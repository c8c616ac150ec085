/*
 * Trims uniformly coloured borders from downloaded images, keeps the results in a file cache, and
 * broadcasts where they are and how large they are. Each request first goes to
 * respondWithCachedCopy, which answers from the image cache and from a second cache of
 * width/height pairs. On a miss, a request without the initial-URL extra is sent out again with
 * that extra set. A request that carries the extra is treated as a download result: the image is
 * decoded, and cropIfNeeded finds the four edges through the find/ensure helpers and sameColor.
 * saveAndRespond then stores the JPEG and its size before broadcasting success. onCreate must set
 * up both caches before any request is handled, and deinitialize cleans them up.
 */
package com.tellerix.android.commons.downloader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.commons.MultithreadingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CropBordersImageService extends MultithreadingService<String> {

	public static final String EXTRA_BORDERS_CROP_INITIAL_URL = "crop_borders_initial_url";

	public static final String RESPONSE_EXTRA_WIDTH = "image_width_after_crop";
	public static final String RESPONSE_EXTRA_HEIGTH = "image_height_after_crop";

	private static final String TAG = "CropBordersImageService";
	/**
	 * Compile-time switch for the debug logging that wraps every Log.d call in this class.
	 */
	private static final boolean LOG = true;

	/**
	 * sameColor divides the ARGB distance by 510, so pixels within a distance of about 45.9 of the
	 * corner colour count as border.
	 */
	private static final double PIXEL_TOLERANCE = 0.09;
    
    /**
     * Holds cropped JPEGs, keyed by the URL the caller originally requested.
     */
    private CacheStrategy cacheStrategy;
    /**
     * Holds the width/height pair of each cached image under the same request URL, so a cache hit
     * can report dimensions without decoding the image.
     */
    private CacheStrategy sizesCacheStrategy;

	public CropBordersImageService() {
		super();
	}

    @Override
    public void onCreate() {
        if (LOG) Log.d(TAG, "onCreate");
        super.onCreate();
        cacheStrategy = new SizeBasedFileCacheStrategy("crop_borders", "crop_borders_tmp");
        cacheStrategy.setContext(this);
        
        // Set up the cache strategy
        Bundle extras = new Bundle();
        // The image cache is set up with an empty bundle; the size limit is added to the same
        // bundle only afterwards, so only the sizes cache receives it.
        cacheStrategy.setup(extras);
        sizesCacheStrategy = new SizeBasedFileCacheStrategy("crop_borders_sizes", "crop_borders_sizes_tmp");
        sizesCacheStrategy.setContext(this);
        
        // limit the sizes cache to 1MB
        extras.putInt("cache_strategy_max_cache_size", 1024 * 1024 * 1);
        // The sizes cache gets a 1 MB limit through the cache_strategy_max_cache_size key.
        sizesCacheStrategy.setup(extras);
    }		

	@Override
	protected int getThreadsCount() {
		// Requests are processed on two worker threads, so the caches and the instance fields are
		// shared between them.
		return 2;
	}

	@Override
	protected String getExecutionId(Intent intent) {
		// The request's data string serves as its execution id, so requests for the same URL share
		// an id.
		return intent.getDataString();
	}

	@Override
	protected void onHandleIntent(Intent intent, int attemptNum) throws Exception {
        if (LOG) Log.d(TAG, "onHandleIntent " + intent);
        // A cache hit broadcasts success at once and skips both downloading and cropping.
        if (respondWithCachedCopy(intent)) {
            return;
        }
        // The initial-URL extra marks an intent that has already been sent on by startDownloader;
        // without it the request is new.
        if (!intent.hasExtra(EXTRA_BORDERS_CROP_INITIAL_URL)) {
            startDownloader(intent);
        } else {
            processImage(intent);
        }
	}

    private void processImage(Intent intent) {
        MyServiceArgs args = new MyServiceArgs(intent);
        // Only the download-complete action leads to cropping; any other action falls through to
        // respondFailure.
        if (intent.getAction().equals(args.getActionDownloadComplete())) {
            try {
                loadImageAndCrop(args);
                return;
            } catch (IOException e) {
                Log.w(TAG, "Failed to crop image", e);
            }
        }
        // Reached for a non-complete action and for any IOException while loading, cropping or
        // saving; other exceptions propagate out of onHandleIntent.
        respondFailure(args);
    }

    private void loadImageAndCrop(MyServiceArgs args) throws IOException {
        if (LOG) Log.d(TAG, "loading image from cache");
        // The data URI of a completed download points at the downloaded file, which is read
        // through the content resolver.
        InputStream input = getContentResolver().openInputStream(args.getDataUri());
        try {
            Bitmap source = BitmapFactory.decodeStream(input);
            if (source == null) {
                // An undecodable stream is turned into an IOException so that processImage reports
                // failure instead of crashing.
                throw new IOException("Failed to decode image");
            }
            // cropIfNeeded either returns source itself or recycles source and returns a new
            // bitmap, so exactly one bitmap remains alive here.
            Bitmap result = cropIfNeeded(source);
            saveAndRespond(result, args);
            // Recycling happens only after saveAndRespond has compressed and measured the bitmap;
            // if saving throws, the bitmap is not recycled here.
            result.recycle();
        } finally {
            input.close();
        }
    }

    static Bitmap cropIfNeeded(Bitmap source) {
        if (LOG) Log.d(TAG, "checking do we need crop");
        
        int width = source.getWidth();
        int height = source.getHeight();
        // A zero-sized bitmap has no pixel to sample, so it is returned as is.
        if ((width == 0) || (height == 0)) {
            return source;
        }
        
        // The top-left pixel is taken as the border colour for the top; a result of -1 means no
        // top border and makes cropTop 0.
        int topEdge = findTopBorderEdge(source.getPixel(0, 0), source);
        if (topEdge >= height) {
            return source;
        }
        
        // The bottom is compared against the bottom-left pixel; for a uniform image
        // ensureBottomBorder starts at row 0, finds every row matching, returns 0, and this guard
        // returns source unchanged.
        int bottomEdge = findBottomBorderEdge(source.getPixel(0, height - 1), source);
        if (bottomEdge <= 0) {
            return source;
        }
        
        // The left side is compared against the top-left pixel, like the top.
        int leftEdge = findLeftBorderEdge(source.getPixel(0, 0), source);
        if (leftEdge >= width) {
            return source;
        }
        
        // The right side is compared against the top-right pixel.
        int rightEdge = findRightBorderEdge(source.getPixel(width - 1, 0), source);
        if (rightEdge < 0) {
            return source;
        }
        
        // All four searches reported no border, so no copy is made.
        if ((topEdge < 0) && (leftEdge < 0) && (bottomEdge >= height) && (rightEdge >= width)) {
            // there is no border image
            return source;
        }
        
        // here we have border
        int cropTop = topEdge + 1;
        // topEdge and leftEdge are the last border row and column, so the crop starts one past
        // them, while bottomEdge and rightEdge are the first border row and column and serve as
        // exclusive ends. Example: a 100x100 image with a 10-pixel white frame gives topEdge 9,
        // leftEdge 9, bottomEdge 90 and rightEdge 90, so the crop runs from 10,10 with width 80
        // and height 80.
        int cropLeft = leftEdge + 1;
        int cropWidth = rightEdge - cropLeft;
        int cropHeight = bottomEdge - cropTop;
        // Borders that meet or overlap leave no positive area, and the image is then returned
        // uncropped.
        if ((cropWidth  <= 0 ) || (cropHeight <= 0)) {
            return source;
        }
        
        // cropBitmap draws into a new bitmap, so source can be recycled at once; callers must not
        // use the bitmap they passed in after a crop.
        Bitmap result = cropBitmap(source, cropLeft, cropTop, cropWidth, cropHeight);
        source.recycle();
        return result;
    }

    /**
	 * @return non-inclusive border edge if found, otherwise height of image
	 */
    static int findBottomBorderEdge(int borderColor, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Only the centre column is probed here; the full-width check is done by
        // ensureBottomBorder.
        int centerX = width / 2;
        for (int y = height - 1; y >= 0; --y) {
            int pixel = source.getPixel(centerX, y);
            if (!sameColor(borderColor, pixel, PIXEL_TOLERANCE)) {
                // The bottom row already differs at the centre, so there is no bottom border and
                // height is returned as the exclusive end.
                if (y == (height - 1)) {
                    return height;
                } else {
                    // y + 1 is the highest row of the bottom band seen in the centre column.
                    return ensureBottomBorder(borderColor, source, y + 1);
                }
            }
        }
        // The whole centre column matched, so the full-width check starts from row 0.
        return ensureBottomBorder(borderColor, source, 0);
    }

    /**
	 * @return border edge if border big enough otherwise height of image
	 */
    private static int ensureBottomBorder(int borderColor, Bitmap source, int firstNonBorderLine) {
        int width = source.getWidth();
        int height = source.getHeight();
        int edge = firstNonBorderLine;
        
        // Walks down from the candidate edge, checking every pixel of each row. A differing pixel
        // in column x pushes edge down to the row where that column returns to the border colour,
        // and scanning resumes on the next row, so on return every row below edge has fully
        // matched.
        for (int y = firstNonBorderLine; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int pixel = source.getPixel(x, y);
                if (!sameColor(borderColor, pixel, PIXEL_TOLERANCE)) {
                    // Assigning to the loop variable makes the outer loop's ++y continue just
                    // below the new edge.
                    y = findBottomBorderEdgeReverted(borderColor, source, x, y);
                    if (y < 0) {
                        // non border edge found;
                        return height;
                    }
                    edge = y;
                    break;
                }
            }
        }
        
        return edge;
    }

    /**
     * @param y - which is not match border color
     * @return border edge if found, otherwise -1
     */
    private static int findBottomBorderEdgeReverted(int borderColor,
            Bitmap source, int x, int y) {
        int height = source.getHeight();
        // Starts at the mismatching pixel itself and moves down column x to the first pixel that
        // matches the border colour again.
        for (; y < height; ++y) {
            int pixel = source.getPixel(x, y);
            if (sameColor(borderColor, pixel, PIXEL_TOLERANCE)) {
                return y;
            }
        }
        return -1;
    }

    /**
	 * @return non-inclusive border edge if found, otherwise -1 (so top border is 'topEdge + 1', if height is 0 '1')
	 */
    static int findTopBorderEdge(int borderColor, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Only the centre column is probed first; ensureTopBorder then checks whole rows.
        int centerX = width / 2;
        for (int y = 0; y < height; ++y) {
            int pixel = source.getPixel(centerX, y);
            if (!sameColor(borderColor, pixel, PIXEL_TOLERANCE)) {
                if (y == 0) {
                    // The first row already differs at the centre, so there is no top border.
                    return -1;
                } else {
                    // y - 1 is the lowest row of the top band seen in the centre column.
                    return ensureTopBorder(borderColor, source, y - 1);
                }
            }
        }
        // The whole centre column matched, so every row from the bottom up is checked.
        return ensureTopBorder(borderColor, source, height - 1);
    }

    /**
     * @return border edge if border big enough otherwise -1
     */
    private static int ensureTopBorder(int borderColor, Bitmap source, int firstNonBorderLine) {
        int width = source.getWidth();
        int edge = firstNonBorderLine;
        
        // Mirrors ensureBottomBorder going upward: a differing pixel moves edge up to where its
        // column matches again, so on return every row above edge has fully matched; a column that
        // never matches again up to row 0 gives -1.
        for (int y = firstNonBorderLine; y >= 0; --y) {
            for (int x = 0; x < width; ++x) {
                int pixel = source.getPixel(x, y);
                if (!sameColor(borderColor, pixel, PIXEL_TOLERANCE)) {
                    y = findTopBorderEdgeReverted(borderColor, source, x, y);
                    if (y < 0) {
                        // non border edge found;
                        return -1;
                    }
                    edge = y;
                    break;
                }
            }
        }
        
        return edge;
     }

	   /**
     * @param y - which is not match border color
     * @return border edge if found, otherwise -1
     */
    private static int findTopBorderEdgeReverted(int borderColor,
            Bitmap source, int x, int y) {
        // Moves up column x from the mismatching row to the first pixel that matches the border
        // colour again.
        for (; y >= 0; --y) {
            int pixel = source.getPixel(x, y);
            if (sameColor(borderColor, pixel, PIXEL_TOLERANCE)) {
                return y;
            }
        }
        return -1;
    }

	/**
	 * @return non-inclusive border edge if found, otherwise width of image
	 */
    static int findRightBorderEdge(int borderColor, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Only the middle row is probed first; ensureRightBorder then checks whole columns.
        int centerY = height / 2;
        for (int x = width - 1; x >= 0; --x) {
            int pixel = source.getPixel(x, centerY);
            // sameColor is symmetric, so the swapped argument order here gives the same answer as
            // in the vertical searches.
            if (!sameColor(pixel, borderColor, PIXEL_TOLERANCE)) {
                if (x == width - 1) {
                    // The last column already differs in the middle row, so there is no right
                    // border and width is returned as the exclusive end.
                    return width;
                } else {
                    // x + 1 is the leftmost column of the right band seen in the middle row.
                    return ensureRightBorder(borderColor, source, x + 1);
                }
            }
        }
        return ensureRightBorder(borderColor, source, 0);
    }

    /**
	 * @return border edge if border big enough otherwise width of image
	 */
    private static int ensureRightBorder(int borderColor, Bitmap source, int fistNonBorderLine) {
        int height = source.getHeight();
        int width = source.getWidth();
        int edge = fistNonBorderLine;
        
        // Walks right column by column; a differing pixel moves edge to the column where that row
        // returns to the border colour, so on return every column right of edge has fully matched.
        for (int x = fistNonBorderLine; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int pixel = source.getPixel(x, y);
                if (!sameColor(pixel, borderColor, PIXEL_TOLERANCE)) {
                    x = findRightBorderEdgeReverted(borderColor, source, x, y);
                    if (x < 0) {
                        // non-border image has been found
                        return width;
                    }
                    edge = x;
                    break;
                }
            }
        }
        return edge;
    }

    /**
     * @param y - which is not match border color
     * @return border edge if found, otherwise -1
     */
    private static int findRightBorderEdgeReverted(int borderColor,
            Bitmap source, int x, int y) {
        int width = source.getWidth();
        // Moves right along row y from the mismatching pixel to the first one that matches the
        // border colour again.
        for (; x < width; ++x) {
            int pixel = source.getPixel(x, y);
            if (sameColor(pixel, borderColor, PIXEL_TOLERANCE)) {
                return x;
            }
        }
        
        return -1;
    }

    /**
	 * @return last border edge if found, otherwise -1
	 */
    static int findLeftBorderEdge(int borderColor, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Only the middle row is probed first; ensureLeftBorder then checks whole columns.
        int centerY = height / 2;
        for (int x = 0; x < width; ++x) {
            int pixel = source.getPixel(x, centerY);
            if (!sameColor(pixel, borderColor, PIXEL_TOLERANCE)) {
                if (x == 0) {
                    // The first column already differs in the middle row, so there is no left
                    // border.
                    return -1;
                }
                // x - 1 is the rightmost column of the left band seen in the middle row.
                return ensureLeftBorder(borderColor, source, x - 1);
            }
        }
        return ensureLeftBorder(borderColor, source, width - 1);
    }

	   /**
	 * @param y - which is not match border color
	 * @return border edge if found, otherwise -1
	 */
    private static int findLeftBorderEdgeReverted(int borderColor,
            Bitmap source, int x, int y) {
        // Moves left along row y from the mismatching pixel to the first one that matches the
        // border colour again.
        for (; x >= 0; --x) {
            int pixel = source.getPixel(x, y);
            if (sameColor(pixel, borderColor, PIXEL_TOLERANCE)) {
                return x;
            }
        }
        
        return -1;
    }

    /**
	 * @return border edge if border big enough otherwise -1
	 */
    static int ensureLeftBorder(int borderColor, Bitmap source, int firstNonBorderLine) {
        int height = source.getHeight();
        int edge = firstNonBorderLine;
        
        // Walks left from the candidate edge; a differing pixel moves edge to where its row
        // matches again, so on return every column left of edge has fully matched, and a row that
        // never matches again gives -1.
        for (int x = firstNonBorderLine; x >= 0; --x) {
            for (int y = 0; y < height; ++y) {
                int pixel = source.getPixel(x, y);
                if (!sameColor(pixel, borderColor, PIXEL_TOLERANCE)) {
                    x = findLeftBorderEdgeReverted(borderColor, source, x, y);
                    if (x < 0) {
                        // non-border image has been found
                        return -1;
                    }
                    edge = x;
                    break;
                }
            }
        }
        return edge;
    }

    /**
	 * colors considered the same if they different no more than "tolerance 
	 * percents".
	 * */
	private static boolean sameColor(int color1, int color2, double tolerance) {
		// Identical colours skip the channel arithmetic and the square root.
		if (color1 == color2) {
			return true;
		}

		// Masking before the unsigned shift keeps alpha in 0..255 instead of letting it carry the
		// int's sign.
		int a1 = (color1 & (0xFF << 24)) >>> 24;
		int r1 = (color1 & (0xFF << 16)) >>> 16;
		int g1 = (color1 & (0xFF << 8)) >>> 8;
		int b1 = color1 & 0xFF;

		int a2 = (color2 & (0xFF << 24)) >>> 24;
		int r2 = (color2 & (0xFF << 16)) >>> 16;
		int g2 = (color2 & (0xFF << 8)) >>> 8;
		// Example: opaque white against 0xFFF0F0F0 differs by 15 in each of R, G and B, so d =
		// sqrt(675) ≈ 26.0 and 26.0 / 510 ≈ 0.051, below 0.09, and the two count as the same.
		int b2 = color2 & 0xFF;

		// euclidic metrics
		double d = Math.sqrt((a1 - a2) * (a1 - a2) + (r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2));

		// max color difference is 'black-white' = sqrt(0+255^2 +255^2 +255^2+255^2) = sqrt(255^2 * 4) = 2*255 
		return d / (2 * 255) < tolerance;
	}

	private static Bitmap cropBitmap(Bitmap source, int left, int top, int width, int height) {
		if (LOG) Log.d(TAG, "cropping bitmap");
		
		// ARGB_8888 is kept whenever the source reports no config.
		Bitmap.Config colorConfig = Bitmap.Config.ARGB_8888;
		Bitmap.Config sourceConfig = source.getConfig();
		// Without this check, switching on a null enum would throw a NullPointerException.
		if (sourceConfig != null) {
			switch (sourceConfig){
			case RGB_565:
				colorConfig = Bitmap.Config.RGB_565;
				break;
			case ALPHA_8: 
				colorConfig = Bitmap.Config.ALPHA_8;
				break;
			default:
				colorConfig = Bitmap.Config.ARGB_8888;
				break;
			}
		}
		// The new bitmap has exactly the crop size.
		Bitmap result = Bitmap.createBitmap(width, height, colorConfig);
		Canvas canvas = new Canvas(result);
		// Rect right and bottom are exclusive, so src covers columns left to left + width - 1, and
		// it matches dst in size, so nothing is scaled.
		Rect src = new Rect(left, top, left + width, top + height);
		Rect dst = new Rect(0, 0, width, height);
		canvas.drawBitmap(source, src, dst, null);
		return result;
	}

	/**
	 * Scans column x from startsY in vertical direction until a pixel differs from color,
	 * then checks the line before it.
	 * @param vertStep 1 or -1 (from start to end or back).
	 */
	private int findHorzontalBorderEdge(int color, Bitmap bitmap, int x, int startsY, int vertStep) {
		int height = bitmap.getHeight();
		for (int y = startsY; y < height && y >= 0; y += vertStep) {
			int colour = bitmap.getPixel(x, y);
			if (colour != color) {
				return ensureHorizontalBorderEdge(color, bitmap, y - 1, vertStep >=0?-1:1);
			}
		}
		// all test points match the border color
		return ensureHorizontalBorderEdge(color, bitmap, height - 1, vertStep >=0?-1:1);
	
	}

	private int ensureHorizontalBorderEdge(int color, Bitmap bitmap, int startY, int vertStep) {
		int width = bitmap.getWidth();
		for (int x = 0; x < width; ++x) {
			int colour = bitmap.getPixel(x, startY);
			if (colour != color) {
				// the line shifts - test the following one
				return ensureHorizontalBorderEdge(color, bitmap, findHorzontalBorderEdge(color, bitmap, x, startY, vertStep<0?1:-1), vertStep);
			}
		}
		// every point of the line has the border color
		return startY;
	}

	private void saveAndRespond(Bitmap source, MyServiceArgs args) throws IOException {
        if (LOG) Log.d(TAG, "saving image into cache");
        // The key comes from the initial URL, which is the same URI that respondWithCachedCopy
        // reads from a later request's data, so the entry can be found again.
        Object cacheKey = cacheStrategy.getKeyByUri(args.getInitialUri());
        OutputStream output = cacheStrategy.openOutputStream(cacheKey);
        try {
            // Stored as JPEG at quality 90, which drops any alpha channel.
            source.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } finally {
            output.close();
        }
		// Committed only after the stream is closed, so a failed compress leaves nothing
		// committed.
		cacheStrategy.commitOutputStream(cacheKey);
		// The recorded size is that of the cropped bitmap, matching what is broadcast.
		saveImageSize(source.getWidth(), source.getHeight(), args.getInitialUri());
        respondSuccess(args, cacheStrategy.getCacheUri(cacheKey, args.getAuthority()), source.getWidth(), source.getHeight());
    }

    private void saveImageSize(int width, int height, Uri initialUri) throws IOException {
        if (LOG) Log.d(TAG, "saving image size into cache");
        Object cacheKey = sizesCacheStrategy.getKeyByUri(initialUri);
        // ObjectOutputStream writes its stream header before the two ints; respondWithCachedCopy
        // reads them back with ObjectInputStream in the same order, width first.
        ObjectOutputStream output = new ObjectOutputStream(sizesCacheStrategy.openOutputStream(cacheKey));
        try {
            output.writeInt(width);
            output.writeInt(height);
        } finally {
            output.close();
        }
		sizesCacheStrategy.commitOutputStream(cacheKey);
    }

    private void startDownloader(Intent intent) {
        if (LOG) Log.d(TAG, "starting downloader");
        // With no data URI nothing is sent and no response is broadcast.
        DownloaderService.ServiceArgs args = new DownloaderService.ServiceArgs(intent);
        Uri uri = args.getDataUri();
        if (uri != null) {
            String initialUrl = uri.toString();
            // The URL passed on is the one returned by ImageCropDecorator.getInitialUrl, while the
            // original URL is kept in the extra for cache keys and responses.
            String enhancedUrl = ImageCropDecorator.getInitialUrl(initialUrl);
            // The copy keeps the original action, component and extras; only the data is replaced
            // and the extra is added, and onHandleIntent uses that extra to route an intent to
            // processImage.
            Intent downloadIntent = new Intent(intent);
            downloadIntent.setData(Uri.parse(enhancedUrl));
            downloadIntent.putExtra(EXTRA_BORDERS_CROP_INITIAL_URL, initialUrl);
            startService(downloadIntent);
        }
    }

    private boolean respondWithCachedCopy(Intent intent) throws IOException {
        if (LOG) Log.d(TAG, "respondWithCachedCopy begin");
        MyServiceArgs args = new MyServiceArgs(intent);
        Uri uri = args.getDataUri();
        
        // Without a data URI there is nothing to look up, and the request continues as a miss.
        if (uri != null) {
			Object keyByUri = cacheStrategy.getKeyByUri(uri);
			if (cacheStrategy.exists(keyByUri)) {
                if (LOG) Log.d(TAG, "found value in cache");
                Object sizeKey = sizesCacheStrategy.getKeyByUri(uri);
				if (!sizesCacheStrategy.exists(sizeKey)) {
					// An image can be cached without its size entry; its dimensions are then read
					// from the cached file and stored before they are used.
					saveImageSize(cacheStrategy.getCacheUri(keyByUri, args.getAuthority()), uri);
                }
                if (LOG) Log.d(TAG, "getting image size from cache");
                // Expects the header and two ints written by saveImageSize.
                ObjectInputStream input = new ObjectInputStream(getContentResolver().openInputStream(sizesCacheStrategy.getCacheUri(keyByUri, args.getAuthority())));
                int width;
                int height;
                try {
                    width = input.readInt();
                    height = input.readInt();
                } finally {
                    input.close();
                }
                // The broadcast points at the cached image and carries the stored dimensions.
                respondSuccess(args, cacheStrategy.getCacheUri(keyByUri, args.getAuthority()), width, height);
                if (LOG) Log.d(TAG, "respondWithCachedCopy returning true");
                return true;
			} else {
			    if ( LOG ) Log.d(TAG, "respondWithCachedCopy returning false");
			    return false;
			}
		}
        
        return false;
	}

	private void saveImageSize(Uri uri, Uri initialUri) throws IOException {
		if (LOG) Log.d(TAG, "saving image size to cache");
		// get just size before loading into memory
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the image header is parsed and outWidth/outHeight are set, so no pixel memory is
		// allocated.
		opts.inJustDecodeBounds = true;

		InputStream stream = getContentResolver().openInputStream(uri);
		try {
			// The decode result is ignored; only the filled options matter.
			BitmapFactory.decodeStream(stream, null, opts);
		} finally {
			stream.close();
		}
		if ((opts.outWidth <= 0) || (opts.outHeight <= 0)) {
			// BitmapFactory may fail to get image sizes without decoding data into memory
			if (LOG) Log.d(TAG, "BitmapFactory failed to detect image size, loading image into memory");
			// The first stream has been consumed and closed, so a fresh one is opened for the full
			// decode.
			stream = getContentResolver().openInputStream(uri);
			Bitmap tmpImage;
			try {
				tmpImage = BitmapFactory.decodeStream(stream);
			} finally {
				stream.close();
			}
			opts.outWidth = tmpImage.getWidth();
			opts.outHeight = tmpImage.getHeight();
			tmpImage.recycle();
		}
		// Stored under initialUri, which here is the request's data URI, so the next lookup for
		// that URL finds it.
		saveImageSize(opts.outWidth, opts.outHeight, initialUri);
	}

	private void respondSuccess(MyServiceArgs args, Uri imageUri, int width, int height) {
        if (LOG) Log.d(TAG, "respond with success");
        Intent intent = new Intent(args.getActionDownloadComplete());
        intent.setData(imageUri);
        intent.putExtra(RESPONSE_EXTRA_WIDTH, width);
        intent.putExtra(RESPONSE_EXTRA_HEIGTH, height);
        // request_url lets listeners match the broadcast to the URL they asked for; the initial
        // URL is used when present, otherwise the data URI.
        if (args.getInitialUri() != null) {
            intent.putExtra("request_url", args.getInitialUri().toString());
        } else {
            intent.putExtra("request_url", args.getDataUri().toString());
        }
        sendBroadcast(intent);
    }
    
    private void respondFailure(MyServiceArgs args){
        if (LOG) Log.d(TAG, "responding failure");
        Intent intent = new Intent(args.getActionDownloadFailed());
        
        // The failure broadcast carries the initial URL as its data only when the request had a
        // data URI.
        if (args.getDataUri() != null) {
            intent.setData(args.getInitialUri());
        }
        sendBroadcast(intent);
    }

    @Override
    protected void deinitialize() {
        if (LOG) Log.d(TAG, "deinitialize");
        // Each cache is cleaned independently, and a field that is null is skipped.
        if (cacheStrategy != null) {
            cacheStrategy.cleanup();
        }
        if (sizesCacheStrategy != null) {
            sizesCacheStrategy.cleanup();
        }
    }

    @Override
    public void onDestroy() {
        if (LOG) Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The caches are cleared only after super.onDestroy returns, so anything it runs still
        // sees them.
        cacheStrategy = null;
        sizesCacheStrategy = null;
    }

    /**
     * Inner class that adds to the downloader arguments the original URL kept in the crop extra.
     */
    public class MyServiceArgs extends DownloaderService.ServiceArgs {
        private Uri initialUri;

        public MyServiceArgs(Intent intent) {
            super(intent);
            // initialUri stays null when the extra is absent, as for a request that has not yet
            // gone through startDownloader.
            String initialUrl = getExtras().getString(CropBordersImageService.EXTRA_BORDERS_CROP_INITIAL_URL);
            if (initialUrl != null) {
                initialUri = Uri.parse(initialUrl);
            }
        }

        public Uri getInitialUri() {
            return initialUri;
        }
        
    }
}
