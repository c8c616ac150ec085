/*
 * Renders a wall post as a feed row: a description line built from the author and source names
 * above the linkified post message. The base class supplies the names and message; the description
 * is computed once when the item is created, and fillView writes both texts, hiding whichever is
 * blank.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.fbnewsfeed.R;

/**
 * Implementation of the item presenter for wall posts
 *
 */
public class WallPostAdapterItem extends BaseAdapterItem {
    private final String mDescription;
    
    public WallPostAdapterItem(final Context context, 
            final LayoutInflater layoutInflater, 
            final TemplateType templateType, 
            final BasicFacebookPost post, 
            final IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
        // The description needs both names; if either is empty it stays null and the description
        // view is hidden when filled.
        mDescription = (TextUtils.isEmpty(mAuthorName) || TextUtils.isEmpty(mSourceName)) ? 
                null : context.getString(R.string.wall_post_description_tmpl, mAuthorName, mSourceName);
    }

    @Override
    public View createView(final ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.nf_post_wall_post, parent, false);
    }

    @Override
    public ViewHolder createViewHolder(final View convertView) {
        return new WallPostViewHolder(convertView);
    }

    @Override
    public void fillView(final View view, final ViewHolder holder, final IImagesPool imagesPool) {
        super.fillView(view, holder, imagesPool);
        WallPostViewHolder viewHolder = (WallPostViewHolder) holder;
        TextViewFillerHelper.fillText(viewHolder.mDescription, mDescription, null);
        // The message is linkified with the item's linkify manager, so links in it become tappable
        // when shown.
        TextViewFillerHelper.fillText(viewHolder.mContent, mMessage, mLinkifyManager);
    }
    
    @Override
    public void recycleView(View view, ViewHolder holder, IImagesPool imagesPool) {
        super.recycleView(view, holder, imagesPool);
        WallPostViewHolder viewHolder = (WallPostViewHolder) holder;
        // Recycling is delegated to the view holder after the base class has recycled the shared
        // parts.
        viewHolder.recycle();
    }
}
