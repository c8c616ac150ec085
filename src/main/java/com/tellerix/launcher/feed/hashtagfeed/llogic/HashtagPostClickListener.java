package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

/**
 * click listener for hashtagfeed items
 * 
 * opens the view's tag as a VIEW intent uri
 */
class HashtagPostClickListener implements View.OnClickListener {

    /**
     * Stateless single instance shared by all post views. The target comes from each clicked
     * view's tag.
     */
    public static final HashtagPostClickListener INSTANCE = new HashtagPostClickListener();

    private HashtagPostClickListener() {
        // singleton
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            String intentData = tag.toString();
            if (!TextUtils.isEmpty(intentData)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentData));
                // Required when the view's context is not an Activity; starting an activity from
                // such a context without it throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app handles this uri; ignore the click
                }
            }
        }
    }
}
