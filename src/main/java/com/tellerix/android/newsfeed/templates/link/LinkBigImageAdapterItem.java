/*
 * Link item with a large image: it inflates the full-image layout and adds the full_image view to
 * the shared holder. It asks the image pool to prefetch the post image for that view, and later
 * sets the pool's resized drawable on it when filling the row.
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

public class LinkBigImageAdapterItem extends BaseLinkAdapterItem {
    public LinkBigImageAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, LinkPost post, IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
    }

    @Override
    public View createView(ViewGroup parent) {
        // Passing false for attachToRoot lets parent supply layout parameters while the list
        // attaches the row itself.
        return mLayoutInflater.inflate(R.layout.nf_post_link_full, parent, false);
    }

    @Override
    public BaseLinkViewHolder createViewHolder(View convertView) {
        return new MyViewHolder(convertView);
    }

    @Override
    public void fillImagePool(ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillImagePool(viewHolder, imagesPool);

        // The cast relies on createViewHolder above returning MyViewHolder.
        MyViewHolder holder = (MyViewHolder) viewHolder;
        imagesPool.prefetchResized(mPost.getImageUrl(), holder.image);
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagesPool) {
        super.fillView(view, viewHolder, imagesPool);

        MyViewHolder holder = (MyViewHolder) viewHolder;
        // Uses the same URL and view that fillImagePool passed to prefetchResized.
        holder.image.setImageDrawable(imagesPool.getResizedImage(mPost.getImageUrl(), holder.image));
    }

    /**
     * Extends the shared holder with the one image view.
     */
    private static class MyViewHolder extends BaseLinkViewHolder {
        ImageView image;

        public MyViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.full_image);
        }
    }
}
