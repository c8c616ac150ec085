/*
 * Pulses a view's scale about its centre in a repeating cycle, driven by a Handler that re-posts
 * itself every 10 ms once animate is called. Each tick sets both scales to scaleFrom plus (scaleTo
 * minus scaleFrom) times |sin(π·t/duration)|, where t is the time elapsed since the given start
 * time. It then re-centres the pivot from the current size and notifies the listener when t is
 * within 10 ms past a multiple of the duration. animate cancels any running handler first, and
 * cancel stops further ticks.
 */
package com.tellerix.android.commons.view.animation;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PulseStatelessAnimation implements StatelessAnimation {
    private static final int TICK_TIME = 10;
    private View mView;
    private AnimationHandler mHandler;
    private long mStartTime;
    private StatelessAnimationListener mListener;
    private float mScaleFrom;
    private float mScaleTo;
    private long mCycleDuration;

    public PulseStatelessAnimation(View view, float scaleFrom, float scaleTo, long duration) {
        mView = view;
        mScaleFrom = scaleFrom;
        mScaleTo = scaleTo;
        mCycleDuration = duration;
    }

    protected void tick() {
        long curTime = System.currentTimeMillis();
        double value = curTime - mStartTime;
        double a = factor(value);
        double dScale = mScaleFrom + (mScaleTo - mScaleFrom) * Math.abs(a);
        mView.setScaleX((float) dScale);
        mView.setScaleY((float) dScale);
        // The pivot is recomputed on every tick so that scaling stays centred if the view's size
        // changes.
        mView.setPivotX(mView.getWidth() / 2);
        mView.setPivotY(mView.getHeight() / 2);
        if (value % mCycleDuration <= TICK_TIME) {
            if (mListener != null) {
                mListener.handleAnimationCycleCompleted(this);
            }   
        }
    }

    /**
     * For example, with scaleFrom 1, scaleTo 1.2 and a duration of 600, t=300 gives sin(π/2)=1 and
     * a scale of 1.2.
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
     * mCanceled stops a message that is already being handled from posting the next tick.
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
