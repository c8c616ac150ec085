/*
 * A progress bar whose constructors only pass their arguments to ProgressBar, plus one method that
 * supplies a plain rectangle as its shape.
 */
package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar whose drawables use a rectangular shape instead of rounded corners.
 */
public class ProgressBarWithHardCorners extends ProgressBar {

	public ProgressBarWithHardCorners(Context context) {
		super(context);
	}

	public ProgressBarWithHardCorners(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBarWithHardCorners(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns a new RectShape on every call, giving sharp corners instead of rounded ones.
	 */
	Shape getDrawableShape() {
		return new RectShape();
	}
}
