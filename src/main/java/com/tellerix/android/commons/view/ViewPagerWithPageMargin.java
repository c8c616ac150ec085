/*
 * Support ViewPager whose page margin is read from the page_margin layout attribute; only the
 * attribute-set constructor applies it, the context-only one sets no margin.
 */
package com.tellerix.android.commons.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerWithPageMargin extends ViewPager {

	public ViewPagerWithPageMargin(Context context) {
		super(context);
	}

	public ViewPagerWithPageMargin(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerWithPageMargin);
		// A missing attribute gives 0, and the value is converted to whole pixels.
		int margin = styled.getDimensionPixelSize(R.styleable.ViewPagerWithPageMargin_page_margin, 0);
		styled.recycle();
		setPageMargin(margin);
	}

}
