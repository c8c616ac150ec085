/*
 * Callback through which publishers report a shout's status for a network; ShoutService implements
 * it.
 */
package com.tellerix.android.shs.shout.publishers;

import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;

public interface NotificationListener {
    public void notify(ShoutNetworksEnum network, Shout shout);
}
