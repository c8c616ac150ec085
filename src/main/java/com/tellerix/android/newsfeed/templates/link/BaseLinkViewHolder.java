/*
 * Looks up the text and group views that all link layouts share, once per inflated view, so
 * adapter items can fill them without searching again.
 */
package com.tellerix.android.newsfeed.templates.link;

import android.view.View;
import android.widget.TextView;

import com.tellerix.android.newsfeed.templates.BaseViewHolder;
import com.tellerix.fbnewsfeed.R;

class BaseLinkViewHolder extends BaseViewHolder {
    final TextView title;
    final TextView body;
    final TextView message;
    final TextView linkSource;
    /**
     * Either of these two stays null if the layout lacks its id; BaseLinkAdapterItem checks
     * linkContainer for that.
     */
    final View messageViewGroup;
    final View linkContainer;

    public BaseLinkViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        body = (TextView) view.findViewById(R.id.body);
        message = (TextView) view.findViewById(R.id.post_message);
        linkSource = (TextView) view.findViewById(R.id.link_source);
        messageViewGroup = view.findViewById(R.id.post_message_group);
        linkContainer = view.findViewById(R.id.link_container);
    }
}
