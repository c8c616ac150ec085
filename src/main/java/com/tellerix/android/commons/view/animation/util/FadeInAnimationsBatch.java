/*
 * Shows a set of views inside a container. Each view is inserted at its requested position, can
 * first be grown from almost no height to its measured height, and is then faded from transparent
 * to opaque, either all at once or one after another. play() chooses the path once: expand()
 * starts the size animations, and the end of the last one posts the expand-finished callback and
 * runCascadeAnimations(), while continueWithoutExpandAnimation() skips the growing step. The
 * inherited mForceFinish flag is checked again at each posted step. finish() sets every view to
 * full opacity and, when forced, restores the heights recorded during expand.
 */
package com.tellerix.android.commons.view.animation.util;

import android.annotation.TargetApi;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Note: Fade-in info accepts a position or POSITION_LAST if the view is just to be added
 * at the end.
 */
@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class FadeInAnimationsBatch extends BaseAnimationsBatch {
    
    /**
     * Records a view's original MATCH_PARENT or WRAP_CONTENT layout height, because expand()
     * overwrites lp.height with 1 and a forced finish must put the original value back.
     */
    private static class RestoreHeightInfo {
        final View view;
        final int height;
        
        RestoreHeightInfo(View view, int height) {
            this.view = view;
            this.height = height;
        }
    }
    
    /**
     * The caller's list is kept as given, and its order sets the cascade order and the insertion
     * order.
     */
    private List<FadeInInfo> mFadeInInfos;
    private long mViewFadeInDuration;
    /**
     * Stays null unless expand() met a view with MATCH_PARENT or WRAP_CONTENT height. It is set
     * back to null after a forced restore, so the restore runs only once.
     */
    private List<RestoreHeightInfo> mRestoreHeightInfos;
    private long mExpandDuration;
    /**
     * Cleared by runOnExpandFinishedCallback() after it runs, so it fires at most once even though
     * play(), finish() and the expand listener can all reach it.
     */
    private Runnable mOnExpandFinishedCallback;

	public FadeInAnimationsBatch(ViewGroup container, List<FadeInInfo> fadeInInfos,
	        long viewFadeInDuration, long fadeInCascadeDelay, long expandDuration,
	        Runnable onFinishedCallback, Runnable onExpandFinishedCallback) {
		mContainer = container;
		mFadeInInfos = fadeInInfos;
		mViewFadeInDuration = viewFadeInDuration;
		mFadeAnimationCascadeDelay = fadeInCascadeDelay;
		mExpandDuration = expandDuration;
		mOnFinishedCallback = onFinishedCallback;
		mFadeType = FadeType.IN;
		mOnExpandFinishedCallback = onExpandFinishedCallback;
	}

	@Override
    public void play() {
	    // The mStarted guard makes a second play() call do nothing.
	    if (!mStarted) {
	        mStarted = true;	        
	        log("play");
	        // With no views there is nothing to add or animate, so both callbacks run at once, the
	        // expand one first.
	        if (mFadeInInfos.isEmpty()) {
                runOnExpandFinishedCallback();
                runOnFinishedCallback();
            } else if (mForceFinish) {
                // When finishing is already forced, the views are inserted without any animation,
                // so the caller still ends up with them in the container.
                addViewsToParent();
                runOnExpandFinishedCallback();
                runOnFinishedCallback();
            } else if (mExpandDuration > 0) {
	            // Expand is desired.
	            mContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        // mForceFinish is checked again because it may have been set between
                        // posting this Runnable and its run on the container's queue.
                        if (mForceFinish) {
                            addViewsToParent();
                            runOnExpandFinishedCallback();
                            runOnFinishedCallback();
                        } else {
                            expand();
                        }
                    }
                });
	        } else {
	            // Expand animation not desired.
	            runOnExpandFinishedCallback();
	            // The expand stage is treated as done, so its callback runs before the fade-ins
	            // start.
	            continueWithoutExpandAnimation();
	        }
	    }
    }

    @Override
    protected void finish() {
        log("finish");
        // A forced finish can interrupt expand(). It cancels only the size animations, puts back
        // any recorded layout heights, and then reports the expand stage as finished.
        if (mForceFinish) {
            for (FadeInInfo fadeInInfo : mFadeInInfos) {
                View view = fadeInInfo.view;
                Animation anim = view.getAnimation();
                if (anim != null && anim instanceof ChangeYSizeAnimation) {
                    anim.cancel();
                }                
            }
            
            if (mRestoreHeightInfos != null) {
                for (RestoreHeightInfo restoreHeightInfo : mRestoreHeightInfos) {
                    View view = restoreHeightInfo.view;
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = restoreHeightInfo.height;
                    view.requestLayout();
                }
                mRestoreHeightInfos = null;
            }            
            
            runOnExpandFinishedCallback();
        } 
        
        // Whether forced or not, every view ends fully opaque and VISIBLE, so an alpha of 0 set
        // before fading never remains.
        for (FadeInInfo fadeInInfo : mFadeInInfos) {
            View view = fadeInInfo.view;
            view.setAlpha(1);
            view.setVisibility(View.VISIBLE);
        }
        runOnFinishedCallback();
    }
    
    private void runOnExpandFinishedCallback() {
        if (mOnExpandFinishedCallback != null) {
            mOnExpandFinishedCallback.run();
            mOnExpandFinishedCallback = null;
        }        
    }
    
    private void addViewsToParent() {
        for (FadeInInfo fadeInInfo : mFadeInInfos) {
            addViewToParent(fadeInInfo);            
        }
    }
        
    private void addViewToParent(FadeInInfo fadeInInfo) {
        // POSITION_LAST appends the view, and any other value is used as the child index in
        // addView.
        if (fadeInInfo.isPositionLast()) {
            mContainer.addView(fadeInInfo.view);
        } else {
            mContainer.addView(fadeInInfo.view, fadeInInfo.position);
        }
    }
    
    private void continueWithoutExpandAnimation() {
        log("continueWithoutExpandAnimation");
        // Setup views before fade animation.
        for (FadeInInfo fadeInInfo : mFadeInInfos) {
            View view = fadeInInfo.view;
            // Alpha is set to 0 before insertion, so the view is never drawn at full opacity
            // before its fade-in starts.
            view.setAlpha(0);
            addViewToParent(fadeInInfo);  
        }
        
        if (mFadeAnimationCascadeDelay > 0) {
            runCascadeAnimations();
        } else {
            log("continueWithoutExpandAnimation: run all fade-ins at the same time (no cascading)");
            // No cascading animation. Let them all play at the same time.
            final int viewsCount = mFadeInInfos.size();
            // One counter, set to the number of views, is shared by every listener built below.
            final NonAtomicInteger animationsCount = new NonAtomicInteger(viewsCount);
            
            mQueue = new LinkedList<AnimationWrapper>();
            Interpolator interpolator = new DecelerateInterpolator();
            for (int i = 0; i < viewsCount; i++) {                
                View view = mFadeInInfos.get(i).view;
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(mViewFadeInDuration);
                alphaAnimation.setInterpolator(interpolator);
                alphaAnimation.setAnimationListener(createNoCascadingAnimationListener(
                        animationsCount, view, i, viewsCount));
                AnimationWrapper animationWrapper = new AnimationWrapper(mFadeType, view,
                        alphaAnimation, i, viewsCount);            
                mQueue.offer(animationWrapper);
            }
            
            // Now that queue is completely initialized, let them all start together.
            for (AnimationWrapper animationWrapper : mQueue) {
                animationWrapper.play();
            }
        }
    }
	
	private void expand() {
	    log("expand");
	    Runnable cascadeAnimations = createCascadeAnimationsCallback();
		final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();		
		
		// Each view is inserted and measured before its size animation starts, and all size
		// animations get the same duration.
		final int size = mFadeInInfos.size();
		for (int i = 0; i < size; i++) {
			final FadeInInfo fadeInInfo = mFadeInInfos.get(i);
			final View view = fadeInInfo.view; 
			
			// Setup view before fade animation.
			view.setAlpha(0);
			addViewToParent(fadeInInfo);        
			
			// Measure and animate the expand.
			final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

			// MATCH_PARENT and WRAP_CONTENT are negative constants, not pixel sizes. They are
			// recorded for restoring and also decide which HeightSpec getHeightSpec returns.
			int initialHeight = lp.height;
			if (initialHeight == ViewGroup.LayoutParams.MATCH_PARENT
			        || initialHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			    if (mRestoreHeightInfos == null) {
			        mRestoreHeightInfos = new ArrayList<RestoreHeightInfo>(size);
			    }
			    mRestoreHeightInfos.add(new RestoreHeightInfo(view, initialHeight));
			}

			// Desired target height.
			final int targetHeight = getTargetHeight(view);
			
			// Set up initial conditions for the expand.
			lp.height = 1;
			int initialTopMargin = lp.topMargin;
			int initialBottomMargin = lp.bottomMargin;			
			lp.topMargin = 0;
			lp.bottomMargin = 0;
			final ChangeYSizeAnimation.MarginSpec marginSpec = new ChangeYSizeAnimation.MarginSpec(
			        initialTopMargin, initialBottomMargin);
			ChangeYSizeAnimation.HeightSpec heightSpec = getHeightSpec(initialHeight, targetHeight);
			ChangeYSizeAnimation animation = new ChangeYSizeAnimation(view, heightSpec, marginSpec);
			animation.setInterpolator(interpolator);
			animation.setDuration(mExpandDuration);
			
			// Cascading fade-ins start
			if (i == size - 1) {
			    // Only the last view gets a listener. All views share one duration and start in
			    // the same pass, so its end is used as the signal that the whole expand has
			    // finished.
			    animation.setAnimationListener(createExpandAnimationListener(cascadeAnimations));
			} 
			view.startAnimation(animation);
		}
	}
	
	/**
	 * Picks the spec from the original layout height. For example, a fixed lp.height of 120 gives
	 * a plain HeightSpec(targetHeight), and WRAP_CONTENT gives
	 * WrapContentHeightSpec(targetHeight).
	 */
	private ChangeYSizeAnimation.HeightSpec getHeightSpec(int initialHeight, int targetHeight) {
	    ChangeYSizeAnimation.HeightSpec heightSpec;
	    if (initialHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
	        heightSpec = new ChangeYSizeAnimation.MatchParentHeightSpec(targetHeight);
	    } else if (initialHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
	        heightSpec = new ChangeYSizeAnimation.WrapContentHeightSpec(targetHeight);
	    } else {
	        heightSpec = new ChangeYSizeAnimation.HeightSpec(targetHeight);
	    }
	    return heightSpec;
	}
	
	private Runnable createCascadeAnimationsCallback() {
		return new Runnable() {
			@Override
			public void run() {
				log("cascadeAnimations callback..");
				// If a forced finish arrives after the expand, no fade-ins start. Only the
				// callbacks run, and runOnExpandFinishedCallback does nothing if the callback
				// already ran.
				if (mForceFinish) {
                    runOnExpandFinishedCallback();
                    runOnFinishedCallback();
                } else {
                    runCascadeAnimations();
                }				
			}
		};
	}	
	
	private void runCascadeAnimations() {
	    log("runCascadeAnimations");
	    final int viewsCount = mFadeInInfos.size();
        mQueue = new LinkedList<AnimationWrapper>();
        // Sized for every view and left for the inherited listener logic. This method itself fills
        // only mQueue.
        mAnimationTriggerList = new ArrayList<>(viewsCount);
        
        for (int i = 0; i < viewsCount; i++) {
            View view = mFadeInInfos.get(i).view;
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(mViewFadeInDuration);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            alphaAnimation.setAnimationListener(createAnimationListener(view, i, viewsCount));
            AnimationWrapper animationWrapper = new AnimationWrapper(mFadeType, view,
                    alphaAnimation, i, viewsCount);
            mQueue.offer(animationWrapper);
        }
        
        // Now that queue is completely initialized, let the first start.
        final AnimationWrapper firstAnimationWrapper = mQueue.poll();
        firstAnimationWrapper.play();       
	}

	private Animation.AnimationListener createExpandAnimationListener(final Runnable callback) {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Ensure that callback is run in UI thread.
				if (!mForceFinish) {
				    // This post is queued before the cascade callback, so the expand-finished
				    // callback runs first.
				    mContainer.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        runOnExpandFinishedCallback();
	                    }
	                });
				}				
				
				if (!mForceFinish && callback != null) {
					// Ensure that callback is run in UI thread.
					mContainer.post(callback);					
				}
			}
		};
	}

	private int getTargetHeight(View target) {	    
	    try {
            // getDeclaredMethod searches only the view's own class. If that class does not declare
            // onMeasure, the exception is logged and the view's last measured height is returned.
            Method method = target.getClass().getDeclaredMethod("onMeasure", int.class,
                    int.class);
            method.setAccessible(true);
            // Measures with the parent's measured width as an upper bound and an UNSPECIFIED
            // height, so the view reports its natural height for that width.
            method.invoke(target,      
                    View.MeasureSpec.makeMeasureSpec(((View) target.getParent()).getMeasuredWidth(),
                    View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "failed to measure view", e);
        }
	    
		return target.getMeasuredHeight();
	}
}
