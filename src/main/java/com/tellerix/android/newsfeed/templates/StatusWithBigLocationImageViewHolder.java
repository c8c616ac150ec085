package com.tellerix.android.newsfeed.templates;

import android.view.View;
import android.widget.ImageView;

import com.tellerix.fbnewsfeed.R;

/**
 * Holds reference to views to fill them with data without difficulties
 */
class StatusWithBigLocationImageViewHolder extends BaseStatusViewHolder {
  ImageView mLocationImage;

  public StatusWithBigLocationImageViewHolder(View view) {
    super(view);
    // tag_icon is looked up inside the location view, not the whole row.
    View locationView = view.findViewById(R.id.location);
    mLocationImage = (ImageView) locationView.findViewById(R.id.tag_icon);
  }

  @Override
  public void recycle() {
    super.recycle();
    // Destroys icon which could be not yet loaded.
    mLocationImage.setImageDrawable(null);
  }
}
