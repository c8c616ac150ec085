package com.tellerix.android.commons.view.animation.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 
 * Controller responsible for UI transitions. No animation is played synchronously: every call of
 * updateUI() creates an animation request which is queued and played after the requests before it
 * have finished, so the changes might take some time until they are reflected in the UI.
 *
 * @param <M> type of the items shown by the animated views
 */
public abstract class BaseAnimationController<M extends BaseAnimationController.Model> {
	protected static final boolean DEBUG = false;
	
	private String tag;
	
    private AnimationRequestOnFinishCallback<M> mFinishCallback = new AnimationRequestOnFinishCallback<M>() {
        @Override
        public void onFinish(BaseAnimationRequest<M> request) {
        	if (DEBUG) Log.d(getLogTag(), "onFinish:Callback from request.");
        	
            // Removing the finished request and then playing the new head keeps requests running
            // one after another, in queue order.
            mRequestQueue.remove(request);
            BaseAnimationRequest<M> nextRequest = mRequestQueue.peek();
            if (nextRequest != null) {
            	if (DEBUG) Log.d(getLogTag(), "onFinish: About to start the following request");
            	nextRequest.play();
            }
        }
    };
    private Queue<BaseAnimationRequest<M>> mRequestQueue = new LinkedList<BaseAnimationRequest<M>>();
    
    public interface Model {
        public String getId();
    }
    
    public void updateUI(List<M> items, int flags) {
    	if (DEBUG) Log.d(getLogTag(), "updateUI: requested new animation with " + items.size() + " item/s");
    	
    	// The request keeps its own copy, so later changes the caller makes to its list do not
    	// reach a queued request.
    	List<M> copy = new ArrayList<M>(items);
        BaseAnimationRequest<M> animationRequest = createRequest(copy, mFinishCallback, flags);
        mRequestQueue.offer(animationRequest);
        
        // A size of 1 means the queue was empty and nothing is playing, so this request starts
        // now. Otherwise it waits for onFinish of the requests ahead of it.
        if (mRequestQueue.size() == 1) {
        	if (DEBUG) Log.d(getLogTag(), "updateUI: This requested animations is only element into mRequestQueue "
        			+ "it's about to start playing");
        	
            animationRequest.play();
        }
    }
    
    /**
     * Forces all the queued animation requests to finish.
     * 
     * @see BaseAnimationRequest#forceFinish()
     */
    public void forceFinish() {
        // This iterates over a copy because a request that finishes during forceFinish() makes the
        // callback remove it from mRequestQueue mid-loop.
        List<BaseAnimationRequest<M>> copy = new ArrayList<BaseAnimationRequest<M>>(mRequestQueue);
        for (BaseAnimationRequest<M> request : copy) {
        	if (DEBUG) Log.d(getLogTag(), "forceFinish: going to finish this animation request");
        	request.forceFinish();
        }
    }
    
    protected abstract BaseAnimationRequest<M> createRequest(List<M> items, AnimationRequestOnFinishCallback<M> finishCallback, int flags);
    
    public interface AnimationRequestOnFinishCallback<M extends Model> {
		final static String TAG = AnimationRequestOnFinishCallback.class.getSimpleName();
    	
    	public void onFinish(BaseAnimationRequest<M> request);
    }
    
    protected String getLogTag() {
    	if (tag == null) {
    		tag = this.getClass().getSimpleName();
    	}
    	return tag;
    }
}
