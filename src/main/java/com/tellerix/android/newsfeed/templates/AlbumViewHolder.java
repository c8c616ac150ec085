/*
 * Holds the views of an album row, looked up once by id, and fills the message text and the
 * photo-count label.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

public class AlbumViewHolder extends BaseViewHolder {

    public static final int IMAGE_VIEW_COUNT = 4;

    /**
     * Package-visible, so AlbumAdapterItem can set the image, tags and listeners on it directly.
     */
    final ImageView imageView;
    final View imageContainer;
    private final TextView mMessageTextView;
    private final TextView mAlbumCountView;

    public AlbumViewHolder(View view) {
        super(view);
        imageContainer = view.findViewById(R.id.post_album_image_container);
        imageView = (ImageView) view.findViewById(R.id.post_album_image);
        mAlbumCountView = (TextView) view.findViewById(R.id.post_album_photo_count);
        mMessageTextView = (TextView) view.findViewById(R.id.post_message);
    }

    public void setMessage(String message, LinkifyUtil.LinkifyManager linkifyManager) {
        TextViewFillerHelper.fillText(mMessageTextView, message, linkifyManager);
    }

    public void setAlbumCount(int viewsCount) {
        // A count of zero or below hides the label with INVISIBLE, so it still takes up its layout
        // space.
        if (viewsCount > 0) {
            mAlbumCountView.setVisibility(View.VISIBLE);
            Resources res = mAlbumCountView.getContext().getResources();
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            mAlbumCountView.setText(res.getQuantityString(R.plurals.post_album_photo_count, viewsCount, viewsCount));
        } else {
            mAlbumCountView.setVisibility(View.INVISIBLE);
        }
    }

    public void recycleView() {
        //removing link to old drawable, allowing it to be garbage collected
        imageView.setImageDrawable(null);
    }
}
