/*
 * Shows a status post with a large location picture taken from the post's place. The constructor
 * reduces the place data to a URL and a default flag. fillView and fillImagePool apply the same
 * test to both, so the image that is prefetched is the one later requested. When there is no
 * usable picture, the view falls back to a centered location icon.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.FacebookPlace;
import com.tellerix.facebook.model.Picture;
import com.tellerix.fbnewsfeed.R;

/**
 * Implements displaying FeedPost with big image of the location
 */
public class StatusWithBigLocationImageAdapterItem extends BaseStatusAdapterItem {
  /**
   * Null when the post has no place, no picture, or an empty URL; empty strings are normalized to
   * null here.
   */
  private final String mLocationImageUrl;
  /**
   * Also true when no picture exists, so a missing picture is treated like a default one and is
   * never loaded.
   */
  private final boolean mIsDefaultLocationImage;

  public StatusWithBigLocationImageAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType type, BasicFacebookPost page, IDataService dataService) {
    super(context, layoutInflater, type, page, dataService);
    FacebookPlace place = page.getPlace();
    Picture locationImage = place != null ? place.getPicture() : null;
    String locationImageUrl = locationImage != null ? locationImage.getImageUrl() : null;
    mLocationImageUrl = !TextUtils.isEmpty(locationImageUrl) ? locationImageUrl : null;
    mIsDefaultLocationImage = locationImage != null ? locationImage.isDefault() : true;
  }

  @Override
  public View createView(ViewGroup parent) {
    return mLayoutInflater.inflate(R.layout.nf_post_status_with_big_image_location, parent, false);
  }

  @Override
  public BaseStatusViewHolder createViewHolder(View view) {
    return new StatusWithBigLocationImageViewHolder(view);
  }

  @Override
  public void fillView(View view, ViewHolder viewHolder, IImagesPool images) {
    super.fillView(view, viewHolder, images);
    StatusWithBigLocationImageViewHolder holder = (StatusWithBigLocationImageViewHolder) viewHolder;

    ImageView locationImageView = holder.mLocationImage;
    // Example: a place with a non-default picture and a URL requests the resized image; a default
    // picture or a null URL skips the pool and yields null.
    final Drawable locationImage = !TextUtils.isEmpty(mLocationImageUrl) && !mIsDefaultLocationImage
        ? images.getResizedImage(mLocationImageUrl, locationImageView) : null;
    // A null drawable, whether from the test above or from the pool, selects the icon branch. The
    // scale type is set in both branches because the row view may be reused from the other case.
    if (locationImage != null) {
      locationImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      locationImageView.setImageDrawable(locationImage);
    } else {
      locationImageView.setScaleType(ImageView.ScaleType.CENTER);
      locationImageView.setImageResource(R.drawable.ic_feed_location);
    }
  }

  @Override
  public void fillImagePool(ViewHolder viewHolder, IImagesPool images) {
    super.fillImagePool(viewHolder, images);
    // Same condition as in fillView, so only images that will be shown are prefetched, sized to
    // the location view.
    if (!TextUtils.isEmpty(mLocationImageUrl) && !mIsDefaultLocationImage) {
      StatusWithBigLocationImageViewHolder holder = (StatusWithBigLocationImageViewHolder) viewHolder;
      images.prefetchResized(mLocationImageUrl, holder.mLocationImage);
    }
  }

}
