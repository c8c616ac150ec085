package com.tellerix.launcher.firstuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tellerix.launcher.Launcher;

/**
 * A first-use tip laid over the launcher: it dims the screen and, when given a position, leaves a
 * clear circle there around the control the tip is about. It takes every touch until dismissed.
 */
public class Cling extends FrameLayout {

    private static final int DIM_COLOR = 0xCC000000;

    private int[] mPositionData;
    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPunchThroughRadius;

    public Cling(Context context) {
        this(context, null);
    }

    public Cling(Context context, AttributeSet attrs) {
        super(context, attrs);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPunchThroughRadius = 48 * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    /**
     * @param launcher the activity the tip is shown in (the helper shows clings only there)
     * @param positionData the x and y of the circle's centre on the screen, or null for none
     */
    void init(Launcher launcher, int[] positionData) {
        mPositionData = positionData;
        invalidate();
    }

    void cleanup() {
        mPositionData = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        if (mPositionData != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            canvas.drawCircle(mPositionData[0] - location[0], mPositionData[1] - location[1],
                    mPunchThroughRadius, mErasePaint);
        }
        canvas.restoreToCount(layer);
        super.dispatchDraw(canvas);
    }
}
