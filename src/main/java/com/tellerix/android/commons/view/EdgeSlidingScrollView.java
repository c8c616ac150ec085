package com.tellerix.android.commons.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Scrolls horizontally to an edge either if user swipes quickly or if (s)he slows down and releases finger relatively far to the edge.
 * Subclass of {@link HorizontalScrollView} with an additional toggleFlingToTheEdge method.
 * Before usage, on your Activity or View, override onTouchEvent, calling toggleFlingToTheEdge on a detected edge touch like so:
 * 
 * <pre>
 * public boolean onTouchEvent(MotionEvent event) {
 *   if (event.getAction() == MotionEvent.ACTION_DOWN &amp;&amp; event.getEdgeFlags() != 0) {
 *     // The user has touched an edge, start scrolling to the edge
 *     ((EdgeSlidingScrollView)findViewById(R.id.mainlayout)).toggleFlingToTheEdge();
 *     return true; 
 *   } 
 *   return false;
 * }
 * </pre>
 * 
 * @see HorizontalScrollView
 *
 */
public class EdgeSlidingScrollView extends HorizontalScrollView {
  private VelocityTracker mVelocityTracker;
  private boolean mIsBeingDragged;
  // true if position changed in ACTION_MOVE handler
  private boolean mMoved; 
  private float deceleration;
  
  public EdgeSlidingScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context);
  }
  
  public EdgeSlidingScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
  }
  
  public EdgeSlidingScrollView(Context context) {
      super(context);
      init(context);
  }
  
  private void init(Context context) {
    // Deceleration in pixels per second squared, based on the scroll friction
    float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
    // 39.37 converts metres to inches and ppi converts inches to pixels. For example, density 2.0
    // gives 320 ppi, and with friction 0.015 this is 9.81*39.37*320*0.015, about 1853 px/s².
    deceleration = SensorManager.GRAVITY_EARTH * 39.37f * ppi * ViewConfiguration.getScrollFriction();       
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning true routes every event to this view's onTouchEvent. Children only receive events
    // through dispatchToChildren.
    super.onInterceptTouchEvent(ev);
    /*
     * Prevent onInterceptTouchEvent handling, let 
     * children consume the events
     */
    return true;
  }  
  
  @SuppressLint("Recycle")
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false leaves the edge touch unconsumed, so it propagates to the caller's
    // onTouchEvent, which starts toggleFlingToTheEdge.
    if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
      return false; // detect edge touches on own Views, ignore it
    }

    // Don't handle on touch by ourselves events coming 
    // from invisible child views
    boolean workedBefore = trickyDispatchTouchEvent(ev);
    // The child-forwarding call must come first. Its result is true only for a tap the child
    // consumed.
    if (workedBefore == false && inInvisibleView(ev.getX(), ev.getY())) {
      return false;
    }
    
    if (mVelocityTracker == null) {
        mVelocityTracker = VelocityTracker.obtain();
    }
    mVelocityTracker.addMovement(ev);
    
    final int action = ev.getAction();
    final float x = ev.getX();
    final float y = ev.getY();

    switch (action & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN:              
        int xDiff = (int) x;
        int yDiff = (int) y;
        // x and y are view-local. inChild shifts the child bounds by scrollX.
        mIsBeingDragged = inChild(xDiff, yDiff);                    
        if (!mIsBeingDragged) {
            return super.onTouchEvent(ev);
        }
        
        break;
        
    case MotionEvent.ACTION_UP:
        if (mIsBeingDragged) {
            // A tap the child consumed produces no fling.
            if (workedBefore == false) {
                final VelocityTracker velocityTracker = mVelocityTracker;
                // 1000 gives the velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);

                int initialVelocity = (int) velocityTracker.getXVelocity();

                // A finger that stopped before release gives zero velocity, so the direction comes
                // from the scroll position instead.
                if (initialVelocity == 0) {
                    toggleFlingToTheEdge();
                } else {
                    // The velocity is negated because finger movement and scroll direction are
                    // opposite. Only its sign is used, and countVelocityToTheEdge supplies the
                    // magnitude.
                    fling(countVelocityToTheEdge(-initialVelocity));
                }
            }
            
            mIsBeingDragged = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
      // Returning without calling super stops the base class from adding its own fling on release.
      return true;
        }
        
        break;
        
    case MotionEvent.ACTION_CANCEL:
        if (mIsBeingDragged && getChildCount() > 0) {
            mIsBeingDragged = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }
        
        break;
    }
    
    return super.onTouchEvent(ev);
  }
  
  /**
   * Check if the point's coordinates are set to 
   * invisible View at this position
   * @param x 
   * @param y
   * @return false if View is null or is not invisible
   */
  private boolean inInvisibleView(float x, float y) {
    // Adding the scroll offsets moves the touch point into content coordinates.
    View v = getViewAt(this.getScrollX() + x, this.getScrollY() + y, 
        this.getChildAt(0));
    
    if (v != null && v.getVisibility() == View.INVISIBLE) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Finds the deepest View containing the point
   * @param x 
   * @param y
   * @param v 
   * @return on which View point is located, or null
   */
  private View getViewAt(float x, float y, View v) {
    // Search deeper if possible
    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      final int len = vg.getChildCount();
      
      for (int i = 0; i < len; ++i) {
        View lastV = getViewAt(x - vg.getLeft(), y - vg.getTop(), vg.getChildAt(i));
        
        if (lastV != null) {
          return lastV;
        }
      }
    }
    
    // If point is located on Top->Bottom, Left->Right 
    // rectangle 
    int L = v.getLeft();
    int R = v.getRight(); 
    int T = v.getTop();
    int B = v.getBottom();
    if (L <= x && R >= x && T <= y && B >= y) {
      return v;
    }
    
    return null;    
  }
  
  /**
   * Dispatches touch events to the child View, keeping move
   * events in this View
   * @param ev
   * @return true only if the child consumed an ACTION_UP that followed no move
   */
  private boolean trickyDispatchTouchEvent(MotionEvent ev) {
    boolean workedBefore = false;
    
    // The action is compared unmasked, so secondary-pointer actions match no case and are not
    // forwarded.
    switch (ev.getAction()) {
    case MotionEvent.ACTION_DOWN:
      mMoved = false;
      dispatchToChildren(ev, ev.getAction());
      break;
    case MotionEvent.ACTION_MOVE:
      mMoved = true;
      // Move events are consumed by this View and not dispatched
      break;
    
    case MotionEvent.ACTION_CANCEL:
      dispatchToChildren(ev, ev.getAction());
      break;
      
    case MotionEvent.ACTION_UP:
      if (mMoved) {
        // Cancel the child's gesture if the finger moved
        dispatchToChildren(ev, MotionEvent.ACTION_CANCEL);
      } else {
        // Only a release with no preceding move can report that the child consumed the event.
        workedBefore = dispatchToChildren(ev, ev.getAction());
      }
      break;
    }
    
    return workedBefore;
  }
  
  /**
   * Copies original MotionEvent, updates coordinates and
   * action and dispatches it to children View
   * @param ev original copy of MotionEvent
   * @param action new action to dispatch
   * @return value returned from child's dispatch function
   */
  private boolean dispatchToChildren(MotionEvent ev, int action) {
    // Work on a copy so the original event still reaches the velocity tracker and super unchanged.
    // The copy is recycled after dispatch.
    MotionEvent localEv = MotionEvent.obtain(ev);
    localEv.setAction(action);
    
    // This requires at least one child, because getChildAt(0) is dereferenced.
    View graphicsContainer = getChildAt(0);
    // Calculate new coordinates for child View  
    float x = this.getScrollX() - graphicsContainer.getLeft() + localEv.getX();
    float y = this.getScrollY() - graphicsContainer.getTop() + localEv.getY();
    localEv.setLocation(x, y);
    boolean workedBefore = graphicsContainer.dispatchTouchEvent(localEv);
    localEv.recycle();
                  
    return workedBefore;    
  }

    /** 
     * Flings the view toward an edge, depending on the current scroll position
     **/
    public void toggleFlingToTheEdge() {
      
      // The result is positive only while scrollX is below 25. For example, scrollX 0 gives 25 and
      // flings toward the far end, while scrollX 400 gives -375 and flings back to the start.
      int maxScroll = 25 - getScrollX();    
        
      fling(countVelocityToTheEdge(maxScroll));
    }
    
    private int countVelocityToTheEdge(int maxScroll) {
      // Only the sign of maxScroll matters, and zero counts as negative.
      int velocityDirection = maxScroll > 0 ? 1 : -1;
      // Without a child, the velocity falls back to ±10000.
      int overTime = velocityDirection * 10000;
      
      if (getChildCount() > 0) {
          int width = getWidth() - getPaddingRight() - getPaddingLeft();
          int right = getChildAt(0).getWidth();
      int distance = right - width;
          // sqrt(2·a·d) is the speed that covers the whole scrollable width while decelerating at
          // a. For example, a 1853 and d 1000 give about 1925. A child narrower than the viewport
          // gives a negative distance, and NaN casts to 0.
          overTime = (int) (velocityDirection * Math.sqrt(2 * deceleration * distance));
      }
      return overTime;    
    }

    /**
     * x and y are view-local. The child's horizontal bounds are shifted by scrollX, and the right
     * and bottom edges are exclusive.
     */
    private boolean inChild(int x, int y) {
      boolean result = false;
        if (getChildCount() > 0) {
            final int scrollX = getScrollX();
            final View child = getChildAt(0);
            result = !(y < child.getTop() || y >= child.getBottom() || x < (child.getLeft() - scrollX) || x >= (child.getRight() - scrollX));                        
        }        
        
        return result;
    }

}
