/*
 * Fills the small link layout with the message, falling back to the item's description, then
 * title, body and the image in the small image view.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.fbnewsfeed.R;

public class SmallLinkAdapterDelegate implements LinkAdapterDelegate
{
    private LinkAdapterItem mParent;

    public SmallLinkAdapterDelegate(LinkAdapterItem parent)
    {
        mParent = parent;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.nf_post_link_small, parent, false);
        return view;
    }

    @Override
    public void fillView(LinkViewHolder holder, Drawable image, String url)
    {
        // mDescription is tried only if setting mMessage returns false; the message group is
        // hidden only when both fail.
        if (!holder.setMessage(mParent.mMessage) && !holder.setMessage(mParent.mDescription))
        {
            holder.mMessageViewGroup.setVisibility(View.GONE);
        }
        else
        {
            holder.mMessageViewGroup.setVisibility(View.VISIBLE);
        }

        holder.setTitle(mParent.mTitle);
        holder.setBody(mParent.mBodyText);
        // The image can be null here, because fillView also reaches this layout through a stored
        // SMALL type.
        holder.setSmallImage(image, url);
    }

}
