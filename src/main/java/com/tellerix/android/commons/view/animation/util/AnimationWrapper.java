/*
 * Wraps one view's alpha animation so it is started at most once and can be cut short. play()
 * starts the animation on the view, and forceFinish() either cancels a running animation or marks
 * an unplayed one as started so it never plays. A fade-in view is made fully visible in both
 * force-finish cases. mStarted and mForceFinish together keep repeated calls from having any
 * further effect.
 */
package com.tellerix.android.commons.view.animation.util;

import android.annotation.TargetApi;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

@TargetApi(11)
class AnimationWrapper {
	private static final boolean DEBUG = false;

    // Debug information
    private int mIndex;
    private int mTotalCount;
    private String mTag;

    private boolean mForceFinish = false;
    private boolean mStarted = false;
    private AlphaAnimation mAnimation;
    private View mView;
    private FadeType mFadeType;

    public AnimationWrapper(FadeType fadeType, View view, AlphaAnimation animation, int index, int totalCount) {
        mFadeType = fadeType;
        mView = view;
        mAnimation = animation;
        mIndex = index;
        mTotalCount = totalCount;
    }

    public void play() {
        if (!mStarted) {
			if (DEBUG) {
				log("Animation about to be played: " + mIndex + "/" + mTotalCount);
			}
            mStarted = true;

            // Fade-in views start transparent and visible, so nothing shows before the first
            // frame. The batch's listener puts alpha back to 1 when the animation starts.
            if (mFadeType == FadeType.IN) {
                mView.setAlpha(0);
                mView.setVisibility(View.VISIBLE);
            }
            if (mAnimation != null) {
                mView.startAnimation(mAnimation);
            }
        }
    }

    public void forceFinish() {
        if (!mForceFinish) {
            mForceFinish = true;
            // A wrapper that has started but has no animation only records the force-finish and
            // leaves the view as it is.
            if (mStarted) {
                if (mAnimation != null) {
					if (DEBUG) {
						log("Force finishing running animation: " + mIndex + "/" + mTotalCount);
					}
                    mAnimation.cancel();
                    if (mFadeType == FadeType.IN) {
                    	makeFullyVisible();
                    }
                }
            } else {
				if (DEBUG) {
					log("Force finishing not started animation: " + mIndex + "/" + mTotalCount);
				}
                // Setting mStarted here turns any later play() into a no-op, so a force-finished
                // wrapper never animates afterwards.
                mStarted = true;
                if (mFadeType == FadeType.IN) {
                	makeFullyVisible();
                }
            }
        }
    }

	private void makeFullyVisible() {
		mView.setAlpha(1);
		mView.setVisibility(View.VISIBLE);
	}
    
	private void log(String msg) {
		Log.d(getTag(), msg);
	}

	private String getTag() {
		if (mTag == null) {
			mTag = this.getClass().getSimpleName() + ":" + mFadeType;
		}
		return mTag;
	}
}
