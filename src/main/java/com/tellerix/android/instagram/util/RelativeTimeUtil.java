/*
 * Turns the gap between an event time and now into a localized "ago" phrase. getRelativeTime
 * converts the gap to whole seconds and offers it to each TimePeriod, longest first; the first
 * period not longer than the gap formats it, rounded to whole units.
 */
package com.tellerix.android.instagram.util;

import android.content.res.Resources;

import com.tellerix.android.instagram.R;

public class RelativeTimeUtil {

	/**
	 * Lengths are in seconds; months and years use fixed 30 and 365 day lengths.
	 */
	private final static long MINUTE = 60;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;
	private final static long MONTH = 30 * DAY;
	private final static long YEAR = 365 * DAY;
	
	
	
	private enum TimePeriod {
		YEARS		(YEAR,		R.plurals.years_ago),
		MONTHS		(MONTH,		R.plurals.months_ago),
		WEEKS		(WEEK,		R.plurals.weeks_ago),
		DAYS		(DAY,		R.plurals.days_ago),
		HOURS		(HOUR,		R.plurals.hours_ago),
		MINUTES		(MINUTE,	R.plurals.minutes_ago);
		
		private final long periodLengthMillis;
		private final int stringResId;
		
		TimePeriod(long periodLengthMillis, int stringResId) {
			this.periodLengthMillis = periodLengthMillis;
			this.stringResId = stringResId;
		}
		
		public CharSequence translateTimeDelta(Resources resources, long timeDelta) {
			// null tells getRelativeTime to try the next shorter period.
			if (timeDelta < periodLengthMillis) {
				return null;
			} else {
				int quantity = getQuantity(timeDelta);
				return resources.getQuantityString(stringResId, quantity, quantity);
			}
		}

		public int getQuantity(long timeDelta) {
			// Rounds rather than truncates: 13 days is 1123200 seconds, and 1123200 / 604800 ≈
			// 1.86 gives 2 weeks.
			return (int) Math.round(((double) timeDelta) / periodLengthMillis);
		}
	}
	
	public static CharSequence getRelativeTime(Resources resources, long eventTimeMs, long currentTimeMs) {
		long timeDelta = (currentTimeMs - eventTimeMs) / 1000;
		if (timeDelta >= 0) {
			for (TimePeriod tp : TimePeriod.values()) {
				final CharSequence relativeTime = tp.translateTimeDelta(resources, timeDelta);
				if (relativeTime != null) {
					return relativeTime;
				}
			}
			// Reached for gaps under 60 seconds.
			return resources.getString(R.string.seconds_ago);
		} else {
			// event is in the future
			return resources.getString(R.string.seconds_ago);
		}
	}
}
