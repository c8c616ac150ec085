package com.tellerix.android.commons.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that shows a visual clue (the view named by the continuationView attribute, a
 * sibling) while its text does not fit and goes on beyond what is shown, and hides it otherwise.
 */
public class InqTextView extends TextView {

	private int mContinuationViewId = View.NO_ID;

	public InqTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public InqTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InqTextView);
		mContinuationViewId = a.getResourceId(R.styleable.InqTextView_continuationView, View.NO_ID);
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mContinuationViewId != View.NO_ID && getParent() instanceof View) {
			View continuation = ((View) getParent()).findViewById(mContinuationViewId);
			if (continuation != null) {
				continuation.setVisibility(isTextCut() ? View.VISIBLE : View.GONE);
			}
		}
	}

	private boolean isTextCut() {
		Layout layout = getLayout();
		if (layout == null || layout.getLineCount() == 0) {
			return false;
		}
		int last = layout.getLineCount() - 1;
		int shownHeight = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
		return layout.getEllipsisCount(last) > 0 || layout.getLineBottom(last) > shownHeight;
	}
}
