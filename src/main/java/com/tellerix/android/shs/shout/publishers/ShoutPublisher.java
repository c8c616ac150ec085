package com.tellerix.android.shs.shout.publishers;

import com.tellerix.android.shs.shout.data.Shout;

/**
 * Generic interface for classes providing publishing updates on services
 *
 */
public interface ShoutPublisher {

	/**
	 * Post a shout on any of the services depending on the hints 
	 * 
	 * @param shout - shout data
	 */
    public void postShout(final Shout shout);

}
