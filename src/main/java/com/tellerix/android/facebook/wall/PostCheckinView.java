/*
 * Row view for a check-in post. After the base PostView fills the common fields, it shows the
 * attachment's name and caption, each truncated to the shared attachment length limit and hidden
 * when empty. Instances come from inflate, which needs the post_row_checkin layout to have this
 * class as its root. onFinishInflate binds the two text fields before populateView uses them.
 */
package com.tellerix.android.facebook.wall;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.FacebookPost;
import com.tellerix.android.facebook.lib.FacebookUser;
import com.tellerix.facebook.lib.R;

import java.util.Map;

public class PostCheckinView extends PostView {

  /**
   * Both text fields stay null until onFinishInflate runs.
   */
  public TextView checkInName;
  public TextView checkInText;
  public RelativeLayout imageLayout;

  public PostCheckinView(Context context) {
    super(context);
  }

  public PostCheckinView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public static PostCheckinView inflate(Context context) {
    return (PostCheckinView) PostView.inflate(context, R.layout.post_row_checkin, null);
  }

  @Override
  protected void onFinishInflate() {
    checkInName = (TextView) findViewById(R.id.post_checkin_name);
    checkInText = (TextView) findViewById(R.id.post_checkin_txt);

    super.onFinishInflate();
  }

  @Override
  public void populateView(FacebookUser user, FacebookPost post, int position,
      Map<String, Bitmap> bitmapCache, boolean IOpermitted) {
    // Runs the base population first; the name and caption below are then read through getPost.
    super.populateView(user, post, position, bitmapCache, IOpermitted);
	  
    String name = getPost().getAttachment().getName();
    // Text is capped at MAX_ATTACHMENT_TEXT_LENGTH (420) characters. A 500-character name shows
    // its first 420 plus "...", 423 characters in all. Empty text is cleared and hidden so a
    // recycled row drops the previous post's values.
    if (name.length() != 0) {
      int length = name.length();
      if (length > MAX_ATTACHMENT_TEXT_LENGTH) {
        name = name.substring(0, MAX_ATTACHMENT_TEXT_LENGTH) + "...";
      }
      checkInName.setText(name);
      checkInName.setVisibility(View.VISIBLE);
    }
    else {
      checkInName.setText("");
      checkInName.setVisibility(View.GONE);
    }

    // Same truncation and hiding rule as the name: for example, a 10-character caption is shown
    // whole.
    String caption = getPost().getAttachment().getCaption();
    if (caption.length() != 0) {
      int length = caption.length();
      if (length > MAX_ATTACHMENT_TEXT_LENGTH) {
          caption = caption.substring(0, MAX_ATTACHMENT_TEXT_LENGTH) + "...";
      }	
      checkInText.setText(caption);
      checkInText.setVisibility(View.VISIBLE);
    } else {
      checkInText.setText("");
      checkInText.setVisibility(View.GONE);
    }
  }
}
