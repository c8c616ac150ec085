/*
 * Turns a shout's status into status bar notifications for Facebook or Twitter. notify routes on
 * the shout's network status to a progress notification or a done notification. Both are posted
 * through NotificationManagerDelegate with the network name as tag and the shout id as id, so the
 * done notification replaces the progress one for the same shout and network.
 */
package com.tellerix.android.shs.shout.publishers;

import android.app.Notification;
import android.content.Context;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;
import com.tellerix.android.shs.shout.data.Shout.ShoutStatusEnum;

/**
 * Notifications Handler 
 *
 */
public class NotificationHandler {
    /**
     * Intent actions that ShoutService handles: post a new shout, retry one by id, or mark one
     * done and remove it from the queue.
     */
    public static final String ACTION_POST  = "com.tellerix.shout.POST";
    public static final String ACTION_RETRY = "com.tellerix.shout.RETRY";
    public static final String ACTION_DONE  = "com.tellerix.shout.DONE";

    /**
     * Extras read by ShoutService: EXTRA_ID carries the shout id and EXTRA_NETWORK the enum name
     * passed to ShoutNetworksEnum.valueOf.
     */
    public static final String EXTRA_SHOUT = "com.tellerix.shout.extra.SHOUT";
    public static final String EXTRA_SELECTED_PLACE = "com.tellerix.shout.extra.SELECTEDPLACE";
    public static final String EXTRA_ID = "com.tellerix.shout.extra.ID";
    public static final String EXTRA_NETWORK = "com.tellerix.shout.extra.NETWORK";

    /**
     * notifyProgress sets the indeterminate flag, so these max and progress values do not change
     * what is drawn.
     */
    private static final int SHOUT_PROGRESS_MAX = 100;
    private static final int SHOUT_PROGRESS     = 50;

    /**
     * Created in the constructor and replaceable through setNotificationManagerDelegate.
     */
    private NotificationManagerDelegate mNotificationManagerDelegate = null;
    private final Context mContext;

    public NotificationHandler(Context context) {
        mContext = context;
        mNotificationManagerDelegate = new NotificationManagerDelegate(mContext);
    }

    /**
     * Notification for the user
     * 
     * @param network social network of the shout
     * @param shout shout data
     */
    public void notify(ShoutNetworksEnum network, Shout shout) {

        ShoutStatusEnum status  = shout.getNetworkStatus();
        int             shoutId = shout.getShoutId();
        
        // SHOUT_PENDING and SHOUT_DONE match no case and produce no notification.
        switch(status) {
            case SHOUT_IN_PROGRESS:
                notifyProgress(network, shoutId);
                break;
            case SHOUT_SUCCESS:
                notifySuccess(network, shoutId);
                break;
            case SHOUT_FAILURE:
                notifyFailure(network, shoutId);
                break;
        }
    }

    /**
     * Ongoing progress notification
     * 
     * @param network social network of the shout
     * @param shoutId shout data index
     */
    private void notifyProgress(ShoutNetworksEnum network, int shoutId) {
        // Stays empty for networks other than Facebook and Twitter.
        String ticker = "";

        switch(network) {
            case SHOUT_FACEBOOK:
                ticker = mContext.getResources().getString(R.string.fb_ticker_text_uploading);
                break;
            case SHOUT_TWITTER:
                ticker = mContext.getResources().getString(R.string.twitter_ticker_text_uploading);
                break;
        }
        
        // Ongoing keeps the notification from being swiped away until the done notification
        // replaces it under the same tag and id.
        Notification.Builder notifBuilder = new Notification.Builder(mContext)
        .setTicker(ticker) 
        .setContentTitle(ticker)
        .setSmallIcon(R.drawable.ic_statusbar_post_uploading)
        .setOngoing(true)
        .setProgress(SHOUT_PROGRESS_MAX, SHOUT_PROGRESS, true);

        // getNotification builds the Notification from the builder; the network tag keeps equal
        // shout ids apart across networks.
        mNotificationManagerDelegate.notify(network.toString(), shoutId, notifBuilder.getNotification());
    }

    /**
     * Notification when network response is positive
     * 
     * @param network social network of the shout
     * @param shoutId shout data index
     */
    private void notifySuccess(ShoutNetworksEnum network, int shoutId) {
        notifyDone(network, shoutId, true);
    }

    /**
     * Notification when network response is negative
     * 
     * @param network social network of the shout
     * @param shoutId shout data index
     */
    private void notifyFailure(ShoutNetworksEnum network, int shoutId) {
        notifyDone(network, shoutId, false);
    }

    /**
     * Notification when network response is positive/negative
     * 
     * @param network social network of the shout
     * @param shoutId shout data index
     */
    private void notifyDone(ShoutNetworksEnum network, int shoutId , boolean isSuccess) {
        // These defaults stay empty for any network other than Facebook or Twitter.
        String contentTitle = "";
        String ticker = "";
        String contentText = "";

        // Failed or Succeeded for Section
        switch(network) {
            case SHOUT_FACEBOOK:
                // On failure, both networks use the shared status_failed content text, but each
                // has its own title, ticker and success text.
                contentTitle = mContext.getResources().getString(R.string.facebook_update);
                if(isSuccess)
                    ticker = mContext.getResources().getString(R.string.fb_status_success);
                else
                    ticker = mContext.getResources().getString(R.string.fb_ticker_text_failed);

                if (isSuccess)
                    contentText = mContext.getResources().getString(R.string.fb_status_success);
                else
                    contentText = mContext.getResources().getString(R.string.status_failed);

                break;
            case SHOUT_TWITTER:
                contentTitle = mContext.getResources().getString(R.string.twitter_update);
                if(isSuccess)
                    ticker = mContext.getResources().getString(R.string.twitter_status_success);
                else
                    ticker = mContext.getResources().getString(R.string.twitter_ticker_text_failed);

                if (isSuccess)
                    contentText = mContext.getResources().getString(R.string.twitter_status_success);
                else
                    contentText = mContext.getResources().getString(R.string.status_failed);
                break;
        }

        // Auto-cancel removes the notification when the user taps it; isSuccess picks the icon.
        Notification.Builder notifBuilder = new Notification.Builder(mContext)
        .setTicker(ticker)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setSmallIcon(isSuccess ? R.drawable.ic_statusbar_post_successful: R.drawable.ic_statusbar_post_failed)
        .setAutoCancel(true);

        mNotificationManagerDelegate.notify(network.toString(), shoutId, notifBuilder.getNotification());
    }

    /**
     * Hides the notification from the status bar
     * 
     * @param shoutId shout data index
     */
    private void deleteNotifcation(ShoutNetworksEnum network, int shoutId) {
        // Cancels by the same tag and id pair that notifyProgress and notifyDone post under.
        mNotificationManagerDelegate.cancel(network.toString(), shoutId);
    }

    /**
     * Setter for Notifications Manager
     */
    void setNotificationManagerDelegate(NotificationManagerDelegate notifcationManagerDelegate) {
        // Lets classes in this package replace the delegate that the constructor created.
        mNotificationManagerDelegate = notifcationManagerDelegate;
    }
}
