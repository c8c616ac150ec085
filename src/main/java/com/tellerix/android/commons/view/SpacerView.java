package com.tellerix.android.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The button panel of MenuView: a row that lays its buttons out as a LinearLayout does. Its
 * styleables (SpacerView, SpacerView_Layout) are LinearLayout's own attributes, which LinearLayout
 * reads itself.
 */
public class SpacerView extends LinearLayout {

	public SpacerView(Context context) {
		super(context);
	}

	public SpacerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
