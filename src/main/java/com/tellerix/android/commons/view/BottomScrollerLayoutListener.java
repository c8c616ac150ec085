/*
 * Scrolls a ScrollView to its bottom whenever a layout is shorter than its root view by more than
 * a set pixel threshold, checked again after every global layout pass.
 */
package com.tellerix.android.commons.view;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class BottomScrollerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  private View mLayout;
  private int mDifferenceToDetect;
  private ScrollView mScrollView;
  
  public static int STANDARD_KEYBOARD_DIFFERENCE = 100;

  public BottomScrollerLayoutListener(View layout, ScrollView scrollView,
      int differenceToDetect) {
    mLayout = layout;
    mScrollView = scrollView;
    mDifferenceToDetect = differenceToDetect;
  }

  public void onGlobalLayout() {
    // For example, a root height of 1920 and a layout height of 1200 give 720, which exceeds 100.
    int heightDiff = mLayout.getRootView().getHeight() - mLayout.getHeight();
  
    if (heightDiff > mDifferenceToDetect) {
      // Posting defers the scroll until the current layout pass has finished.
      mScrollView.post(new Runnable() {
        public void run() {
          mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
      });
    }
  }

}
