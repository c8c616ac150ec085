/*
 * Turns a timestamp in milliseconds into display text, choosing a relative phrase such as minutes
 * or hours ago, or an absolute weekday or date label, by how far the time lies from now. Two entry
 * points share the same thresholds. FacebookKatana.getTimeAsString formats through
 * DateUtils.formatDateTime with integer flag sets. getTimeAsStringNew formats through the
 * SimpleDateFormat patterns declared at the end of the class. The formatted parts are filled into
 * string resources.
 */
package com.tellerix.android.facebook.wall;

import android.content.Context;
import android.text.format.DateUtils;

import com.tellerix.facebook.lib.R;

import java.util.Date;

public class StringUtils {

	/**
	 * Selects the branch in getTimeAsStringNew; a null value falls through to DEFAULT_FORMAT.
	 */
	public static enum TimeFormat{STREAM_RELATIVE_TIME,MAILBOX_RELATIVE_TIME};
	
	public static class FacebookKatana {
		
	    public static enum TimeFormatStyle {
	        WEEK_DAY_STYLE,
	        STREAM_RELATIVE_STYLE,
	        MAILBOX_RELATIVE_STYLE,
	        MONTH_DAY_YEAR_STYLE
	    }

	    /**
	     * Flag bitmasks passed to DateUtils.formatDateTime; inside this nested class WEEK_DAY
	     * means this int, not the outer String of the same name.
	     */
	    public static final int WEEK_DAY = 2;
	    public static final int HOUR_MIN_TIME = 2561;
	    public static final int MONTH_DAY = 24;
	    public static final int MONTH_DAY_YEAR = 20;
	    
		/**
		 * All four styles are handled, so the closing exception is reached only for a null style.
		 */
		public static String getTimeAsString(
				Context context,
				TimeFormatStyle format,
				long time) {
			Date date = new Date(time);
			long current = System.currentTimeMillis();
			String dateFormat = null;
			if (format == TimeFormatStyle.STREAM_RELATIVE_STYLE) {
				long duration = System.currentTimeMillis() - time;
				// A future time gets a plain date and time, using the outer d MMM. and HH:mm
				// patterns rather than the formatDateTime flags used below.
				if (duration < 0) {
					dateFormat=context.getString(R.string.time_date, 
							new java.text.SimpleDateFormat(DAY_MONTH).format(date),new java.text.SimpleDateFormat(HOUR_MIN).format(date));
				} else if (duration < (2*60*1000)) {
					dateFormat=context.getString(R.string.time_about_a_minute_ago);
				} else if (duration < (60*60*1000)) {
					dateFormat=DateUtils.getRelativeTimeSpanString(time, current, DateUtils.MINUTE_IN_MILLIS, 0).toString();
				} else if (duration < (24*60*60*1000)) {
					if (duration < (2*60*60*1000)) {
						dateFormat=DateUtils.getRelativeTimeSpanString(time, current, DateUtils.HOUR_IN_MILLIS, 0).toString();
					} else {
						Date today=new Date();
						// Between two and twenty-four hours back, an equal day-of-month means the
						// same calendar day. For example, at 03:00 a time five hours earlier is
						// 22:00 on the previous day, so it reads as yesterday at 22:00.
						if (date.getDate()==today.getDate()) {
							dateFormat=DateUtils.getRelativeTimeSpanString(time, current, DateUtils.HOUR_IN_MILLIS, 0).toString();
						} else {
							dateFormat=context.getString(R.string.time_yesterday_at, new java.text.SimpleDateFormat(HOUR_MIN).format(date));
						}
					}
				} else if (duration < (4*24*60*60*1000)) {
					// From one to four days back the weekday plus time is shown; older times fall
					// to month and day with time.
					dateFormat=context.getString(R.string.time_week_day_at_time, 
							DateUtils.formatDateTime(context, time, WEEK_DAY), 
							DateUtils.formatDateTime(context, time, HOUR_MIN_TIME));
				} else {
					dateFormat=context.getString(R.string.time_date, 
							DateUtils.formatDateTime(context, time, MONTH_DAY), 
							DateUtils.formatDateTime(context, time, HOUR_MIN_TIME));
				}
			} else if (format == TimeFormatStyle.MAILBOX_RELATIVE_STYLE) {
				// one day after the given time; if that is today, the time was yesterday
				Date yesterday=new Date(time+24*60*60*1000);
					
				// The today check comes first, so a time earlier today is never labelled
				// yesterday.
				if (DateUtils.isToday(time)) {
					dateFormat = context.getString(R.string.time_today_at, DateUtils.formatDateTime(context, time, HOUR_MIN_TIME));
				} else if (DateUtils.isToday(yesterday.getTime())) {
					dateFormat = context.getString(R.string.time_yesterday_at, DateUtils.formatDateTime(context, time, HOUR_MIN_TIME));
				} else {
					dateFormat = context.getString(R.string.time_date, DateUtils.formatDateTime(context, time, MONTH_DAY), DateUtils.formatDateTime(context, time, HOUR_MIN_TIME));
				}
			} else if (format == TimeFormatStyle.WEEK_DAY_STYLE) {
	            dateFormat = DateUtils.formatDateTime(context, time, WEEK_DAY);
			} else if (format == TimeFormatStyle.MONTH_DAY_YEAR_STYLE) {
	            dateFormat = DateUtils.formatDateTime(context, time, MONTH_DAY_YEAR);
			} else {
	            throw new IllegalArgumentException("Unknown style");
			}
			return dateFormat;
		}
	}
	
	/**
	 * Same thresholds as FacebookKatana.getTimeAsString, but the absolute parts use
	 * SimpleDateFormat in the default locale. A time six days back at 15:05 on 7 January reads
	 * through time_date as 7 Jan. and 15:05.
	 */
	public static String getTimeAsStringNew(
			Context context,
			TimeFormat format,
			long time) {
		Date date = new Date(time);
		long current = System.currentTimeMillis();
		String dateFormat = null;
		if (format == TimeFormat.STREAM_RELATIVE_TIME) {
			long duration = System.currentTimeMillis() - time;
			if (duration < 0) {
				dateFormat=context.getString(R.string.time_date, 
						new java.text.SimpleDateFormat(DAY_MONTH).format(date),new java.text.SimpleDateFormat(HOUR_MIN).format(date));
			} else if (duration < (2*60*1000)) {
				dateFormat=context.getString(R.string.time_about_a_minute_ago);
			} else if (duration < (60*60*1000)) {
				dateFormat=DateUtils.getRelativeTimeSpanString(time, current, DateUtils.MINUTE_IN_MILLIS, 0).toString();
			} else if (duration < (24*60*60*1000)) {
				if (duration < (2*60*60*1000)) {
					dateFormat=DateUtils.getRelativeTimeSpanString(time, current, DateUtils.HOUR_IN_MILLIS, 0).toString();
				} else {
					Date today=new Date();
					if (date.getDate()==today.getDate()) {
						dateFormat=DateUtils.getRelativeTimeSpanString(time, current, DateUtils.HOUR_IN_MILLIS, 0).toString();
					} else {
						dateFormat=context.getString(R.string.time_yesterday_at, new java.text.SimpleDateFormat(HOUR_MIN).format(date));
					}
				}
			} else if (duration < (4*24*60*60*1000)) {
				// Here WEEK_DAY is the outer pattern EEE., giving e.g. Mon. rather than a full
				// weekday name.
				dateFormat=context.getString(R.string.time_week_day_at_time, 
						new java.text.SimpleDateFormat(WEEK_DAY).format(date),new java.text.SimpleDateFormat(HOUR_MIN).format(date));
			} else {
				dateFormat=context.getString(R.string.time_date, 
						new java.text.SimpleDateFormat(DAY_MONTH).format(date),new java.text.SimpleDateFormat(HOUR_MIN).format(date));
			}
		} else if (format == TimeFormat.MAILBOX_RELATIVE_TIME) {
			// one day after the given time; if that is today, the time was yesterday
			Date yesterday=new Date(time+24*60*60*1000);
				
			if (DateUtils.isToday(time)) {
				dateFormat = context.getString(R.string.time_today_at, new java.text.SimpleDateFormat(HOUR_MIN).format(date));
			} else if (DateUtils.isToday(yesterday.getTime())) {
				dateFormat = context.getString(R.string.time_yesterday_at, new java.text.SimpleDateFormat(HOUR_MIN).format(date));
			} else {
				dateFormat = context.getString(R.string.time_date, new java.text.SimpleDateFormat(DAY_MONTH).format(date), new java.text.SimpleDateFormat(HOUR_MIN).format(date));
			}
		} else {
			// Reached only when format is null, since both TimeFormat values are handled above;
			// yields e.g. 3:05 PM Jan. 7.
			dateFormat = new java.text.SimpleDateFormat(DEFAULT_FORMAT).format(date);
		}
		return dateFormat;
	}
	
	/**
	 * SimpleDateFormat patterns, also read by the nested class, which can reach these private
	 * fields.
	 */
	private static final String DEFAULT_FORMAT = "h:mm aa MMM. d";
	private static final String WEEK_DAY = "EEE.";
	private static final String HOUR_MIN = "HH:mm";
	private static final String DAY_MONTH = "d MMM.";
}
