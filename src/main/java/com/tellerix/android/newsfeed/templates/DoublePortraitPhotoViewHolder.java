/*
 * Holds the two photo sub-views of a double portrait layout and the holder each portrait item
 * builds for its own sub-view.
 */
package com.tellerix.android.newsfeed.templates;

import android.view.View;

import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.fbnewsfeed.R;

public class DoublePortraitPhotoViewHolder implements ViewHolder {

    View leftView;
    View rightView;
    ViewHolder leftHolder;
    ViewHolder rightHolder;

    public DoublePortraitPhotoViewHolder(View view, PortraitPhotoAdapterItem left, PortraitPhotoAdapterItem right) {
        leftView = view.findViewById(R.id.photo1);
        rightView = view.findViewById(R.id.photo2);
        // Built once per view, so later fills skip the sub-view lookups.
        leftHolder = left.createViewHolder(leftView);
        rightHolder = right.createViewHolder(rightView);
    }

}
