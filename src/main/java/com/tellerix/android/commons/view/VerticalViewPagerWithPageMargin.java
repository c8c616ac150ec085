/*
 * Vertical pager whose page margin comes from the page_margin layout attribute; only the
 * attribute-set constructor reads it, the context-only one sets no margin.
 */
package com.tellerix.android.commons.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class VerticalViewPagerWithPageMargin extends VerticalViewPager {

	public VerticalViewPagerWithPageMargin(Context context) {
		super(context);
	}

	public VerticalViewPagerWithPageMargin(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerWithPageMargin);
		// A missing attribute gives 0, and the dimension is rounded to whole pixels.
		int margin = styled.getDimensionPixelSize(R.styleable.ViewPagerWithPageMargin_page_margin, 0);
		// The value is read before recycle, since the array may be reused afterwards.
		styled.recycle();
		setPageMargin(margin);
	}

}
