/*
 * Formats and parses timestamps in a compact ISO 8601 basic form using the device's default time
 * zone, and turns a past time into a short relative phrase built from string and plural resources.
 * The millisecond constants set the span boundaries used by getFBTimeStamp, where MONTH is 30.5
 * days and YEAR is 365 days. getFBTimeStamp falls back to getISODateTimeFormat for spans of a year
 * or more.
 */
package com.tellerix.android.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.tellerix.facebook.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * Functions to get or change the time
 *
 */
public class TimeUtil {

    /**
     * Year, month and day digits, a literal T, hours, minutes and seconds, then a numeric offset
     * such as +0100.
     */
    public static final String ISO_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmssZ";

    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    public static final long MONTH = 30 * DAY + 12 * HOUR;
    public static final long YEAR = 365 * DAY;



    public static String getISODateTimeFormat() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        SimpleDateFormat formater = new SimpleDateFormat(ISO_DATE_TIME_FORMAT);
        formater.setTimeZone(TimeZone.getDefault());
        return formater.format(new Date());
    }

    public static String getISODateTimeFormat(long timeInMilliseconds) {
        SimpleDateFormat formater = new SimpleDateFormat(ISO_DATE_TIME_FORMAT);
        formater.setTimeZone(TimeZone.getDefault());
        return formater.format(new Date(timeInMilliseconds));
    }

    public static long ISODateTimeToLocalInMilli(String date) throws ParseException {
        String fixedDate = date;
        // The Z pattern letter parses numeric offsets like +0000 but not a literal UTC designator,
        // so a trailing 'Z' is rewritten to +0000 before parsing.
        if (date.charAt(date.length() - 1) == 'Z') {
            fixedDate = date.replace("Z", "+0000");
        }       
        SimpleDateFormat formater = new SimpleDateFormat(ISO_DATE_TIME_FORMAT);
        formater.setTimeZone(TimeZone.getDefault());
        // Returns epoch milliseconds, which do not depend on the formatter's zone once the string
        // carries an offset.
        return formater.parse(fixedDate).getTime();
    }

    /**
     * Chooses a phrase by elapsed time: seconds or minutes under an hour, hours under a day, a
     * weekday name under a week, then weeks, months, and finally an absolute timestamp. A time in
     * the future gives a negative span and lands in the first branch.
     */
    public static String getFBTimeStamp(Context context, long timeInMilliseconds) {
        long currTimeRaw = System.currentTimeMillis();
        long timeElapsed = currTimeRaw - timeInMilliseconds;
        Time currTime = new Time();
        Time timeStamp = new Time();
        String timeText;
        currTime.set(currTimeRaw);
        timeStamp.set(timeInMilliseconds);
        if (timeElapsed < HOUR) { // less than one hour
            if (timeElapsed / MINUTE == 0){
                // Values under 2 seconds, including zero, are shown as 2.
                String timeElapsedSeconds = Long.toString(Math.max(2, timeElapsed / SECOND));
                timeText = timeElapsedSeconds + " " + context.getString(R.string.fb_seconds_ago);
            } else {
                // Integer division floors, so 119 seconds reads as 1 minute.
                int timeElapsedMinutes = (int) (timeElapsed / MINUTE);
                timeText = timeElapsedMinutes + " " +
                            context.getResources().getQuantityString(R.plurals.fb_minutes_ago, timeElapsedMinutes);
            }
        } else if (timeElapsed < DAY) { // less than one day
            int timeElapsedHours = (int) (timeElapsed / HOUR);
            timeText = timeElapsedHours + " " +
                        context.getResources().getQuantityString(R.plurals.fb_hours_ago, timeElapsedHours);
        } else if (timeElapsed < WEEK) { // less than one week
            // Time.weekDay counts from 0 for Sunday, while DateUtils expects Calendar day
            // constants that start at 1, hence the +1.
            timeText = DateUtils.getDayOfWeekString(timeStamp.weekDay+ 1, DateUtils.LENGTH_LONG);
            // Counts days back from today's weekday to the stamp's; today Monday (1) and stamp
            // Wednesday (3) gives (1 - 3 + 7) % 7 = 5, so the fb_prefix_last text is prepended.
            if (((currTime.weekDay - timeStamp.weekDay + 7) % 7) >= 5) { // one week ago
                timeText = context.getString(R.string.fb_prefix_last) + " " + timeText;
            }
        } else if (timeElapsed < WEEK * 2) { // less than two weeks
            timeText = context.getString(R.string.fb_about_week);
        } else if (timeElapsed < 3.5 * WEEK) { // less than 3.5 weeks and more than 2 weeks
            // Floors to whole weeks, so this branch shows 2 or 3.
            timeText = timeElapsed / WEEK + " " + context.getString(R.string.fb_weeks_ago);
        } else if (timeElapsed < 3 * MONTH / 2) { // less than one and a half month
            timeText = context.getString(R.string.fb_about_month);
        } else if (timeElapsed < YEAR) { // less than a year
            // Adding half a month before dividing rounds to the nearest month; 100 days gives (100
            // + 15.25) / 30.5 = 3, and the branch ranges from 2 to 12.
            timeText = (timeElapsed + MONTH / 2) / MONTH + " " + context.getString(R.string.fb_months_ago);
        } else {
            timeText = getISODateTimeFormat(timeInMilliseconds);
        }
        return timeText;
    }
}
