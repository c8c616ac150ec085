/*
 * Repeating animation started from a given time, with cycle notifications and cancellation.
 */
package com.tellerix.android.commons.view.animation;

public interface StatelessAnimation {
    void animate(long startTime);
    void setAnimationListener(StatelessAnimationListener listener);
    void cancel();
}
