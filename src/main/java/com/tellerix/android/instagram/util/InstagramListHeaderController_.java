package com.tellerix.android.instagram.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

/**
 * Runs checkSyncState through a Handler instead of calling it directly.
 */
public final class InstagramListHeaderController_
    extends InstagramListHeaderController
{

    /**
     * The Handler is bound to the Looper of the creating thread. Create the instance on the UI
     * thread so posted checks run there.
     */
    private Handler handler_ = new Handler();
    private Context context_;

    private InstagramListHeaderController_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    @SuppressWarnings("unused")
	public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    /**
     * Finds a view by its id in the bound context, which must be an {@link android.app.Activity}.
     * @param id the view id
     * @return the view with the specified id, or null if it is not found
     */
    public View findViewById(int id) {
        // Throws ClassCastException when the context is not an Activity.
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = ((Activity) this.context_);
        }
    }

    /**
     * Create an instance of InstagramListHeaderController_ bound to the context given
     * as a parameter.
     * @param context the context used by InstagramListHeaderController_
     */
    public static InstagramListHeaderController_ getInstance_(Context context) {
        // Every call returns a new, unshared instance.
        return new InstagramListHeaderController_(context);
    }

    /**
     * Can be used to bind the same instance to a new context,
     * for example when there is a configuration change with an Activity.
     * @param context the new context used by InstagramListHeaderController_
     */
    public void rebind(Context context) {
        // Replaces only context_. The superclass still keeps the original mContext for sync
        // queries.
        context_ = context;
        init_();
    }

    @Override
    public void checkSyncState() {
        // The check is always posted, even from the UI thread, so it runs later rather than
        // inline.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    InstagramListHeaderController_.super.checkSyncState();
                } catch (RuntimeException e) {
                    // A RuntimeException is logged and swallowed so it does not propagate out of
                    // the posted runnable.
                    Log.e("InstagramListHeaderController_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
