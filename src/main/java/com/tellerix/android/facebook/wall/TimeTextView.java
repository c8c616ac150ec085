/*
 * Shows a timestamp as stream-relative text with an optional suffix; the text is recomputed only
 * by the constructors, setTime and setSuffix.
 */
package com.tellerix.android.facebook.wall;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimeTextView extends TextView {

	public TimeTextView(Context context) {
		super(context);
		updateContent();
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateContent();
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateContent();
	}

	public void setTime(long utcTimeToDispaly) {
		mUtcTimeToDispaly = utcTimeToDispaly;
		updateContent();
	}
	
	public long getTime() {
		return mUtcTimeToDispaly;
	}

	public void setSuffix(String suffix) {
		mSuffix = suffix;
		updateContent();
	}
	
	public CharSequence convertTime(long utcTimeToDispaly) {
		return StringUtils.getTimeAsStringNew(getContext(), StringUtils.TimeFormat.STREAM_RELATIVE_TIME, utcTimeToDispaly);
	}
	
	/**
	 * Runs from the constructors after the field initialisers, so a new view shows the current
	 * time, which takes the about-a-minute-ago resource. A null suffix counts as empty.
	 */
	private void updateContent() {
		if (TextUtils.isEmpty(mSuffix)) {
			setText(convertTime(mUtcTimeToDispaly));
		} else {
			setText(convertTime(mUtcTimeToDispaly) + mSuffix);
		}
	}

	private long mUtcTimeToDispaly = System.currentTimeMillis();
	private String mSuffix = "";
}
