/*
 * Caches the views of an SWF post row and fills them through TextViewFillerHelper and ImageHelper.
 * The title and body are filled without a linkify manager, while the message is given one.
 * recycleView empties the texts and the image so the row can be reused for another post.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

/**
 * Holds a reference to views to fill them with data without difficulties
 */
public class SwfViewHolder  extends BaseViewHolder{
  final View mMessageLayout;
  final TextView mMessage;
  final TextView mTitle;
  final TextView mBody;
  /**
   * Package-private so SwfAdapterItem can hand it to the image pool as the sizing target for
   * prefetch and fetch.
   */
  final ImageView mImageView;

  public SwfViewHolder(View view) {
    super(view);
    mMessageLayout = view.findViewById(R.id.post_message_group);
    mMessage = (TextView) view.findViewById(R.id.post_message);
    mTitle = (TextView) view.findViewById(R.id.nf_post_swf_title);
    mBody = (TextView) view.findViewById(R.id.nf_post_swf_body);
    mImageView = (ImageView) view.findViewById(R.id.nf_post_swf_image);
  }

  public void setTitle(String title) {
    TextViewFillerHelper.fillText(mTitle, title, null);
  }

  public void setBody(String body) {
    TextViewFillerHelper.fillText(mBody, body, null);
  }

  public void setMessage(String message, LinkifyUtil.LinkifyManager linkifyManager) {
    TextViewFillerHelper.fillText(mMessage, message, linkifyManager);
  }

  public void setImage(Drawable image, String url) {
    ImageHelper.setImage(mImageView, image, 4);
    ImageHelper.validateImageSize(image, mImageView, url);
  }

  public void recycleView() {
    mMessage.setText(null);
    mTitle.setText(null);
    mBody.setText(null);
    mMessage.setText(null);
    mImageView.setImageDrawable(null);
  }

}
