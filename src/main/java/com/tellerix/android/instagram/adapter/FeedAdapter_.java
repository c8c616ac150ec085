/*
 * Subclass used as the entry point for FeedAdapter instances, created through getInstance_ with a
 * context kept in context_. rebind replaces context_ only, so the context held by FeedAdapter and
 * used to start the details screen stays the one passed at construction.
 */
package com.tellerix.android.instagram.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class FeedAdapter_
    extends FeedAdapter
{

    private Context context_;

    private FeedAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * Requires context_ to be an Activity, since it is cast without a check.
     */
    public View findViewById(int id) {
        Activity activity = (Activity)context_;
        return activity.findViewById(id);
    }

    private void init_() {
        if ((context_ instanceof Activity)) {
            Activity activity = (Activity)context_;
        }
    }

    /**
     * The constructor is private, so this is the only way to create an instance.
     */
    public static FeedAdapter_ getInstance_(Context context) {
        return new FeedAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
