package com.tellerix.android.shs.shout.publishers;

import android.app.IntentService;
import android.content.Intent;

import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;
import com.tellerix.android.shs.shout.data.Shout.ShoutStatusEnum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service to handle network of shout
 *
 */
public class ShoutService extends IntentService implements NotificationListener {
    // Shout data index
    private static Map<Integer, Shout> mShoutIndexedMap = Collections.synchronizedMap(new LinkedHashMap<Integer, Shout>());

    /**
     * Static, like the map, so ids and queued shouts outlive each service instance within the
     * process. Ids start at 1 because of the pre-increment: the first shout gets 1, the next 2.
     */
    private static int mAvailableID = 0;
    private static int SHOUT_ID_ERROR = -1;
    private NotificationHandler mNotificationHandler;

    public ShoutService() 
    {
        super(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationHandler = new NotificationHandler(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        String extraNetwork = null;
        // Actions are matched ignoring case; an intent without an action is ignored.
        if(action != null)
        {
            // Add Shout
            if (action.equalsIgnoreCase(NotificationHandler.ACTION_POST))
            {
                Shout shout = intent.getParcelableExtra(NotificationHandler.EXTRA_SHOUT);
                // A null shout gets -1, which postShout rejects.
                int shoutId = addShout(shout);
                postShout(shoutId);
            }
            // Retry Shout case
            if(action.equalsIgnoreCase(NotificationHandler.ACTION_RETRY)) 
            {
                // A missing id defaults to 0, which isShoutIdValid rejects, so nothing is posted.
                int shoutId = intent.getIntExtra(NotificationHandler.EXTRA_ID, 0);
                extraNetwork = intent.getStringExtra(NotificationHandler.EXTRA_NETWORK);
                // The network string must exactly name a ShoutNetworksEnum constant, or valueOf
                // throws.
                postShout(shoutId, extraNetwork);
            }
            // Delete Shout case 
            if(action.equalsIgnoreCase(NotificationHandler.ACTION_DONE)) 
            {
                int shoutId = intent.getIntExtra(NotificationHandler.EXTRA_ID, 0);
                extraNetwork = intent.getStringExtra(NotificationHandler.EXTRA_NETWORK);
                deleteShout(shoutId, extraNetwork);
            }
        }
    }

    /**
     * Adds a Shout data to the queue
     * 
     * @param shout data
     * @return ID of the added shout in queue 
     */
    private int addShout(Shout shout)
    {
        int result = mAvailableID;
        if(shout == null)
        {
            result = SHOUT_ID_ERROR;
        }
        else
        {
            // Increment index 
            result = ++mAvailableID;
            shout.setShoutId(result);
            // Add to queue
            mShoutIndexedMap.put(result, shout);
        }
        return result;
    }

    /**
     * Erases the Shout data from the queue specified by the id
     * 
     * @param id shout data index
     * @param network to delete
     */
    private void deleteShout(int id, String network)
    {
        // Invalid case
        if(!isShoutIdValid(id) || network == null) return;
        else // Remove from queue
        {
            // A shout already removed is skipped. Otherwise it is marked SHOUT_DONE before it
            // leaves the queue.
            Shout shout = getShout(id);
            if(shout != null){
                shout.setNetworkStatus(ShoutStatusEnum.SHOUT_DONE);
                mShoutIndexedMap.remove(id);
            }
        }
    }

    private Shout getShout(int id)
    {
        return mShoutIndexedMap.get(id); 
    }

    /**
     * Post the selected Shout to a network, If no network is specified, the shout is posted in the network specified in the shout 
     * 
     * @param shoutID Shout data index
     * @param networks networks of which the first one is posted to
     */
    private void postShout(int shoutID, String... networks)
    {
        // Invalid case
        if(networks == null || !isShoutIdValid(shoutID)) 
        {
            return;
        }
        // No networks provided, default to network provided in Shout
        if(networks.length == 0)
        {
            // The id must still be in the queue; notify() removes a shout once it reaches success
            // or failure.
            Shout shout = getShout(shoutID);
            ShoutNetworksEnum network = shout.getNetwork();

            ShoutPublisher shoutPublisher = ShoutPublisherFactory.create(network, getApplicationContext(), this);
            if (shoutPublisher != null) shoutPublisher.postShout(getShout(shoutID));
        }
        // Else networks are specified, post Shout to the first specified network
        else 
        {
            ShoutNetworksEnum network = ShoutNetworksEnum.valueOf(networks[0]);
            Shout shout = getShout(shoutID);
            if (shout == null) return;
            ShoutPublisherFactory.create(network, getApplicationContext(), this).postShout(shout);
        }
    }


    /**
     * Notify the user about the status of each Shout, and performs cleanup once it is finished
     * 
     * @param networkType network specified in the Shout
     * @param shout Shout data post to be notified
     */
    @Override
    public void notify(ShoutNetworksEnum networkType, Shout shout) {

        mNotificationHandler.notify(networkType, shout);

        // Shouts still in progress or pending are kept in the queue
        ShoutStatusEnum shoutStatus = shout.getNetworkStatus();
        // Success or failure ends the shout, so it is removed from the queue.
        if(shoutStatus != ShoutStatusEnum.SHOUT_IN_PROGRESS && shoutStatus != ShoutStatusEnum.SHOUT_PENDING) {
            deleteShout(shout.getShoutId(), networkType.toString());
        }
    }

    /**
     * Validates the index of a shout in the queue
     * 
     * @param inputID index of the Shout in queue
     */
    private boolean isShoutIdValid(int inputID)
    {
        // Rejects 0 (missing id extra) and -1 (SHOUT_ID_ERROR); real ids start at 1.
        if(inputID <= 0){
            return false;
        }
        else{
            return true;
        }
    }    
}
