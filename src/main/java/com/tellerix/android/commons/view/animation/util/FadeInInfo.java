/*
 * Pairs a view with the container index where a fade-in batch should insert it, using a sentinel
 * value that means append.
 */
package com.tellerix.android.commons.view.animation.util;

import android.view.View;

public class FadeInInfo {
    /**
     * A sentinel value, never a real child index. When it is used, addView is called without an
     * index.
     */
    public static final int POSITION_LAST = -1;
    public static final int POSITION_FIRST = 0;

    public final View view;
    public final int position;

    public FadeInInfo(View view, int position) {
        this.view = view;
        this.position = position;
    }

    public boolean isPositionLast() {
        return position == POSITION_LAST;
    }
}
