/*
 * Fills the thumbnail video layout with message, title, description and a placeholder snapshot.
 * The placeholder drawable is loaded once into a static field, by the constructor or by
 * getPlaceHolderImage. The same instance then goes to every video view filled.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.fbnewsfeed.R;

public class ThumbVideoAdapterDelegate
{
    private VideoAdapterItem mParent;

    private static Drawable sPlaceHolderImage = null;

    public ThumbVideoAdapterDelegate(Context ctx, VideoAdapterItem parent)
    {
        // Loads the placeholder on first construction; the return value is not needed because the
        // static field is set.
        if (sPlaceHolderImage == null)
        {
            getPlaceHolderImage(ctx);
        }

        mParent = parent;
    }

    public View createView(LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.nf_post_video_thumb, parent, false);
    }

    public void fillView(ViewHolder viewHolder, String url)
    {
        // Throws ClassCastException unless the holder is a VideoViewHolder.
        VideoViewHolder videoViewHolder = (VideoViewHolder)viewHolder;

        // Falls back to the description when the message is not set; unlike the link delegates,
        // this changes no message group visibility.
        if (!videoViewHolder.setMessage(mParent.mMessage))
        {
            videoViewHolder.setMessage(mParent.mDescription);
        }
        videoViewHolder.fillTitle(mParent.mTitle);
        videoViewHolder.fillDescription(mParent.mDescription);
        fillSnapshot(videoViewHolder, url);
    }

    /**
     * Fill the snapshot with the placeholder image
     */
    protected void fillSnapshot(VideoViewHolder videoViewHolder, String url)
    {
        // Always uses the placeholder, never a downloaded image, though the url is still passed to
        // fillImage.
        videoViewHolder.fillImage(sPlaceHolderImage, false, url);
    }

    /**
     * Load the image only one time because we use the same image everywhere
     */
    public static Drawable getPlaceHolderImage(Context ctx)
    {
        // The first call's context supplies the drawable; later calls ignore their context and
        // return the cached instance.
        if (sPlaceHolderImage == null)
        {
            sPlaceHolderImage = ctx.getResources().getDrawable(R.drawable.video_placeholder);
        }
        return sPlaceHolderImage;
    }
}
