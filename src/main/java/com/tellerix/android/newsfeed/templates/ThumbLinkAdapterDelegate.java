/*
 * Fills the thumbnail link layout, which LinkAdapterItem shows when the image is missing or is
 * neither big nor small. Text is filled as in the small layout, and fillImage sends the image to
 * the portrait or the landscape thumbnail according to LinkViewHelper's checks.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.util.LinkViewHelper;
import com.tellerix.fbnewsfeed.R;

public class ThumbLinkAdapterDelegate implements LinkAdapterDelegate
{
    private LinkAdapterItem mParent;

    private Context mContext;

    public ThumbLinkAdapterDelegate(Context ctx, LinkAdapterItem parent)
    {
        mParent = parent;
        mContext = ctx;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.nf_post_link_thumb, parent, false);
        return view;
    }

    @Override
    public void fillView(LinkViewHolder holder, Drawable image, String url)
    {
        // Same message-then-description fallback as the small delegate; the group is hidden only
        // when neither text is set.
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
        fillImage(holder, image, url);
    }

    /**
     * Try to set image to the one of the thumbnail's image, using portrait or landscape proportions
     *
     * @return true if the image was set to one of the thumbnails
     */
    private boolean fillImage(LinkViewHolder holder, Drawable image, String url)
    {
        Drawable portraitImage;
        Drawable landScapeImage;

        portraitImage = null;
        landScapeImage = null;

        // A null image leaves both views with null.
        if (image != null)
        {

            // Portrait is checked first, so an image passing both checks goes to the portrait
            // view.
            if (LinkViewHelper.isPortraitImage(mContext, image))
            {
                portraitImage = image;
            }
            else if (LinkViewHelper.isLandscapeImage(mContext, image))
            {
                landScapeImage = image;
            }
        }

        // Both setters run on every fill, so the view not chosen is passed null instead of being
        // skipped.
        holder.setThumbPortraitImage(portraitImage, url);
        holder.setThumbLandscapeImage(landScapeImage, url);

        return portraitImage != null || landScapeImage != null;
    }
}
