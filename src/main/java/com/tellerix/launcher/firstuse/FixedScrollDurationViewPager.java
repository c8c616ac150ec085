package com.tellerix.launcher.firstuse;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.tellerix.android.util.ReflectionField;

/**
 * A ViewPager whose page changes take the same time however far they go, so a jump from the
 * first to the last tutorial page (an indicator tap) is as calm as a single step.
 */
public class FixedScrollDurationViewPager extends ViewPager {

    private static final int SCROLL_DURATION = 600;

    public FixedScrollDurationViewPager(Context context) {
        super(context);
        fixScrollDuration(context);
    }

    public FixedScrollDurationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixScrollDuration(context);
    }

    /**
     * ViewPager scrolls with its private Scroller, so a fixed-duration one replaces it.
     */
    private void fixScrollDuration(Context context) {
        new ReflectionField<Scroller>(ViewPager.class, this, "mScroller").set(
                new Scroller(context, new DecelerateInterpolator()) {
                    @Override
                    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
                    }
                });
    }
}
