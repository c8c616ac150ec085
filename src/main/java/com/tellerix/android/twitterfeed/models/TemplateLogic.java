/*
 * Chooses a display template for a tweet from the load state, size and aspect ratio of its
 * attached media, using limits read once from Android dimension resources. initialize fills the
 * static limits and must run before the other public methods, which throw IllegalStateException
 * otherwise. getTemplate scores each extended-info entry through evaluate, which calls
 * getMediaTemplate, stores the best entry on the tweet and returns that entry's template.
 */
package com.tellerix.android.twitterfeed.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;

public class TemplateLogic {

	public static final String TAG = "TemplateLogic";

	/**
	 * Declaration order matters: evaluate multiplies each ordinal by 8192, so later constants
	 * score higher, from LOADING at 0 and BASIC at 1 up to UNIVERSAL_WITH_IMAGE at 5.
	 */
	public static enum Template {
		LOADING, BASIC, SMALL_PORTRAIT, SMALL_LANDSCAPE, BIG, UNIVERSAL_WITH_IMAGE
	}

	private static int sMinAllowedImageWidth;
	private static int sMinAllowedImageHeight;
	private static int sMaxAllowedImageWidth;
    private static int sMaxAllowedImageHeight;
    private static int sSmallToBigImageWidthLimit;

	private static float sMinBigImageAspectRatio;
	private static float sMaxBigImageAspectRatio;
	private static float sMinPortraitImageAspectRaio;
	private static float sMaxPortraitImageAspectRaio;

	private static float sMinLandscapeImageAspectRatio;
	private static float sMaxLandscapeImageAspectRatio;

	private static ImageSizeOption sUniversalSizeOption;

	/**
	 * Set only at the end of initialize, so the resources are read on the first call and later
	 * calls do nothing.
	 */
	private static boolean sInitialized;

	public static void initialize(Context context) {
		if (!sInitialized) {
			final Resources res = context.getResources();
			// One TypedValue serves all six ratio lookups; each getValue overwrites it before
			// getFloat reads it, and getFloat gives the ratio only when the resource is stored as
			// a float.
			TypedValue tv = new TypedValue();

			sMaxAllowedImageWidth = res.getDimensionPixelSize(R.dimen.max_allowed_image_width);
			sMaxAllowedImageHeight = res.getDimensionPixelSize(R.dimen.max_allowed_image_height);
			sMinAllowedImageWidth = res.getDimensionPixelSize(R.dimen.min_allowed_image_width);
			sMinAllowedImageHeight = res.getDimensionPixelSize(R.dimen.min_allowed_image_height);
			sSmallToBigImageWidthLimit = res.getDimensionPixelSize(R.dimen.small_to_big_image_width_limit);

			res.getValue(R.dimen.max_big_image_aspect_ratio, tv, true);
			sMaxBigImageAspectRatio = tv.getFloat();
			res.getValue(R.dimen.min_big_image_aspect_ratio, tv, true);
			sMinBigImageAspectRatio = tv.getFloat();

			res.getValue(R.dimen.max_landscape_image_aspect_ratio, tv, true);
			sMaxLandscapeImageAspectRatio = tv.getFloat();
			res.getValue(R.dimen.min_landscape_image_aspect_ratio, tv, true);
			sMinLandscapeImageAspectRatio = tv.getFloat();

			res.getValue(R.dimen.max_portrait_image_aspect_ratio, tv, true);
			sMaxPortraitImageAspectRaio = tv.getFloat();
			res.getValue(R.dimen.min_portrait_image_aspect_ratio, tv, true);
			sMinPortraitImageAspectRaio = tv.getFloat();

			int universalImageWidth = res.getDimensionPixelSize(R.dimen.universal_image_width);
			int universalImageHeight = res.getDimensionPixelSize(R.dimen.universal_image_height);

			// One size option is built here and returned to every caller, so the width and height
			// from its last shouldResize call are shared.
			sUniversalSizeOption = new UniversalImageSizeOption(universalImageWidth, universalImageHeight);

			sInitialized = true;
		}
	}

	public static boolean isImageAllowed(int width, int height) {
		checkInitialized();
		// Either dimension reaching its minimum is enough: with minimums of 100 by 100, a 50 by
		// 500 image passes.
		return width >= sMinAllowedImageWidth || height >= sMinAllowedImageHeight;
	}

	public static boolean isImageAllowed(BitmapFactory.Options opts) {
		// Meant for options filled by a bounds-only decode; BitmapFactory sets outWidth to -1 when
		// decoding fails.
		return isImageAllowed(opts.outWidth, opts.outHeight);

	}

	public static ImageSizeOption getUniversalImageSizeOption() {
		checkInitialized();
		return sUniversalSizeOption;
	}

	/**
	 * Gives getTemplate a score where higher wins: steps of 8192 per template ordinal, plus width
	 * plus height and 65536 for the first entry when the template is past BASIC, plus 32768,
	 * 24576, 16384 or 8192 when loaded with title and text, title only, text only or neither. A
	 * loaded 800 by 600 BIG entry at index 0 with title and text scores 32768 + 1400 + 65536 +
	 * 32768 = 132472.
	 */
	private static int evaluate(TweetExtendedInfo eInfo, int index) {
		final Template template = getMediaTemplate(eInfo);
		int result = template.ordinal() * 8192;
		if (template.ordinal() > Template.BASIC.ordinal()) {
			result += eInfo.mImageWidth + eInfo.mImageHeight;
			if (index == 0) {
				result += 64 * 1024;
			}
		}

		// An entry that is not loaded maps to LOADING, ordinal 0, and gets no bonus here, so it
		// scores 0.
		if (eInfo.mLoaded) {
			if (eInfo.hasTitle()) {

				if (eInfo.hasText()) {
					result += 32768;
				} else {
					result += 24576;
				}
			} else if (eInfo.hasText()) {
				result += 16384;
			} else {
				result += 8192;
			}

		}

		return result;

	}

	public static Template getTemplate(TweetFull tweetFull) {
		Template result;

		if (tweetFull.hasExtendedInfo()) {
			int bestIndex = 0;
			// Assumes hasExtendedInfo means the list holds at least one entry; the strict
			// comparison keeps the earliest entry on equal scores.
			int bestEvaluation = evaluate(tweetFull.mExtendedInfo.get(0), 0);
			for (int i = 1; i < tweetFull.mExtendedInfo.size(); i++) {
				final int temp = evaluate(tweetFull.mExtendedInfo.get(i), i);
				if (temp > bestEvaluation) {
					bestEvaluation= temp;
					bestIndex = i;
				}					
			}
			final TweetExtendedInfo eInfo = tweetFull.mExtendedInfo.get(bestIndex);
			// Stored as mBestToDisplay so callers can tell which entry the returned template
			// belongs to.
			tweetFull.mBestToDisplay = eInfo;
			result = getMediaTemplate(eInfo);
		} else {
			result = getMediaTemplate(null);
		}

		return result;
	}

	/**
	 * Null gives BASIC, not loaded gives LOADING, and loaded without media or below either minimum
	 * gives BASIC. Above either maximum gives UNIVERSAL_WITH_IMAGE; otherwise the width against
	 * sSmallToBigImageWidthLimit picks the big or small ratio checks, and a ratio outside them
	 * also gives UNIVERSAL_WITH_IMAGE.
	 */
	public static Template getMediaTemplate(TweetExtendedInfo eInfo) {
		checkInitialized();
		Template result;

		if (eInfo == null) {
			result = Template.BASIC;
		} else if (eInfo.mLoaded) {
			if (eInfo.hasMediaContent()) {
				if (eInfo.mImageWidth >= sMinAllowedImageWidth && eInfo.mImageHeight >= sMinAllowedImageHeight) {

					if (eInfo.mImageWidth <= sMaxAllowedImageWidth && eInfo.mImageHeight <= sMaxAllowedImageHeight) {
						float aspectRatio = (float) eInfo.mImageWidth / eInfo.mImageHeight;

						if (eInfo.mImageWidth > sSmallToBigImageWidthLimit) {

							if (aspectRatio >= sMinBigImageAspectRatio && aspectRatio <= sMaxBigImageAspectRatio) {
								result = Template.BIG;
								Log.d(TAG, "image " + eInfo.mImageUrl + " is big, aspect ratio is " + aspectRatio);
							} else {
								result = Template.UNIVERSAL_WITH_IMAGE;
								Log.d(TAG, "image " + eInfo.mImageUrl + " is wrong, aspect ratio is " + aspectRatio);
							}
						} else {
							// Landscape is tested first and its range includes its minimum, while
							// portrait's includes only its maximum, so a ratio inside both ranges
							// becomes SMALL_LANDSCAPE.
							if (aspectRatio >= sMinLandscapeImageAspectRatio && aspectRatio < sMaxLandscapeImageAspectRatio) {
								result = Template.SMALL_LANDSCAPE;
								Log.d(TAG, "image " + eInfo.mImageUrl + " is landscape, aspect ratio is " + aspectRatio);
							} else if (aspectRatio > sMinPortraitImageAspectRaio && aspectRatio <= sMaxPortraitImageAspectRaio) {
								result = Template.SMALL_PORTRAIT;
								Log.d(TAG, "image " + eInfo.mImageUrl + " is portrait, aspect ratio is " + aspectRatio);
							} else {
								Log.d(TAG, "image " + eInfo.mImageUrl + " is basic, aspect ratio is " + aspectRatio);
								result = Template.UNIVERSAL_WITH_IMAGE;
							}
						}
					} else { // media is too big
						result = Template.UNIVERSAL_WITH_IMAGE;
					}
				} else { // small
					result = Template.BASIC;
					Log.d(TAG, "image " + eInfo.mImageUrl + " is too small. " + eInfo.mImageWidth + "x"
							+ eInfo.mImageHeight);
				}
			} else { // no media
				result = Template.BASIC;
			}
		} else { // not loaded
			result = Template.LOADING;
		}

		return result;
	}

	private static void checkInitialized() {
		if (!sInitialized) {
			throw new IllegalStateException("TemplateLogic was not initialized, please call initialize first");
		}
	}

}
