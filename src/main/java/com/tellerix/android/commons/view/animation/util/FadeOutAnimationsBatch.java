/*
 * Hides a set of views in a container and then removes them. Each view is faded from its current
 * alpha to 0, either all together or one after another starting from the last view. If a collapse
 * duration is set, the views are then shrunk to zero height and zero margins. Removal and the
 * finished callback happen in doFinish(), which finish() calls directly when forced, after the
 * collapse, or through a post.
 */
package com.tellerix.android.commons.view.animation.util;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class FadeOutAnimationsBatch extends BaseAnimationsBatch {	
	/**
	 * Holds the caller's list reference. doFinish() clears it after removing the views.
	 */
	private List<View> mViews;
    private long mViewFadeOutDuration;

	private long mCollapseDuration;

	public FadeOutAnimationsBatch(ViewGroup container, List<View> views,
	        long viewFadeOutDuration, long fadeOutCascadeDelay, long collapseDuration,
			Runnable onFinishedCallback) {
		mContainer = container;
		mViews = views;
		mViewFadeOutDuration = viewFadeOutDuration;
		mFadeAnimationCascadeDelay = fadeOutCascadeDelay;
		mCollapseDuration = collapseDuration;
		mOnFinishedCallback = onFinishedCallback;
		mFadeType = FadeType.OUT;
	}

	@Override
	public void play() {
	    if (!mStarted) {
            // mStarted makes this body run at most once.
            mStarted = true;
            log("play");
	        int viewsCount = mViews.size();
	        if (viewsCount == 0) {
	            runOnFinishedCallback();
	        } else {
    	        mQueue = new LinkedList<AnimationWrapper>();
    	        
    	        Interpolator interpolator = new AccelerateInterpolator();
    	        if (mFadeAnimationCascadeDelay > 0) {
    	            // Cascading.
    	            mAnimationTriggerList = new ArrayList<>(viewsCount);
    	            
    	            // Iterate backwards.
    	            for (int i = viewsCount - 1; i >= 0; i--) {
    	                final View view = mViews.get(i);
    	                AlphaAnimation alphaAnimation = null;
    	                if (!mForceFinish) {
             	            // Fading from the current alpha means a half-visible view goes 0.5 to
             	            // 0 with no jump to full opacity.
             	            alphaAnimation = new AlphaAnimation(view.getAlpha(), 0);
                    	    alphaAnimation.setDuration(mViewFadeOutDuration);
                    	    alphaAnimation.setInterpolator(interpolator);
                    	    alphaAnimation.setAnimationListener(createAnimationListener(view, i,
                    	            viewsCount));
    	                }
         	            AnimationWrapper animationWrapper = new AnimationWrapper(mFadeType, 
         	                    view, alphaAnimation, i, viewsCount);
         	            // Under a forced finish no AlphaAnimation is built. Each wrapper is
         	            // finished at once instead of being queued, and then finish() runs
         	            // synchronously.
         	            if (mForceFinish) {
         	                animationWrapper.forceFinish();
         	            } else {
         	                mQueue.offer(animationWrapper);
         	            }        	            
                	}
    	            
    	            if (mForceFinish) {
    	                finish();
    	            } else {
        	            // Now that queue is completely initialized, let the first start.
                	    final AnimationWrapper firstAnimationWrapper = mQueue.poll();
                	    firstAnimationWrapper.play();
    	            }
    	        } else {
    	            log("play: play all animations without cascading");
    	            NonAtomicInteger animationsCount = new NonAtomicInteger(viewsCount);    	            
    	            // No cascading.
    	            for (int i = viewsCount - 1; i >= 0; i--) {
                        final View view = mViews.get(i);
                        AlphaAnimation alphaAnimation = null;
                        if (!mForceFinish) {
                            alphaAnimation = new AlphaAnimation(view.getAlpha(), 0);
                            alphaAnimation.setDuration(mViewFadeOutDuration);
                            alphaAnimation.setInterpolator(interpolator);
                            alphaAnimation.setAnimationListener(createNoCascadingAnimationListener(
                                    animationsCount, view, i, viewsCount));
                        }
                        AnimationWrapper animationWrapper = new AnimationWrapper(mFadeType,
                                view, alphaAnimation, i, viewsCount);                        
                        mQueue.offer(animationWrapper);
                    }
    	            
    	            // Now that queue is completely initialized, let them all start together.
    	            if (mForceFinish) {
    	                for (AnimationWrapper animationWrapper : mQueue) {
    	                    animationWrapper.forceFinish();
                        }
    	                mQueue.clear();
    	                finish();    	                
        	        } else {
        	            for (AnimationWrapper animationWrapper : mQueue) {
                            animationWrapper.play();
                        }    	            
        	        }
    	        }
	        }
	        
	    }
	}
	
	@Override
	protected void finish() {
	    log("finish");
	    // Forced finishing skips the collapse and removes the views right away.
	    if (mForceFinish) {
	        doFinish();	        
        } else if (mCollapseDuration > 0) {
	        collapse();
	    } else {
	        // Ensure it runs in UI thread.
	        mContainer.post(new Runnable() {
                @Override
                public void run() {
                    doFinish();     	            
    	        }
            });	        
	    }	    
	}
	
	private void doFinish() {
	    // Clearing mViews makes a second doFinish() skip removal and only run the finished
	    // callback.
	    if (!mViews.isEmpty()) {
	        for (View view : mViews) {
                Animation anim = view.getAnimation();
                // Cancels a collapse that is still running, so the view is not left mid-animation
                // before it is removed.
                if (anim != null && anim instanceof ChangeYSizeAnimation) {
                    anim.cancel();
                }
                mContainer.removeView(view);
            }
            mViews.clear();
            mContainer.requestLayout();
	    }
	    runOnFinishedCallback();	    
	}
	
	private void collapse() {
		Runnable finishCallback = new Runnable() {
			@Override
			public void run() {
				doFinish();				
			}
		};
		final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		
		final int totalCount = mViews.size();
		// One height spec and one margin spec, both targeting zero, are shared by every view's
		// collapse.
		final ChangeYSizeAnimation.MarginSpec marginSpec = new ChangeYSizeAnimation.MarginSpec(0, 0);
		ChangeYSizeAnimation.HeightSpec heightSpec = new ChangeYSizeAnimation.HeightSpec(0);
		for (int i = 0; i < totalCount; i++) {
			View view = mViews.get(i);
			boolean isLast = (i == totalCount - 1);
			// Only the last view gets the callback. All collapses share one duration and start
			// together, so its end is used as the moment to remove the views.
			final Runnable cb = isLast ? finishCallback : null;
			
			ChangeYSizeAnimation animation = new ChangeYSizeAnimation(view, heightSpec, marginSpec);
			animation.setInterpolator(interpolator);
			animation.setDuration(mCollapseDuration);
			animation.setAnimationListener(createCollapseAnimationListener(view, cb));
			view.startAnimation(animation);
		}
	}

	private Animation.AnimationListener createCollapseAnimationListener(final View view,
	        final Runnable finishCallback) {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Fade-out: as soon as the animation starts, set the alpha of the view to invisible
				// so that the occupied space is not perceived anymore.
				view.setAlpha(0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Under a forced finish the callback is skipped, because the forced path calls
				// doFinish() itself.
				if (!mForceFinish && finishCallback != null) {
					// Ensure that callback is run in UI thread.
					mContainer.post(finishCallback);
				}
			}
		};
	}	

}
