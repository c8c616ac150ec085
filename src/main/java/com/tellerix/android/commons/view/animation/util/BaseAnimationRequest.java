/*
 * Turns one move from the on-screen items to the target items into a fade-out batch and a fade-in
 * batch. play() compares the two lists and refreshes the views of kept items through updateView.
 * It collects the child views of removed items and builds views for new items at their sorted
 * positions. It then builds the fade-in batch and hands a runnable that starts or force-finishes
 * it to the fade-out batch. mOnScreenItems is changed in place along the way, and the controller's
 * callback receives this request so it can remove the request from its queue.
 */
package com.tellerix.android.commons.view.animation.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAnimationRequest<M extends BaseAnimationController.Model> {
	protected static final boolean DEBUG = false;
	
	private String tag;
	
    /**
     * The list passed in is edited in place. play() drops removed items from it, then appends and
     * sorts the added ones.
     */
    private List<M> mOnScreenItems;
    private List<M> mTargetItems;
    private FadeOutAnimationsBatch mFadeOutBatch;
    private FadeInAnimationsBatch mFadeInBatch;
    private ViewGroup mContainer;
    private Runnable mFinishCallback;
    private Runnable mOnExpandFinishedCallback;
    private boolean mStarted = false;
    private boolean mForceFinish = false;
    
    public BaseAnimationRequest(List<M> onScreenItems, List<M> targetItems, ViewGroup container,
            final BaseAnimationController.AnimationRequestOnFinishCallback<M> finishCallback, Runnable onExpandFinishedCallback) {
        mOnScreenItems = onScreenItems;
        mTargetItems = targetItems;
        mContainer = container;
        // The wrapper passes this request itself, so the controller can remove exactly this entry
        // from its queue.
        mFinishCallback = new Runnable() {
            public void run() {
            	if (DEBUG) Log.d(getLogTag(), "run: finish callback from fading batches.");
            	
                finishCallback.onFinish(BaseAnimationRequest.this);
            }
        };
        mOnExpandFinishedCallback = onExpandFinishedCallback;
    }
    
    /**
     *
     * Forces the fade animations of this request to finish at once, starting the request first
     * if it has not been played yet.
     */
    public void forceFinish() {
        if (!mForceFinish) {
        	mForceFinish = true;
            if (!mStarted) {
            	if (DEBUG) Log.d(getLogTag(), "forceFinish: going to force start the animations!");
            	
                // play() reads mForceFinish, which is already set, and force-finishes the fade-out
                // batch instead of playing it.
                play();
            } else {
            	if (DEBUG) Log.d(getLogTag(), "forceFinish: going to force finish the animations!");
            	
                // Both batches exist here, because play() builds them in the same call that sets
                // mStarted.
                mFadeOutBatch.forceFinish();
                mFadeInBatch.forceFinish();
            }
        }
    }
    
    public void play() {
        if (!mStarted) {
        	if (DEBUG) Log.d(getLogTag(), "play: animation request is about to start.");
        	
        	mStarted = true;
        	
            // Removals must be computed before new items are appended. For example, with on-screen
            // [A,B] and target [B,C]: removed is [A] and added is [C], and B is refreshed.
            // getViewsToBeRemoved leaves [B], and after the append and sort the list is [B,C].
            List<M> itemsToBeRemoved = getItemsToBeRemoved();
            List<M> itemsToBeAdded = getItemsToBeAdded();
            List<View> viewsToBeRemoved = getViewsToBeRemoved(itemsToBeRemoved);
            
            mOnScreenItems.addAll(itemsToBeAdded);
            // The sort must come before getFadeInInfos, which reads each new item's position from
            // the sorted list.
            sort(mOnScreenItems);
            List<FadeInInfo> fadeInInfos = getFadeInInfos(itemsToBeAdded);
            
            // Timing is derived from the total number of views that change. For example, 2
            // additions and 1 removal give 3.
            int processedItemsCount = itemsToBeAdded.size() + viewsToBeRemoved.size();
			mFadeInBatch = new FadeInAnimationsBatch(mContainer, fadeInInfos,
					getFadeAnimationDuration(processedItemsCount), getFadeDelay(processedItemsCount),
					getCollapseExpandAnimationDuration(processedItemsCount), mFinishCallback, mOnExpandFinishedCallback);
            
            Runnable fadeIns = new Runnable() {
                public void run() {
                    // A force-finish that arrives before this runnable runs makes it force-finish
                    // the fade-in batch instead of playing it.
                    if (mForceFinish) {
                    	if (DEBUG) Log.d(BaseAnimationRequest.this.getLogTag(), "fadeIns: force finish..]");
                    	
                        mFadeInBatch.forceFinish();
                    } else {
                    	if (DEBUG) Log.d(BaseAnimationRequest.this.getLogTag(), "fadeIns: play fade in animations batch");
                    	
                    	mFadeInBatch.play();
                    }
                }
            };
			mFadeOutBatch = new FadeOutAnimationsBatch(mContainer, viewsToBeRemoved,
					getFadeAnimationDuration(processedItemsCount), getFadeDelay(processedItemsCount),
					getCollapseExpandAnimationDuration(processedItemsCount), fadeIns);
            if (mForceFinish) {
                mFadeOutBatch.forceFinish();
            } else {
                mFadeOutBatch.play();
            }
        }
    }
    
	private List<M> getItemsToBeRemoved() {
		List<M> itemsToBeRemoved = new ArrayList<M>(mOnScreenItems.size());
    	if (DEBUG) Log.d(getLogTag(), "play: lastDisplayedItemCount = " + mOnScreenItems.size());
        for (M lastDisplayedItem : mOnScreenItems) {
            // indexOf compares by equals, so an item counts as still present when an equal item
            // exists in the target list.
            if (mTargetItems.indexOf(lastDisplayedItem) == -1) {
            	if (DEBUG) Log.d(getLogTag(), "play: lastDisplayedItem " + lastDisplayedItem + " is going to be removed.");
                itemsToBeRemoved.add(lastDisplayedItem);
            }
        }
        return itemsToBeRemoved;
	}

	private List<M> getItemsToBeAdded() {
		List<M> itemsToBeAdded = new ArrayList<M>(mTargetItems.size());
        for (M targetItem : mTargetItems) {
            if (mOnScreenItems.indexOf(targetItem) == -1) {
            	if (DEBUG) Log.d(getLogTag(), "play: targetItem " + targetItem + " is new one in the target items.");
                itemsToBeAdded.add(targetItem);
            } else {
            	if (DEBUG) Log.d(getLogTag(), "play: Updating view for targetItem " + targetItem + ".");
                updateView(targetItem);
            }
        }
        return itemsToBeAdded;
	}

	private List<View> getViewsToBeRemoved(List<M> itemsToBeRemoved) {
		List<View> viewsToBeRemoved = new ArrayList<View>(itemsToBeRemoved.size());
        for (M item : itemsToBeRemoved) {
            // The scan finds the first child whose tag equals the item and whose removal from
            // mOnScreenItems succeeds, then stops. It therefore takes at most one view per removed
            // item.
            int size = mContainer.getChildCount();
            View v;
            M taggedItem;
            for (int i = 0; i < size; i++) {
                v = mContainer.getChildAt(i);
                taggedItem = (M) v.getTag();
                if (taggedItem.equals(item) && mOnScreenItems.remove(taggedItem)) {
                    viewsToBeRemoved.add(v);
                	if (DEBUG) Log.d(getLogTag(), "play: view for el '" + item + "' is going "
                			+ "to be removed. It has been removed from mOnScreenItems as well.");
                    break;
                }
            }
        }
        return viewsToBeRemoved;
	}
    
	private List<FadeInInfo> getFadeInInfos(List<M> itemsToBeAdded) {
		List<FadeInInfo> fadeInInfos = new ArrayList<FadeInInfo>(itemsToBeAdded.size());
        View v;
        int pos;
        for (M item : itemsToBeAdded) {
            v = createView(item);
            // This is a reference check. The tag must be the very item, because
            // getViewsToBeRemoved finds views through their tags later.
            if(item != v.getTag()) {
            	// the created view has to be tagged with its item so it can be found again when it is removed
            	throw new RuntimeException("View.getTag() should return the same item as passed to createView(M item)");
            }
            // The position is an index into the sorted list after the additions, e.g. 1 for C in
            // [B,C].
            pos = mOnScreenItems.indexOf(item);
            FadeInInfo info = new FadeInInfo(v, pos);
            fadeInInfos.add(info);
        	if (DEBUG) Log.d(getLogTag(), "play: creating a view for " + item + "' item from createView() with position " + pos);
        }
        return fadeInInfos;
	}    
    
    protected abstract void updateView(M item);
    
    protected abstract View createView(M item);
    
    protected abstract void sort(List<M> onScreenItems);
    
    /**
     * The three timing hooks all receive the processedItemsCount computed in play().
     */
    protected abstract long getFadeAnimationDuration(int numberOfAnimations);
    
    protected abstract long getFadeDelay(int numberOfAnimations);
    
    protected abstract long getCollapseExpandAnimationDuration(int numberOfAnimations); 
    
    protected String getLogTag() {
    	if (tag == null) {
    		tag = this.getClass().getSimpleName();
    	}
    	return tag;
    }
    
	private void logOnScreenItems() {
		Log.d(getLogTag(), "play: lastDisplayedItemCount = " + mOnScreenItems.size());
		for (M item : mOnScreenItems) {
			Log.d(getLogTag(), "play: ID for the item from mOnScreenitems => " + item.getId());
		}
	}    
}
