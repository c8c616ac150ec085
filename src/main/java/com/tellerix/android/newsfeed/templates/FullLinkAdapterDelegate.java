/*
 * Full-size link layout used on behalf of a LinkAdapterItem, filling the views from the parent
 * item's fields.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.fbnewsfeed.R;

class FullLinkAdapterDelegate implements LinkAdapterDelegate {

    private LinkAdapterItem mParent;

    public FullLinkAdapterDelegate(LinkAdapterItem parent) {
        mParent = parent;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with attachToRoot false; the list attaches the view itself.
        return inflater.inflate(R.layout.nf_post_link_full, parent, false);
    }

    @Override
    public void fillView(LinkViewHolder holder, Drawable image, String url) {
        // description is fallback of message if message is null
        if (!holder.setMessage(mParent.mMessage)) {
            holder.setMessage(mParent.mDescription);
        }

        holder.setTitle(mParent.mTitle);
        holder.setBody(mParent.mBodyText);
        // Title, body and full image are set from the parent on each fill, so a reused view shows
        // this item's values.
        holder.setFullImage(image, url);
    }

}
