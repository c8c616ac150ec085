/*
 * One callback for asking that the current draft be posted.
 */
package com.tellerix.android.shs.shout.app;

public interface PresenterListener {
    void postShout();
}
