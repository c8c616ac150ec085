/*
 * Link item without an image: it reuses the thumbnail layout with both image views hidden and
 * relies on the base class for holder fields, filling and the click listener.
 */
package com.tellerix.android.newsfeed.templates.link;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.templates.TemplateType;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.fbnewsfeed.R;

public class LinkNoImageAdapterItem extends BaseLinkAdapterItem {
    public LinkNoImageAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, LinkPost post, IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.nf_post_link_thumb, parent, false);
        // Both thumbnails are hidden right after inflation, before any holder is built.
        view.findViewById(R.id.thumb_portrait_image).setVisibility(View.GONE);
        view.findViewById(R.id.thumb_landscape_image).setVisibility(View.GONE);
        return view;
    }

    @Override
    public BaseLinkViewHolder createViewHolder(View convertView) {
        // No image field is needed, so the plain shared holder is returned.
        return new BaseLinkViewHolder(convertView);
    }
}
