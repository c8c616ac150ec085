package com.tellerix.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One workspace page. Pages hold their children as laid out in XML: the panels' title bar and
 * feeds, or nothing on an empty home page.
 */
public class CellLayout extends FrameLayout {

    public CellLayout(Context context) {
        super(context);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
