/*
 * One no-argument callback, shoutDone, for implementers to receive.
 */
package com.tellerix.android.shs.shout.app;

public interface ShoutListener {
	void shoutDone();
}
