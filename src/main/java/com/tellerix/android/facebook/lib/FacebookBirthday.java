/*
 * Person's birthday read from the current cursor row. The display name joins first and last name
 * with a space. birthday_date is text of the form month/day/year, and the year is optional.
 * parseBirthday turns that text into UTC milliseconds at midnight, and 0 marks a value it could
 * not parse.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import com.tellerix.android.facebook.util.CursorUtils;

import java.util.Date;

public class FacebookBirthday {
	private Long mUid;
	private String mName;
	private long mBirthday;
	
	/**
	 * Example: "12/25" gives month 12, day 25 and the current UTC year, then Time.set(25, 11,
	 * year), a zero-based month. A non-numeric part or empty text returns 0; a missing day is
	 * passed on as 0.
	 */
	private long parseBirthday(String bdText) {
		long birthday = 0;
		if (!TextUtils.isEmpty(bdText)) {			
			String[] parts = bdText.split("/");
			int day=0, month, year=0;
			try {
				month = (parts.length > 0) ? Integer.parseInt(parts[0]) : 0;
				day = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
				year = (parts.length > 2) ? Integer.parseInt(parts[2]) : 0;
				if (year == 0) {
					// No year given: use the current one.
					Time now = new Time(Time.TIMEZONE_UTC);
					now.set(System.currentTimeMillis());
					year = now.year;
				}
				// Convert the month/day/year date into milliseconds
				Time time = new Time(Time.TIMEZONE_UTC);
				time.set(day, (month-1), year);
				birthday = time.toMillis(true);
			} catch (NumberFormatException e) {
			}
		}
		return birthday;
	}
	
	public FacebookBirthday(Cursor c) {
		mUid = CursorUtils.getLongColumn(c, "uid", -1L);
		mName = CursorUtils.getStringColumn(c, "first_name", null) + " " + CursorUtils.getStringColumn(c, "last_name", null);
		String birthday = CursorUtils.getStringColumn(c, "birthday_date", null);
		mBirthday = parseBirthday(birthday);
	}

	public Long getUid()			{ return mUid; }	
	public String getName()			{ return mName; }
	public long getBirthday()		{ return mBirthday; }
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(FacebookBirthday.class.getSimpleName());
		builder.append(": ");
		if (mName != null) {
			builder.append(mName);
			builder.append(" ");
		}
		// A birthday of 0 means no date was parsed, so toString omits it.
		if (mBirthday != 0) {
			builder.append(new Date(mBirthday).toGMTString());
		}
		return builder.toString();
	}
}
