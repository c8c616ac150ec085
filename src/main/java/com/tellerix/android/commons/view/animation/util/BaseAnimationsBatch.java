/*
 * Common base for fade batches. Each batch gets a numbered id for logging. createAnimationListener
 * chains animations: each start polls the next wrapper from mQueue and posts its play() after
 * mFadeAnimationCascadeDelay, tracking the pending post in mAnimationTriggerList.
 * createNoCascadingAnimationListener instead counts ends down on a shared counter. Both call
 * finish() once the batch is complete, unless a force-finish is active. forceFinish() drains the
 * queue, removes pending posts and calls finish(), or calls play() if the batch has not started.
 */
package com.tellerix.android.commons.view.animation.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups the animations of one fade batch. The animations are queued in {@code mQueue} and, while the batch
 * is playing, dequeued and started one after another with {@code mFadeAnimationCascadeDelay} between them.
 * 
 * Subclasses call {@code finish()} after all the animations within the batch are finished, which is where
 * {@code mOnFinishedCallback} can be run.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseAnimationsBatch {
	private static final boolean DEBUG = false;

	/**
	 * A static counter shared by all batches. Each constructor takes the next value, so every
	 * batch gets a distinct id.
	 */
	private static final AtomicInteger ANIMATION_COUNT = new AtomicInteger(0);
	
    private int mAnimationId;

    protected FadeType mFadeType;
    protected boolean mStarted = false;
    protected boolean mForceFinish = false;
    protected long mFadeAnimationCascadeDelay;
    protected Runnable mOnFinishedCallback;
    protected ViewGroup mContainer;
    protected Queue<AnimationWrapper> mQueue;
    /**
     * Posts still pending on mContainer. forceFinish uses this list to remove them.
     */
    protected List<Runnable> mAnimationTriggerList;

    public BaseAnimationsBatch() {
        mAnimationId = ANIMATION_COUNT.incrementAndGet();
    }
    
    public abstract void play();
    
    public void forceFinish() {
        if (!mForceFinish) {
        	log("forceFinish");
			mForceFinish = true;
            if (mStarted) {
                if (mQueue != null) {
                    // Each queued wrapper is force-finished. One that has not played yet becomes a
                    // no-op, and a fade-in one is shown at full alpha.
                    while (!mQueue.isEmpty()) {
                        AnimationWrapper item = mQueue.poll();
                        item.forceFinish();
                    }
                }
                if (mAnimationTriggerList != null) {
                    for (Runnable trigger : mAnimationTriggerList) {
                    	// Removing the pending posts stops any queued trigger from starting an
                    	// animation after the force-finish.
                    	mContainer.removeCallbacks(trigger);
                    }
                    mAnimationTriggerList.clear();
                }
                finish();
            } else {
                play();
            }
        }
    }

    protected abstract void finish();

    protected void runOnFinishedCallback() {
        if (mOnFinishedCallback != null) {
			log("runOnFinishedCallback");
            mOnFinishedCallback.run();
            // Clearing the field means the callback runs at most once, however many times this
            // method is reached.
            mOnFinishedCallback = null;
        }
    }
    
    protected Animation.AnimationListener createAnimationListener(final View view, final int index, final int totalCount) {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
				if (DEBUG) log("onAnimationStart for index = " + index + ". mForceFinish = " + mForceFinish);
                // While a force-finish is active, the chain stops and no further wrapper is
                // polled.
                if (!mForceFinish) {
                    if (mFadeType == FadeType.IN) {
                        view.setAlpha(1);
                    }
                    // start next animation
                    final AnimationWrapper nextItem = mQueue.poll();
                    if (nextItem != null) {
                        final Runnable nextAnimationTrigger = new Runnable() {

                            @Override
                            public void run() {
								// The trigger removes itself first, so the list only holds posts
								// that are still pending.
								mAnimationTriggerList.remove(this);
								if (DEBUG) log("nextAnimationTrigger for index = " + index + ". mForceFinish = " + mForceFinish);
								if (DEBUG) log("nextAnimationTrigger :: nextItem - " + nextItem);
                                nextItem.play();
                            }
                        };
                        // post the trigger in the container looper so the next animation starts after the cascade delay
                        if (mContainer.postDelayed(nextAnimationTrigger, mFadeAnimationCascadeDelay)) {
							if (DEBUG) log("nextAnimationTrigger :: added to mAnimationTriggerList - " + nextAnimationTrigger);
                            mAnimationTriggerList.add(nextAnimationTrigger);
                        }
                    } else {
						if (DEBUG) log("nextAnimationTrigger :: next is null :: for index = " + index + ". mForceFinish = " + mForceFinish);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
				if (DEBUG) log("onAnimationEnd for index = " + index + ". mForceFinish = " + mForceFinish);
                if (!mForceFinish) {// if force is active, finish() is already called so nothing to do
                    if (mFadeType == FadeType.OUT) {
                        view.setVisibility(View.INVISIBLE);
                        // A fade-out finishes on the end of index 0, not the last index. The
                        // finish is posted to the container, so it runs in a later message after
                        // this callback returns.
                        if (index == 0) {
                        	final Runnable finisher = new Runnable() {

								@Override
								public void run() {
									if (DEBUG) log("onAnimationEnd Runnable :: Finisher :: run()");
                                    finish();
                                }
                            };
                            // has to be posted on container looper so it waits for unselected animations
                            mContainer.post(finisher);
                        }
                    } else {
                        // A fade-in finishes when its last animation ends, e.g. index 2 when
                        // totalCount is 3.
                        if (index + 1 == totalCount) {
                            finish();
                        }
                    }
                }
            }
        };
    }
    
    /**
     * All listeners of a batch share one counter, which starts at the number of animations. With 3
     * animations the ends return 2, 1 and 0, and only the one that reaches 0 triggers finish.
     */
    protected Animation.AnimationListener createNoCascadingAnimationListener(final NonAtomicInteger animationsCount, final View view,
			final int index, final int totalCount) {
		return new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (DEBUG) log("onAnimationStart for index = " + index + ", onAnimationCount = " + animationsCount + ". mForceFinish = " + mForceFinish);
				if (mFadeType == FadeType.IN) {
					view.setAlpha(1);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The counter is decremented even during a force-finish, so it still matches the
				// number of animations left.
				int remainingAnimationsCount = animationsCount.decrementAndGet();
				if (DEBUG) log("onAnimationEnd for index = " + index + ", remainingAnimations = " + remainingAnimationsCount
						+ ". mForceFinish = " + mForceFinish);
				if (!mForceFinish) {// if force is active, finish() is already called so nothing to do
					if (mFadeType == FadeType.OUT) {
						view.setVisibility(View.INVISIBLE);
						if (remainingAnimationsCount == 0) {
							log("onAnimationEnd: going to request finish()..");
							Runnable finisher = new Runnable() {

								@Override
								public void run() {
									if (DEBUG) log("onAnimationEnd Runnable :: Finisher :: run()");
									finish();
								}
							};
							// has to be posted on container looper so it waits for unselected animations
							mContainer.post(finisher);
						}
					} else {
						if (remainingAnimationsCount == 0) {
							log("onAnimationEnd: going to call finish()..");
							finish();
						}
					}
				}
			}
		};
	}
    
	
    /**
     * An unsynchronized counter. decrementAndGet pre-decrements, so a value of 1 returns 0.
     */
    static class NonAtomicInteger {
		private int mValue;

		NonAtomicInteger(int value) {
			mValue = value;
		}

		int decrementAndGet() {
			return --mValue;
		}
	}
    
	protected void log(String msg) {
		// The tag combines the class name, the batch id and the fade type, and the message is
		// emitted only when DEBUG is true.
		if (DEBUG) Log.d(this.getClass().getName() + ":" + mAnimationId + ":" + mFadeType, msg);
	}
}
