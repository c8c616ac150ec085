/*
 * Base for link post items: it fills the title, body, message and source views that every link
 * layout shares and, when the post has a non-empty link, makes the link container open it with an
 * ACTION_VIEW intent. Subclasses choose the layout and return a BaseLinkViewHolder, which the
 * casts here need.
 */
package com.tellerix.android.newsfeed.templates.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.templates.BaseAdapterItem;
import com.tellerix.android.newsfeed.templates.BaseViewHolder;
import com.tellerix.android.newsfeed.templates.TemplateType;
import com.tellerix.android.newsfeed.templates.TextViewFillerHelper;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.posts.LinkPost;

abstract class BaseLinkAdapterItem extends BaseAdapterItem {
    /**
     * Same post given to the base class, kept as LinkPost so its getters need no cast.
     */
    protected LinkPost mPost;

    public BaseLinkAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, LinkPost post, IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
        mPost = post;
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillView(view, viewHolder, imagesPool);

        // The cast holds because createViewHolder must return a BaseLinkViewHolder.
        BaseLinkViewHolder holder = (BaseLinkViewHolder) viewHolder;
        holder.title.setText(mPost.getTitle());
        holder.body.setText(mPost.getBody());
        // The message gets the inherited linkify manager; the source gets null instead.
        TextViewFillerHelper.fillText(holder.message, mPost.getMessage(), mLinkifyManager);
        TextViewFillerHelper.fillText(holder.linkSource, mPost.getSource(), null);
    }

    @Override
    public void createExpandedViewClickListeners(BaseViewHolder viewHolder) {
        super.createExpandedViewClickListeners(viewHolder);
        
        if (mPost.getLink() != null && !mPost.getLink().isEmpty()) {
            BaseLinkViewHolder baseLinkHolder = (BaseLinkViewHolder) viewHolder;
            
            // findViewById returns null when the inflated layout has no link container, so the
            // listener is skipped then.
            if (baseLinkHolder.linkContainer != null) {
                baseLinkHolder.linkContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link is read from the post at click time and parsed as a URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPost.getLink()));
                            mContext.startActivity(intent);
                        }
                    });
            }
        }
    }

    @Override
    public abstract View createView(ViewGroup parent);

    @Override
    public abstract BaseLinkViewHolder createViewHolder(View convertView);
}
