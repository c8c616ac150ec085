/*
 * Holds the views of the expanded album layout: an image container with four image views addressed
 * by slot index, the photo count and the message group. ExpandedAlbumAdapterItem fills these views
 * through the methods below and clears the images on recycle.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

public class ExpandedAlbumViewHolder extends BaseViewHolder {
    /**
     * Slot count shared with the adapter item; it sizes the image view array here and the item's
     * photo and settings arrays.
     */
    public static final int IMAGE_VIEW_COUNT = 4;

    /**
     * Package-visible so the adapter item can read its width and set its tag while waiting for
     * measurement.
     */
    final View              imageContainer;
    private final TextView    mAlbumCountView;
    private final TextView    mMessageTextView;
    private final ViewGroup mMessageViewGroup;

    private final ImageView[] imageViews = new ImageView[IMAGE_VIEW_COUNT];

    public ExpandedAlbumViewHolder(final View view) {
        super(view);
        imageContainer = view.findViewById(R.id.post_album_image_container);
        imageViews[0] = (ImageView) view.findViewById(R.id.post_album_image1);
        imageViews[1] = (ImageView) view.findViewById(R.id.post_album_image2);
        imageViews[2] = (ImageView) view.findViewById(R.id.post_album_image3);
        imageViews[3] = (ImageView) view.findViewById(R.id.post_album_image4);

        mAlbumCountView = (TextView) view
                .findViewById(R.id.post_album_photo_count);
        mMessageViewGroup = (ViewGroup) view
                .findViewById(R.id.post_message_group);
        mMessageTextView = (TextView) view.findViewById(R.id.post_message);
    }

    /**
     * Takes a slot index from 0 to 3 in layout order; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public ImageView getImageView(final int position) {
        return imageViews[position];
    }

    public void setMessage(final String message, final LinkifyUtil.LinkifyManager linkifyManager) {
        // The whole message group is shown only when the filler reports that text was set;
        // otherwise it is removed from layout.
        if (TextViewFillerHelper.fillText(mMessageTextView, message, linkifyManager)) {
            mMessageViewGroup.setVisibility(View.VISIBLE);
        } else {
            mMessageViewGroup.setVisibility(View.GONE);
        }
    }

    public void setAlbumCount(final int albumCount) {
        // A positive count shows the plural string; for example 5 selects the plural form for
        // five. Zero or less makes the view invisible, so it keeps its space.
        if (albumCount > 0) {
            mAlbumCountView.setVisibility(View.VISIBLE);
            final Resources resources = mAlbumCountView.getContext().getResources();
            mAlbumCountView.setText(resources.getQuantityString(R.plurals.post_album_photo_count,
                    albumCount, albumCount));
        } else {
            mAlbumCountView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops every image drawable so a recycled row neither shows nor holds the previous item's
     * images.
     */
    public void recycleView() {
        for (ImageView v : imageViews) {
            v.setImageDrawable(null);
        }
    }

}
