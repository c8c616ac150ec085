/*
 * Link item with a portrait thumbnail: it shares the thumbnail layout, keeps the portrait image
 * view and hides the landscape one, and prefetches the post image through the pool. When filling a
 * row it shows or hides the message group depending on whether the post has a message.
 */
package com.tellerix.android.newsfeed.templates.link;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.templates.TemplateType;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.fbnewsfeed.R;

public class LinkPortraitImageAdapterItem extends BaseLinkAdapterItem {
    public LinkPortraitImageAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, LinkPost post, IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
    }

    @Override
    public View createView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.nf_post_link_thumb, parent, false);
    }

    @Override
    public BaseLinkViewHolder createViewHolder(View convertView) {
        return new MyViewHolder(convertView);
    }

    @Override
    public void fillImagePool(ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillImagePool(viewHolder, imagesPool);

        MyViewHolder holder = (MyViewHolder) viewHolder;
        imagesPool.prefetchResized(mPost.getImageUrl(), holder.image);
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillView(view, viewHolder, imagesPool);

        MyViewHolder holder = (MyViewHolder) viewHolder;
        // Repeats what super.fillView already set from the same post.
        holder.title.setText(mPost.getTitle());
        holder.body.setText(mPost.getBody());
        // TextUtils.isEmpty treats null and an empty string alike, so both hide the whole message
        // group.
        if (TextUtils.isEmpty(mPost.getMessage())) {
            holder.messageViewGroup.setVisibility(View.GONE);
        } else {
            // Made visible explicitly because a reused row may still have the group hidden from an
            // earlier post without a message.
            holder.messageViewGroup.setVisibility(View.VISIBLE);
            // Plain setText here replaces the text the base class put into the message view.
            holder.message.setText(mPost.getMessage());
        }
        holder.image.setImageDrawable(imagesPool.getResizedImage(mPost.getImageUrl(), holder.image));
    }

    private static class MyViewHolder extends BaseLinkViewHolder {
        ImageView image;

        public MyViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.thumb_portrait_image);
            view.findViewById(R.id.thumb_landscape_image).setVisibility(View.GONE);
        }
    }
}
