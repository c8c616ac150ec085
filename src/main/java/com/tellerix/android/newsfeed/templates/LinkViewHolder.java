/*
 * Holds the child views a link template may contain, found by id so one class serves the full,
 * small and thumbnail layouts; an id absent from a layout leaves its field null. Delegates fill it
 * through the setters, and LinkAdapterItem.recycleView clears its images through recycleView.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;

/**
 * Class holds all references to view that contains in link templates.
 */
public class LinkViewHolder extends BaseViewHolder
{
    ImageView mFullImageView;

    ImageView mThumbPortraitImageView;

    ImageView mThumbLandscapeImageView;

    ImageView mSmallImageView;

    TextView mTitle;

    TextView mBody;

    TextView mMessage;

    View mBigImageHeader;

    View mMessageViewGroup;

    /**
     * Only setters for views present in this layout can be used; the small delegate calls only
     * setSmallImage and the thumbnail delegate only the two thumbnail setters.
     */
    public LinkViewHolder(View view)
    {
        super(view);
        mFullImageView = (ImageView)view.findViewById(R.id.full_image);
        mThumbPortraitImageView = (ImageView)view.findViewById(R.id.thumb_portrait_image);
        mThumbLandscapeImageView = (ImageView)view.findViewById(R.id.thumb_landscape_image);
        mSmallImageView = (ImageView)view.findViewById(R.id.link_content_small_image);
        mTitle = (TextView)view.findViewById(R.id.title);
        mBody = (TextView)view.findViewById(R.id.body);
        mMessage = (TextView)view.findViewById(R.id.post_message);
        mMessageViewGroup = view.findViewById(R.id.post_message_group);
    }

    public void setFullImage(final Drawable img, final String url)
    {
        // Hands the drawable and View.GONE to ImageHelper.setImage, then has ImageHelper check the
        // drawable's size against the view for this url; the other image setters take the same two
        // steps.
        ImageHelper.setImage(mFullImageView, img, View.GONE);
        ImageHelper.validateImageSize(img, mFullImageView, url);
    }

    public void setThumbPortraitImage(final Drawable img, final String url)
    {
        ImageHelper.setImage(mThumbPortraitImageView, img, View.GONE);
        ImageHelper.validateImageSize(img, mThumbPortraitImageView, url);
    }

    public void setThumbLandscapeImage(final Drawable img, final String url)
    {
        ImageHelper.setImage(mThumbLandscapeImageView, img, View.GONE);
        ImageHelper.validateImageSize(img, mThumbLandscapeImageView, url);
    }

    public void setSmallImage(final Drawable img, final String url)
    {
        ImageHelper.setImage(mSmallImageView, img, View.GONE);
        ImageHelper.validateImageSize(img, mSmallImageView, url);
    }

    public boolean setTitle(final String title)
    {
        // Returns fillText's result, which the delegates treat as whether text was set; setMessage
        // is used that way to fall back from message to description.
        return TextViewFillerHelper.fillText(mTitle, title);
    }

    public boolean setBody(final String body)
    {
        return TextViewFillerHelper.fillText(mBody, body);
    }

    boolean setMessage(String message)
    {
        return TextViewFillerHelper.fillText(mMessage, message);
    }

    /**
     * Set how much lines it is available for the titles
     */
    public void setTitleMaxLines(int maxLines)
    {
        // Throws NullPointerException if the layout has no title view; the same holds for
        // setBodyMaxLines without a body view.
        mTitle.setMaxLines(maxLines);
    }

    /**
     * Set how much lines it is available for the body
     */
    public void setBodyMaxLines(int maxLines)
    {
        mBody.setMaxLines(maxLines);
    }

    public void recycleView()
    {
        // The null checks are needed because each layout carries only some of the image views;
        // this clears drawables only, and releasing pool usage is left to the caller.
        if (mFullImageView != null)
        {
            mFullImageView.setImageDrawable(null);
        }
        if (mThumbLandscapeImageView != null)
        {
            mThumbLandscapeImageView.setImageDrawable(null);
        }
        if (mThumbPortraitImageView != null)
        {
            mThumbPortraitImageView.setImageDrawable(null);
        }
        if (mSmallImageView != null)
        {
            mSmallImageView.setImageDrawable(null);
        }
    }
}
