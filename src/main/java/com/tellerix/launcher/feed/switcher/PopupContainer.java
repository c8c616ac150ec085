/*
 * Wraps popup content and reports a completed back-key press and any touch as a cancel to one
 * listener. A back press counts only when its first down event is tracked and then released
 * without being cancelled. Other keys, and all events when no listener is set, go through normal
 * dispatch.
 */
package com.tellerix.launcher.feed.switcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A group of views that have extended event handling mainly to make sure the back button is detected.
 */
public class PopupContainer extends FrameLayout {
    private OnCancelPopupListener mCancelPopupListener;

    public PopupContainer(Context context) {
        super(context);
    }
    
    public void setOnCancelPopupListener(OnCancelPopupListener listener) {
    	mCancelPopupListener = listener;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean consumed;

        // With no dispatcher state there is nothing to track, so the back key is handled normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state == null) {
                consumed = super.dispatchKeyEvent(event);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN 
            		&& event.getRepeatCount() == 0) {
                // Only the first down event starts tracking. Repeated downs from a held key fall
                // through to normal dispatch.
                state.startTracking(event, this);
                consumed = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP
            		&& state.isTracking(event) && !event.isCanceled()) {
                if (mCancelPopupListener != null) {
                    mCancelPopupListener.onCancelPopup();
                }
                consumed = true;
            } else {
            	consumed = super.dispatchKeyEvent(event);
            }
        } else {
        	consumed = super.dispatchKeyEvent(event);
        }
        
        return consumed;
    }	

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean consumed;
    	// When a listener is set, every touch event of a gesture calls it and is consumed, so
    	// child views never receive touches.
    	if (mCancelPopupListener != null) {
    		mCancelPopupListener.onCancelPopup();
    		consumed = true;
    	} else {
    		consumed = super.dispatchTouchEvent(ev);
    	}
    	return consumed;
    }
    
    public interface OnCancelPopupListener {
    	void onCancelPopup();
    }
}
