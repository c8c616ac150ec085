/*
 * Link item with a landscape thumbnail: it inflates the thumbnail layout that the portrait and
 * no-image items also use, and keeps the landscape image view while hiding the portrait one. It
 * then prefetches and sets the post image through the image pool like the other image items.
 */
package com.tellerix.android.newsfeed.templates.link;

import android.content.Context;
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

public class LinkLandscapeImageAdapterItem extends BaseLinkAdapterItem {
    public LinkLandscapeImageAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, LinkPost post, IDataService dataService) {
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

        // The cast relies on createViewHolder returning MyViewHolder.
        MyViewHolder holder = (MyViewHolder) viewHolder;
        // Prefetch uses the same URL and target view that fillView later passes to
        // getResizedImage.
        imagesPool.prefetchResized(mPost.getImageUrl(), holder.image);
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillView(view, viewHolder, imagesPool);

        MyViewHolder holder = (MyViewHolder) viewHolder;
        holder.image.setImageDrawable(imagesPool.getResizedImage(mPost.getImageUrl(), holder.image));
    }

    private static class MyViewHolder extends BaseLinkViewHolder {
        ImageView image;

        public MyViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.thumb_landscape_image);
            // The shared thumbnail layout holds both image views, so the portrait one is hidden
            // once when the holder is built.
            view.findViewById(R.id.thumb_portrait_image).setVisibility(View.GONE);
        }
    }
}
