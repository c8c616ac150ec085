package com.tellerix.android.newsfeed.util;

import android.content.res.Resources;

import com.tellerix.fbnewsfeed.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility functions for formatting timestamps.
 */
public class ViewUtils {

    /**
     * Source zone for getClientDate's shift.
     */
    private static final String FACEBOOK_TIMEZONE = "US/Pacific";
    private static final int MS_IN_SEC = 1000;

    /**
     * Return appropriate short time string.
     */
    public static String getStringTimestap(long timeStamp, Resources res) {
        long diff = (System.currentTimeMillis() - timeStamp) / MS_IN_SEC;
        // Future timestamps, from client clock drift, clamp to 0 and show "just now".
        diff = Math.max(0, diff);
        String result = null;
        if (diff < 60) { // "just now"
            result = res.getString(R.string.timestamp_just_now);
        } else if (60 <= diff && diff < 60 * 60) { // "X minutes ago"
            diff = diff / 60;
            // The count picks the plural form and is also the format argument; 150 s gives 2
            // minutes.
            result = res.getQuantityString(R.plurals.timestamp_minute, (int) diff, diff);
        } else if (60 * 60 <= diff && diff < 24 * 60 * 60) { // "X hours ago"
            diff = diff / (60 * 60);
            result = res.getQuantityString(R.plurals.timestamp_hour, (int) diff, diff);
        } else { // date"
            // From 24 hours on, shows date and 12-hour time in the device's default zone and
            // locale, with am/pm lowercased.
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("MMM dd");
            String dateString = simpleTimeFormat.format(timeStamp);
            SimpleDateFormat simpleTimeFormat2 = new SimpleDateFormat("hh:mm a");
            String timeString = simpleTimeFormat2.format(timeStamp).toLowerCase();
            result = res.getString(R.string.timestamp_date_time, dateString, timeString);
        }

        return result;
    }

    /**
     * Method to create date string for Event.
     * 
     * @param timeStamp - unix timestamp in seconds
     * @param dateOnly - if true shows only the date, else shows date and time
     * @return - string representing creation date.
     */
    public static String getEventStringTimestamp(long timeStamp, Resources res, boolean dateOnly) {
        // The shifted Date makes the formatters print US/Pacific wall-clock time.
        Date clientDate = getClientDate(timeStamp);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("MMM dd");
        String timeString;
        if (dateOnly) {
            timeString = simpleTimeFormat.format(clientDate);
        } else {
            String dateString = simpleTimeFormat.format(clientDate);
            SimpleDateFormat simpleTimeFormat2 = new SimpleDateFormat("hh:mm a");
            timeString = simpleTimeFormat2.format(clientDate).toLowerCase();
            timeString = res.getString(R.string.timestamp_date_time, dateString, timeString);
        }

        return timeString;
    }

    /**
     * Method to calculate client date time from unix time stamp. Algorithm
     * first calculates delta from Facebook timezone US/Pacific and then
     * subtracts client's timezone.
     */
    public static Date getClientDate(long unixTimeStamp) {
        // The input is Unix seconds.
        long timeStampInMillis = unixTimeStamp * MS_IN_SEC;
        TimeZone tz = TimeZone.getTimeZone(FACEBOOK_TIMEZONE);
        int facebookTimeZoneOffset = tz.getOffset(timeStampInMillis);
        int clientTimeZoneOffset = TimeZone.getDefault().getOffset(timeStampInMillis);
        // Adds the Pacific offset and removes the device offset, so formatting in the device zone
        // shows Pacific wall time. For example, Pacific at -8h and the device at +1h move the
        // instant by -9h.
        return new Date(timeStampInMillis + facebookTimeZoneOffset - clientTimeZoneOffset);
    }

    /**
     * Format date as 30 July 2012
     */
    public static String getFullDateString(Date d) {
        // The year prints in full, and month names follow the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM y");
        return simpleDateFormat.format(d);
    }

    /**
     * Format date as 00:00 (24h)
     */
    public static String get24hTimeString(Date d) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        return timeFormat.format(d);
    }
}
