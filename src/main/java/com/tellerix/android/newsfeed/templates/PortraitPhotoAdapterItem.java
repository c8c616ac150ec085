/*
 * Supplies the row view for a photo post in the portrait layout; everything except the inflated
 * layout is inherited from BasePhotoAdapterItem.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.posts.PhotoPost;
import com.tellerix.fbnewsfeed.R;

/**
 * Implements to display photo post which has a portrait image.
 */
public class PortraitPhotoAdapterItem extends BasePhotoAdapterItem {
  private LayoutInflater mLayoutInflater;

  public PortraitPhotoAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, PhotoPost page, IDataService dataService) {
    super(context, layoutInflater, templateType, page, dataService);
    mLayoutInflater = layoutInflater;
  }

  @Override
  public View createView(ViewGroup parent) {
    // attachToRoot is false, so the list, not this call, adds the view to parent; parent still
    // supplies the layout params.
    return mLayoutInflater.inflate(R.layout.nf_post_photo_portrait, parent, false);
  }

}
