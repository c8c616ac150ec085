/*
 * Caches the image, message text and message container views of a photo row so an adapter item can
 * fill them without repeated lookups. setMessage shows or hides the whole message group based on
 * whether the text was filled, and recycleView drops the image before the view is reused.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

/**
 * Holds a reference to views to fill them with data without difficulties.
 */
public class PhotoViewHolder  extends BaseViewHolder {
  /**
   * Package-private so adapter items in this package can read it directly.
   */
  ImageView imageView;
  private TextView mMessageTextView;
  private View mMessageViewGroup;

  public PhotoViewHolder(View view) {
    super(view);
    imageView = (ImageView) view.findViewById(R.id.image);
    mMessageViewGroup = view.findViewById(R.id.post_message_group);
    mMessageTextView = (TextView) view.findViewById(R.id.post_message);
  }

  public void setImage(Drawable image, String url) {
    ImageHelper.setImage(imageView, image, 4);
    ImageHelper.validateImageSize(image, imageView, url);
  }

  public boolean setMessage(String message, LinkifyUtil.LinkifyManager linkifyManager) {
    boolean fillResult = TextViewFillerHelper.fillText(mMessageTextView, message, linkifyManager);
    // The whole group, not just the text view, is hidden when nothing was filled, so an empty
    // message leaves no blank space; the caller gets the same result back.
    if(fillResult) {
      mMessageViewGroup.setVisibility(View.VISIBLE);
    } else {
      mMessageViewGroup.setVisibility(View.GONE);
    }
    return fillResult;
  }

  public void recycleView() {
    // Releases the drawable so a reused row does not keep showing the previous post's photo.
    imageView.setImageDrawable(null);
  }
}
