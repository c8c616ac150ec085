/*
 * Moves a view up and down in a repeating bounce, driven by a Handler that re-posts itself every
 * 10 ms once animate is called. Each tick takes the time elapsed since the given start time and
 * places the view between fromY and toY by |sin(π·t/duration)|, so one cycle goes out to toY and
 * back. The listener is notified near each cycle boundary. animate cancels any running handler
 * before creating a new one.
 */
package com.tellerix.android.commons.view.animation;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JumpStatelessAnimation implements StatelessAnimation {
    private static final int TICK_TIME = 10;
    private View mView;
    private AnimationHandler mHandler;
    private long mStartTime;
    private StatelessAnimationListener mListener;
    private float mStartOffset;
    private float mEndOffset;
    private long mCycleDuration;

    public JumpStatelessAnimation(View view, int fromY, int toY, long duration) {
        mView = view;
        mStartOffset = fromY;
        mEndOffset = toY;
        mCycleDuration = duration;
    }

    protected void tick() {
        long curTime = System.currentTimeMillis();
        double value = curTime - mStartTime;
        double a = factor(value);
        double dOffset = mStartOffset + (mEndOffset - mStartOffset) * Math.abs(a);
        mView.setTranslationY((float) dOffset);
        // The listener fires when the elapsed time is at most 10 ms past a multiple of the cycle;
        // for example, with a duration of 500 it fires at t=1005 but not at t=1012.
        if (value % mCycleDuration <= TICK_TIME) {
            if (mListener != null) {
                mListener.handleAnimationCycleCompleted(this);
            }   
        }
    }

    /**
     * For example, with a duration of 400 and t=200, sin(π/2)=1 places the view at toY.
     */
    private double factor(double value) {
        return Math.sin((Math.PI/mCycleDuration) * value);
    }

    @Override
    public void animate(long startTime) {
        cancel();
        mStartTime = startTime;
        mHandler = new AnimationHandler();
        mHandler.start();
    }

    @Override
    public void setAnimationListener(StatelessAnimationListener listener) {
        mListener = listener;
    }

    @Override
    public void cancel() {
        if (mHandler != null) {
            mHandler.cancel();
            mHandler = null;
        }
    }

    /**
     * Self-rescheduling handler; mCanceled stops a message that is already being handled from
     * posting another.
     */
    private class AnimationHandler extends Handler {
        private boolean mCanceled = false;

        @Override
        public void handleMessage(Message msg) {
            if (!mCanceled) {
                tick();
                sendEmptyMessageDelayed(0, TICK_TIME);
            }
        }

        public void cancel() {
            mCanceled = true;
            removeMessages(0);
        }

        public void start() {
            mCanceled = false;
            sendEmptyMessage(0);
        }
    }    
}
