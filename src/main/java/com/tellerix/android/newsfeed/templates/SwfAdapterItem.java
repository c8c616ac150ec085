/*
 * Shows an SWF post as a message, a title, a body and a preview image in the nf_post_swf layout.
 * The constructor copies the text fields from the post, and fillView writes them through
 * SwfViewHolder. The preview is prefetched and then fetched resized to the holder's image view,
 * using the same URL as the key both times.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.posts.SwfPost;
import com.tellerix.fbnewsfeed.R;

/**
 * Implements to display the SwfPost.
 */
public class SwfAdapterItem extends BaseAdapterItem {

  private final String mTitle;
  private final String mBody;
  private final String mImageUrl;

  public SwfAdapterItem(Context ctx, LayoutInflater layoutInflater, TemplateType type, SwfPost page, IDataService dataService) {
    super(ctx, layoutInflater, type, page, dataService);
    mTitle = page.getTitle();
    mBody = page.getBody();
    // The image URL is percent-decoded once here, so the pool sees the same decoded key in
    // fillImagePool and fillView.
    mImageUrl = Uri.decode(page.getImageUrl());
  }

  @Override
  public View createView(ViewGroup parent) {
    return mLayoutInflater.inflate(R.layout.nf_post_swf, parent, false);
  }

  @Override
  public ViewHolder createViewHolder(View view) {
    return new SwfViewHolder(view);
  }

  @Override
  public void fillView(View view, ViewHolder viewHolder, IImagesPool images) {
    super.fillView(view, viewHolder, images);
    SwfViewHolder swfHolder = (SwfViewHolder) viewHolder;

    // The message is set on every fill, even when empty, so a reused view's old message is
    // overwritten.
    swfHolder.setMessage(mMessage, mLinkifyManager);

    swfHolder.setTitle(mTitle);
    swfHolder.setBody(mBody);
    // With no preview URL the image view is left alone here; recycleView is what clears the
    // earlier drawable.
    if (!TextUtils.isEmpty(mImageUrl)) {
      swfHolder.setImage(images.getResizedImage(mImageUrl, swfHolder.mImageView), mImageUrl);
    }
  }

  @Override
  public void fillImagePool(ViewHolder viewHolder, IImagesPool imagesPool) {
    super.fillImagePool(viewHolder, imagesPool);
    if (!TextUtils.isEmpty(mImageUrl)) {
      SwfViewHolder swfHolder = (SwfViewHolder) viewHolder;
      imagesPool.prefetchResized(mImageUrl, swfHolder.mImageView);
    }
  }

  @Override
  public void recycleView(View view, ViewHolder viewHolder, IImagesPool images) {
    super.recycleView(view, viewHolder, images);
    SwfViewHolder swfHolder = (SwfViewHolder) viewHolder;
    // Clears the holder's texts and image after the base class has done its own recycling.
    swfHolder.recycleView();
  }
}
