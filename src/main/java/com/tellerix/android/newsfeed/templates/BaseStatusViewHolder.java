/*
 * Holds the message TextView that status posts share, on top of the header and footer views.
 */
package com.tellerix.android.newsfeed.templates;

import android.view.View;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;

abstract class BaseStatusViewHolder extends BaseViewHolder {

    protected TextView mFirstMessageTextView;
    
    public BaseStatusViewHolder(View view) {
        super(view);
        
        mFirstMessageTextView = (TextView) view.findViewById(R.id.message_text);
        // Links in the message are not made clickable on this view.
        mFirstMessageTextView.setLinksClickable(false);
    }
 
    public void recycle() {
        mFirstMessageTextView.setText(null);
    }
    
}
