/*
 * Text view that indents its first wrapLinesCount lines so text flows beside the sibling named by
 * wrapAround. One MarginSpan instance is attached over the whole text in setText. After layout or
 * new text, the margin is recomputed from the sibling's position; if it changed, the shared span
 * is updated and the text is set again so it is laid out anew.
 */
package com.tellerix.android.commons.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class WrapTextView extends CustomTypeFaceTextView {

	/**
	 * Holds -1 when the wrapAround attribute is absent.
	 */
	private int mWrapAroundId;
	private View mWrapAroundView;
	private int mWrapLinesCount;
	private MarginSpan mTextMarginSpan;

	public WrapTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupWrappingParams(context, attrs, defStyle);
		// The line count is fixed here; the margin starts at 0 until a laid-out width lets the
		// sibling be measured.
		mTextMarginSpan = new MarginSpan(0, mWrapLinesCount);
	}

	public WrapTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupWrappingParams(context, attrs, 0);
		mTextMarginSpan = new MarginSpan(0, mWrapLinesCount);
	}

	private void setupWrappingParams(Context context, AttributeSet attrs,
			int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.WrapTextView, defStyle, 0);
		try {
			mWrapAroundId = a.getResourceId(R.styleable.WrapTextView_wrapAround, -1);
			mWrapLinesCount = a.getInteger(R.styleable.WrapTextView_wrapLinesCount, 0);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (right - left > 0) {
			adjustSpanIfNeeded();
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(addMarginSpan(text), type);
		adjustSpanIfNeeded();
	}

	private CharSequence addMarginSpan(CharSequence text) {
		if (text != null) {
			Spannable ss = text instanceof Spannable ? (Spannable) text
					: new SpannableString(text);
			// Text re-set from getText already carries the shared span, so old MarginSpans are
			// removed to keep exactly one.
			MarginSpan[] ss1 = ss.getSpans(0, ss.length(), MarginSpan.class);
			for (MarginSpan s : ss1)
				ss.removeSpan(s);
			ss.setSpan(mTextMarginSpan, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			text = ss;
		}
		return text;
	}

	private void findWrappedView() {
		// The view is looked up again whenever the cached one's id no longer matches.
		if (mWrapAroundView == null || mWrapAroundView.getId() != mWrapAroundId) {
			ViewParent parent = getParent();
			if (parent instanceof ViewGroup)
				mWrapAroundView = ((ViewGroup) parent).findViewById(mWrapAroundId);
		}
	}

	private int getRequiredSpanMargin() {
		int margin = 0;
		findWrappedView();
		if (mWrapAroundView != null
				&& mWrapAroundView.getVisibility() != View.GONE) {
			// Example: sibling right 120, this left 0, left padding 10, sibling rightMargin 8
			// gives 110 + 8 = 118.
			margin = mWrapAroundView.getRight() - getLeft() - getPaddingLeft();
			ViewGroup.LayoutParams lp = mWrapAroundView.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams)
				margin += ((ViewGroup.MarginLayoutParams) lp).rightMargin;
			// A sibling lying left of the text area would give a negative value, so the margin is
			// clamped to 0.
			if (margin <= 0)
				margin = 0;
		}
		return margin;
	}

	private void adjustSpanIfNeeded() {
		if (mTextMarginSpan != null && getWidth() != 0) {
			final int margin = getRequiredSpanMargin();
			if (margin != mTextMarginSpan.getMargin()) {
				Log.v("$", "adjustSpanIfNeeded " + mTextMarginSpan.getMargin() + " -> " + margin);
				mTextMarginSpan.setMargin(margin);
				// Re-setting the text forces a relayout with the new margin; the nested adjust
				// call then finds the margin equal and stops.
				setText(getText());
			}
		}
	}

	private static class MarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
		private int mMargin;
		private final int mLineCount;

		public MarginSpan(int margin, int lineCount) {
			mMargin = margin;
			mLineCount = lineCount;
		}

		public void setMargin(int margin) {
			mMargin = margin;
		}

		public int getMargin() {
			return mMargin;
		}

		public int getLeadingMargin(boolean first) {
			// Only lines counted by getLeadingMarginLineCount are treated as first and get the
			// indent.
			return first ? mMargin : 0;
		}

		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
				int top, int baseline, int bottom, CharSequence text,
				int start, int end, boolean first, Layout layout) {
		}

		public int getLeadingMarginLineCount() {
			return mLineCount;
		}
	}

}
