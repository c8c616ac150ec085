/*
 * Link item with a small image: it inflates the small link layout and adds the
 * link_content_small_image view to the shared holder. It prefetches the post image for that view
 * through the image pool, then sets the resized drawable from the pool when the row is filled.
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

public class LinkSmallImageAdapterItem extends BaseLinkAdapterItem {
    public LinkSmallImageAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, LinkPost post, IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
    }

    @Override
    public View createView(ViewGroup parent) {
        // attachToRoot is false so parent only provides layout parameters; the list adds the row.
        return mLayoutInflater.inflate(R.layout.nf_post_link_small, parent, false);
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
        imagesPool.prefetchResized(mPost.getImageUrl(), holder.image);
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillView(view, viewHolder, imagesPool);

        MyViewHolder holder = (MyViewHolder) viewHolder;
        // Same URL and view as the earlier prefetchResized call.
        holder.image.setImageDrawable(imagesPool.getResizedImage(mPost.getImageUrl(), holder.image));
    }

    private static class MyViewHolder extends BaseLinkViewHolder {
        ImageView image;

        public MyViewHolder(View view) {
            super(view);

            // Only the small image is added; the text views come from BaseLinkViewHolder.
            image = (ImageView) view.findViewById(R.id.link_content_small_image);
        }
    }
}
