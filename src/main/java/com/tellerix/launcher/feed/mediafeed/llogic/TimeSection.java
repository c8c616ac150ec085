/*
 * Holds the photos of one age range, sorted by shape into portrait, square and landscape buckets,
 * and turns them into a header row followed by alternating single-photo and multi-photo layout
 * rows. LayoutLogic creates a section through newSectionForPeriod, asks canContain for each
 * following item's age, feeds matching items to add, and finally calls getAdapterItems. Each
 * layout takes the first large-enough items from the buckets, measured against the display width.
 * It also remembers its own type, so the next row of the same kind prefers a different
 * arrangement.
 */
package com.tellerix.launcher.feed.mediafeed.llogic;

import android.graphics.Point;

import com.tellerix.launcher.feed.mediafeed.AdapterItem;
import com.tellerix.launcher.feed.mediafeed.MediaItem;
import com.tellerix.launcher.feed.mediafeed.templates.PLLPhotosAdapterItem;
import com.tellerix.launcher.feed.mediafeed.templates.PPLPhotosAdapterItem;
import com.tellerix.launcher.feed.mediafeed.templates.SinglePhotoAdapterItem;
import com.tellerix.launcher.feed.mediafeed.templates.TimeSectionSplitterItem;
import com.tellerix.launcher.feed.mediafeed.templates.TwoPhotosAdapterItem;
import com.tellerix.soho.R;

import java.util.ArrayList;
import java.util.List;

public class TimeSection {

	// [0; 1 Hour)
	private static final int AGE__HOUR_AGO = 60 * 60 * 1000;
	// [1 Hour; 2 Hours)
	private static final int AGE__TWO_HOURS_AGO = AGE__HOUR_AGO * 2;
	// [2 Hours; 3 Hours)
	private static final long AGE__TREE_HOURS_AGO = AGE__HOUR_AGO * 3;
	// [3 Hours; One Day)
	private static final int AGE__ONE_DAY_AGO = AGE__HOUR_AGO * 24;

	// [One Day; Two Days)
	private static final long AGE__TWO_DAYS_AGO = AGE__ONE_DAY_AGO * 2;

	private static final int TYPE_SINGLE_NONE = 0;
	private static final int TYPE_SINGLE_LANDSCAPE = 1;
	private static final int TYPE_SINGLE_PORTRAIT = 2;
	private static final int TYPE_SINGLE_SQUARE = 3;
	
	private static final int TYPE_MULTI_NONE = 0;
	private static final int TYPE_MULTI_SLL = 1;
	private static final int TYPE_MULTI_PSS = 2;
	private static final int TYPE_MULTI_PPL = 3;
	private static final int TYPE_MULTI_PP = 4;
	private static final int TYPE_MULTI_LL = 5;
	private static final int TYPE_MULTI_SS = 6;
	
	private String hint; 		// For debug purposes only
	private int title; 			// Actual title fro display
	private Object titleArg;
	
	private long startTime;
	private long endTime;
	
	private Point displaySize;
	
	/**
	 * Buckets are filled by add in arrival order, which LayoutLogic makes newest first, and
	 * templates remove the items they use.
	 */
	private List<MediaItem> portraits = new ArrayList<MediaItem>();
	private List<MediaItem> landscapes = new ArrayList<MediaItem>();
	private List<MediaItem> squares = new ArrayList<MediaItem>();
	
	/**
	 * Last layout chosen of each kind, starting at NONE (0). A layout equal to the previous one is
	 * skipped so the same arrangement does not appear twice in a row, unless nothing else fits.
	 */
	private int mPrevSingleType = 0;
	private int mPrevMultiType = 0;
	
	public TimeSection(Point displaySize, String hint, int title, Object titleArg, long startTime, long endTime) {
		this.displaySize = displaySize;
		this.hint = hint;
		this.title = title;
		this.titleArg = titleArg;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Consumes the buckets, so a second call yields only what the first one left behind.
	 */
	public Iterable<AdapterItem> getAdapterItems() {
		List<AdapterItem> result = new ArrayList<AdapterItem>();

		result.add(new TimeSectionSplitterItem(title, titleArg));
		AdapterItem template;
		int templateIndex = 0;
		// Stops once every bucket is empty or a template comes back null, so items too small for
		// any template stay unused.
		while ((portraits.isEmpty() == false
				|| landscapes.isEmpty() == false
				|| squares.isEmpty() == false)
				&& (template = createTemplate(templateIndex)) != null) {
			result.add(template);
			++templateIndex;
		}
		
		// Only the splitter was added, so the whole section is dropped rather than showing an
		// empty header.
		if (result.size() == 1) {
			result.clear();
		}
		
		return result;
	}
	
	/**
	 * Even indexes give a single-photo row and odd ones a multi-photo row, so rows alternate
	 * starting with a single photo.
	 */
	private AdapterItem createTemplate(int templateIndex) {
		AdapterItem result = null;

		if (templateIndex % 2 == 0) {
			result = selectSinglePhoto();
		} else {
			result = selectMultiPhoto();
		}
		
		return result;
	}
	
	private AdapterItem selectMultiPhoto() {
		AdapterItem result = null;
		
		// Patterns are tried in a fixed priority order, and the first one that finds enough
		// large-enough items wins and removes them from their buckets.
		if ((result = trySLL()) == null
				&& (result = tryPSS()) == null
				&& (result = tryPPL()) == null
				&& (result = tryPP()) == null
				&& (result = trySS()) == null
				&& (result = tryLL()) == null) {
			// Every pattern failed, possibly only because the one that fits was the previous
			// pattern. Clearing the memory and retrying lets it repeat, and since the guard is
			// then false the recursion goes at most one level deep.
			if (mPrevMultiType != TYPE_MULTI_NONE) {
				mPrevMultiType = TYPE_MULTI_NONE;
				result = selectMultiPhoto();
			}
		}
		
		return result;
	}
	
	private AdapterItem tryLL() {
		TwoPhotosAdapterItem item = null;
		
		if (mPrevMultiType != TYPE_MULTI_LL) {
			// Both landscapes need a width of at least a quarter of the display, e.g. 270 px on a
			// 1080-px-wide screen, with no height limit.
			MediaItem l1 = findImage(landscapes, displaySize.x / 4, 0);
			if (l1 != null) {
				MediaItem l2 = findImage(landscapes, displaySize.x / 4, 0, l1);
				if (l2 != null) {
					landscapes.remove(l1);
					landscapes.remove(l2);
					mPrevMultiType = TYPE_MULTI_LL;
					item = new TwoPhotosAdapterItem(l1, l2);
				}
			}
		}
		
		return item;
	}
	
	private AdapterItem trySS() {
		TwoPhotosAdapterItem item = null;
		
		if (mPrevMultiType != TYPE_MULTI_SS) {
			MediaItem s1 = findImage(squares, displaySize.x / 4, 0);
			if (s1 != null) {
				MediaItem s2 = findImage(squares, displaySize.x / 4, 0, s1);
				if (s2 != null) {
					squares.remove(s1);
					squares.remove(s2);
					mPrevMultiType = TYPE_MULTI_SS;
					item = new TwoPhotosAdapterItem(s1, s2);
				}
			}
		}
		
		return item;
	}
	
	private AdapterItem tryPP() {
		TwoPhotosAdapterItem item = null;
		
		if (mPrevMultiType != TYPE_MULTI_PP) {
			MediaItem p1 = findImage(portraits, displaySize.x / 4, 0);
			if (p1 != null) {
				MediaItem p2 = findImage(portraits, displaySize.x / 4, 0, p1);
				if (p2 != null) {
					portraits.remove(p1);
					portraits.remove(p2);
					mPrevMultiType = TYPE_MULTI_PP;
					item = new TwoPhotosAdapterItem(p1, p2);
				}
			}
		}
		
		return item;
	}
	
	private AdapterItem tryPPL() {
		PPLPhotosAdapterItem item = null;
		
		if (mPrevMultiType != TYPE_MULTI_PPL) {
			MediaItem p = findImage(portraits, displaySize.x / 4, 0);
			if (p != null) {
				// The second portrait must be at least a fifth as tall as the first and the
				// landscape at least a seventh; with a 1000-px portrait that is 200 and 142 px.
				MediaItem p1 = findImage(portraits, displaySize.x / 4, p.height / 5, p);
				MediaItem l2 = findImage(landscapes, displaySize.x / 4, p.height / 7);
				if (p1 != null && l2 != null) {
					portraits.remove(p);
					portraits.remove(p1);
					landscapes.remove(l2);
					mPrevMultiType = TYPE_MULTI_PPL;
					item = new PPLPhotosAdapterItem(p, p1, l2);
				}
			}
		}
		
		return item;
	}
	
	private AdapterItem tryPSS() {
		PLLPhotosAdapterItem item = null;
		
		if (mPrevMultiType != TYPE_MULTI_PSS) {
			MediaItem p = findImage(portraits, displaySize.x / 4, 0);
			if (p != null) {
				MediaItem s1 = findImage(squares, displaySize.x / 4, p.height / 4);
				MediaItem s2 = findImage(squares, displaySize.x / 4, p.height / 4, s1);
				if (s1 != null && s2 != null) {
					portraits.remove(p);
					squares.remove(s1);
					squares.remove(s2);
					mPrevMultiType = TYPE_MULTI_PSS;
					item = new PLLPhotosAdapterItem(p, s1, s2);
				}
			}
		}
		
		return item;
	}
	
	private AdapterItem trySLL() {
		PLLPhotosAdapterItem item = null;
		
		if (mPrevMultiType != TYPE_MULTI_SLL) {
			MediaItem s = findImage(squares, displaySize.x / 4, 0);
			if (s != null) {
				// Landscapes must reach a quarter of the square's height, e.g. 150 px for a 600-px
				// square.
				MediaItem l1 = findImage(landscapes, displaySize.x / 4, s.height / 4);
				MediaItem l2 = findImage(landscapes, displaySize.x / 4, s.height / 4, l1);
				if (l1 != null && l2 != null) {
					squares.remove(s);
					landscapes.remove(l1);
					landscapes.remove(l2);
					mPrevMultiType = TYPE_MULTI_SLL;
					item = new PLLPhotosAdapterItem(s, l1, l2);
				}
			}
		}
		
		return item;
	}
	
	private AdapterItem selectSinglePhoto() {
		AdapterItem result = null;
		
		// Singles need a width of at least half the display, and are tried as landscape, then
		// portrait, then square, skipping the type just used.
		if (mPrevSingleType != TYPE_SINGLE_LANDSCAPE) {
			MediaItem l = findImage(landscapes, displaySize.x / 2, 0);
			if (l != null) {
				landscapes.remove(l);
				result = new SinglePhotoAdapterItem(l);
				mPrevSingleType = TYPE_SINGLE_LANDSCAPE;
			}
		}
		
		if (result == null
				&& mPrevSingleType != TYPE_SINGLE_PORTRAIT) {
			MediaItem p = findImage(portraits, displaySize.x / 2, 0);
			if (p != null) {
				portraits.remove(p);
				result = new SinglePhotoAdapterItem(p);
				mPrevSingleType = TYPE_SINGLE_PORTRAIT;
			}
		}
		
		if (result == null
				&& mPrevSingleType != TYPE_SINGLE_SQUARE) {
			MediaItem s = findImage(squares, displaySize.x / 2, 0);
			if (s != null) {
				squares.remove(s);
				result = new SinglePhotoAdapterItem(s);
				mPrevSingleType = TYPE_SINGLE_SQUARE;
			}
		}
		
		// Nothing new fit, so the last type is forgotten and the search retried once, e.g. when
		// only landscapes remain after a landscape single.
		if (result == null
				&& mPrevSingleType != TYPE_SINGLE_NONE) {
			mPrevSingleType = TYPE_SINGLE_NONE;
			result = selectSinglePhoto();
		}
		
		return result;
	}
	
	/**
	 * Returns the first item in list order, which is the newest, meeting both minimums. Only the
	 * first excluding argument is honored, and it is compared by reference.
	 */
	private MediaItem findImage(List<MediaItem> images, int minWidth, int minHeight, MediaItem... excluding) {
		MediaItem result = null;
		MediaItem exclude = (excluding == null || excluding.length <= 0) ? null : excluding[0];
		for (MediaItem i : images) {
			if (exclude == i) {
				continue;
			}
			if (i.width >= minWidth
					&& i.height >= minHeight) {
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	public void add(MediaItem i) {
		// A height of zero gives an infinite or NaN ratio, which matches no range, so the item is
		// never stored.
		float aspectRatio = (float) i.width / (float) i.height;
		// Ratios from 0.2 to 0.8 are portrait, above 0.8 to 1.8 square, and above 1.8 to 4
		// landscape, while anything outside is dropped. A 1920x1080 photo (1.78) counts as square,
		// and a 3000x1000 one (3.0) as landscape.
		if (aspectRatio >= (double) 1 / 5d
				&& aspectRatio <= (double) 4 / 5d) {
			portraits.add(i);
		} else if (aspectRatio > (double) 4 / 5d
				&& aspectRatio <= (double) 9 / 5d) {
			squares.add(i);
		} else if (aspectRatio > (double) 9 / 5d
				&& aspectRatio <= (double) 20 / 5d) {
			landscapes.add(i);
		}
	}
	
 	/**
 	 * Takes an age in milliseconds, not a timestamp, and checks it against the half-open range
 	 * [startTime, endTime).
 	 */
 	public boolean canContain(long timestamp) {
		return timestamp >= startTime && timestamp < endTime;
	}
 	
 	
 	/**
 	 * Picks the bucket that contains age, and since the ranges are contiguous, the section always
 	 * contains any non-negative age it was made for.
 	 */
 	public static TimeSection newSectionForPeriod(long age, Point displaySize) {
 		TimeSection result;
 		if (age < AGE__HOUR_AGO) {
 			result = new TimeSection(displaySize, "Recent", R.string.recent_section, null, 0l, AGE__HOUR_AGO);
 		} else if (age >= AGE__HOUR_AGO && age < AGE__TWO_HOURS_AGO) {
 			result = new TimeSection(displaySize, "Hour ago", R.string.an_hour_ago_section, null, AGE__HOUR_AGO, AGE__TWO_HOURS_AGO);
 		} else if (age >= AGE__TWO_HOURS_AGO && age < AGE__TREE_HOURS_AGO) {
 			result = new TimeSection(displaySize, "Two hours ago", R.string.two_hours_ago_section, null, AGE__TWO_HOURS_AGO, AGE__TREE_HOURS_AGO);
 		} else if (age >= AGE__TREE_HOURS_AGO && age < AGE__ONE_DAY_AGO) {
 			result = new TimeSection(displaySize, "Earlier today", R.string.earlier_today_section, null, AGE__TREE_HOURS_AGO, AGE__ONE_DAY_AGO);
 		} else if (age >= AGE__ONE_DAY_AGO && age < AGE__TWO_DAYS_AGO) {
 			result = new TimeSection(displaySize, "Yesterday", R.string.yesterday_section, null, AGE__ONE_DAY_AGO, AGE__TWO_DAYS_AGO);
 		} else {
 			// Beyond two days there is one bucket per whole day, e.g. an age of 2.5 days gives
 			// daysAgo 2, the range [2, 3) days, and 2 as the title argument.
 			int daysAgo = (int) (age / AGE__ONE_DAY_AGO);
 			// long arithmetic so ages of many days do not overflow
 			result = new TimeSection(displaySize, daysAgo + " days ago", R.string.several_days_ago_section, daysAgo, (long) AGE__ONE_DAY_AGO * daysAgo, (long) AGE__ONE_DAY_AGO * daysAgo + AGE__ONE_DAY_AGO);
 		}
 		
 		return result;
 	}
 	
 	@Override
 	public String toString() {
 		return "TimeSection(" + hint + ")";
 	}
}
