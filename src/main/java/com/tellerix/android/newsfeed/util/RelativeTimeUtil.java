package com.tellerix.android.newsfeed.util;

import android.content.res.Resources;

import com.tellerix.fbnewsfeed.R;

/**
 * Class for calculating relative time difference for events.
 */
public class RelativeTimeUtil {
    //@formatter:off
	private static final long YEAR = 31536000;
	/**
	 * All periods are in seconds; a month is fixed at 30 days and a year at 365 days.
	 */
	private static final long MONTH = 2592000;
	private static final long WEEK	= 604800;
	private static final long DAY = 86400;
	private static final long HOUR = 3600;
	private static final long MINUTE = 60;
	//@formatter:on

    /**
     * Tries to get a human readable relative time for the event.
     */
    public static CharSequence getRelativeTime(Resources resources, long eventTimeMillis, long currentTimeMillis) {
        // The millisecond difference becomes whole seconds, truncated.
        long timeDelta = (currentTimeMillis - eventTimeMillis) / 1000;
        if (timeDelta >= 0) {
            // values() follows declaration order, largest period first, so the first period the
            // delta reaches wins; reordering the enum changes the output.
            for (TimePeriod tp : TimePeriod.values()) {
                CharSequence period = tp.translateTimeDelta(resources, timeDelta);
                if (period != null) {
                    return period;
                }
            }
            // Reached only for deltas under one minute.
            return resources.getString(R.string.seconds_ago);
        } else {
            // This is because of inaccurate time on client so ignore this
            return resources.getString(R.string.seconds_ago);
        }
    }

    /**
     * Enum which is used for calculating correct string resource for an event
     * based on the delta time.
     */
    private static enum TimePeriod {
        // @formatter:off
		YEARS	(YEAR, R.plurals.years_ago),
		MONTHS	(MONTH, R.plurals.months_ago),
		WEEKS	(WEEK, R.plurals.weeks_ago),
		DAYS	(DAY, R.plurals.days_ago),
		HOURS	(HOUR, R.plurals.hours_ago),
		MINUTES	(MINUTE, R.plurals.minutes_ago);
		// @formatter:on

        private final long periodLengthMillis;
        private final int stringResId;

        TimePeriod(long periodLengthMillis, int stringResId) {
            this.periodLengthMillis = periodLengthMillis;
            this.stringResId = stringResId;
        }

        /**
         * Checks if we can use this period and if yes, formats the delta with it
         * 
         * @param timeDelta Delta in seconds between event happened and current
         *            timestamp
         * @return formatted time string or null if TimePeriod should be skipped
         */
        public CharSequence translateTimeDelta(Resources resources, long timeDelta) {
            // Both sides are seconds despite the field name, matching the constants above.
            if (timeDelta < periodLengthMillis)
                return null;
            else {
                int quantity = getQuantity(timeDelta);
                return resources.getQuantityString(stringResId, quantity, quantity);
            }

        }

        /**
         * Calculates the quantity in the period, for example 12 for minutes
         * 
         * @param timeDelta time between event time and current timestamp
         * @return positive rounded number
         */
        public int getQuantity(long timeDelta) {
            // Rounds to the nearest unit, so 90 s gives 2 minutes and 350 days gives 12 months,
            // since a year is not yet reached.
            return (int) Math.round((double) timeDelta / (double) periodLengthMillis);
        }
    }
}
