/*
 * Shows a plain status post by pairing the nf_post_status layout with a StatusViewHolder; filling
 * and recycling are inherited from BaseStatusAdapterItem.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.fbnewsfeed.R;

/**
 * Implements to display status post.
 */
public class StatusAdapterItem extends BaseStatusAdapterItem {

  public StatusAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType type, BasicFacebookPost page, IDataService dataService) {
    super(context, layoutInflater, type, page, dataService);
  }

  @Override
  public View createView(ViewGroup parent) {
    return mLayoutInflater.inflate(R.layout.nf_post_status, parent, false);
  }

  @Override
  public BaseStatusViewHolder createViewHolder(View view) {
    // The base class fills whatever BaseStatusViewHolder is returned here, so the holder's lookups
    // must match the views in nf_post_status.
    return new StatusViewHolder(view);
  }
}
