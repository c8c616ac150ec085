/*
 * Callback that a stateless animation calls as each cycle completes.
 */
package com.tellerix.android.commons.view.animation;

public interface StatelessAnimationListener {
    void handleAnimationCycleCompleted(StatelessAnimation animation);
}
