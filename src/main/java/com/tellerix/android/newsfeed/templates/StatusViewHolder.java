package com.tellerix.android.newsfeed.templates;

import android.view.View;

/**
 * Holds a reference to views to fill them with data without difficulties
 */
class StatusViewHolder  extends BaseStatusViewHolder{

  /**
   * Adds no view lookups beyond BaseStatusViewHolder.
   */
  public StatusViewHolder(View view) {
    super(view);
  }
}
