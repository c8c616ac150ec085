package com.tellerix.android.shs.shout.publishers;

import android.content.Context;
import android.util.Log;

import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;

/**
 * Factory to create ShoutPublisher instances for specific social network
 *
 */
public class ShoutPublisherFactory {

    /**
     * @param shoutNetwork - enum holding network
     * @param context - context on which factory is working
     * @param notificationListener - listener to publishings
     * @return ShoutPublisher instance, responsible for posting
     */
    public static ShoutPublisher create(ShoutNetworksEnum shoutNetwork, Context context, NotificationListener notificationListener) {
        ShoutPublisher shoutPublisher = null;
            
        // Unsupported networks are logged and give null, so callers must check the result. A null
        // network throws, since switching on a null enum does.
        switch(shoutNetwork) {
        	case SHOUT_FACEBOOK:
        		shoutPublisher = new FacebookShoutPublisher(context, notificationListener);
        		break;
        	case SHOUT_TWITTER:
        		shoutPublisher = new TwitterShoutPublisher(context, notificationListener);
        		break;
        	default:          
        	    Log.e("ShoutPublisherFactory","Network not supported for Shout.");
        }
        return shoutPublisher;
    }
}
