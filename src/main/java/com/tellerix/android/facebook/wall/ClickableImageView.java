/*
 * Image badge that tints itself while touched. On press it stacks a bitmap of its own size, filled
 * with the overlay color at the overlay alpha, over its current image. On release or cancel it
 * puts the saved image back. The drawable saved in mCache links the press and release halves of
 * onTouchEvent. The constructors set the color and alpha, taking them from XML attributes when
 * given.
 */
package com.tellerix.android.facebook.wall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.QuickContactBadge;

import com.tellerix.facebook.lib.R;

public class ClickableImageView extends QuickContactBadge {

  /**
   * Alpha for the overlay layer, in BitmapDrawable's 0–255 range; the default 70 gives roughly 27%
   * opacity.
   */
  private int mOverlayAlpha;
  private int mOverlayColor;
  /**
   * Original drawable held during a press; null when no press is in progress.
   */
  private Drawable mCache = null;

  public ClickableImageView(Context context) {
    super(context);
    mOverlayAlpha = 70;
    mOverlayColor = 0xff3d5890;
  }

  public ClickableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attributes absent from the XML fall back to the same defaults as the one-argument
    // constructor; recycle releases the array once both are read.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickableImageView);
    mOverlayAlpha = a.getInt(R.styleable.ClickableImageView_overlayAlpha, 70);
    mOverlayColor = a.getColor(R.styleable.ClickableImageView_overlayColor, 0xff3d5890);
    a.recycle();
  }

  public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickableImageView);
    mOverlayAlpha = a.getInt(R.styleable.ClickableImageView_overlayAlpha, 70);
    mOverlayColor = a.getColor(R.styleable.ClickableImageView_overlayColor, 0xff3d5890);
    a.recycle();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      // The image must be a BitmapDrawable with nonzero intrinsic size, since the cast and
      // createBitmap fail otherwise.
      BitmapDrawable backgroundBitmap[] = { null, null };
      // check if we have another instance of a
      // MotionEvent.ACTION_DOWN/MotionEvent.ACTION_UP chain.
      if (mCache != null) {
        backgroundBitmap[0] = (BitmapDrawable) mCache;
      } else {
        backgroundBitmap[0] = (BitmapDrawable) getDrawable();
        mCache = backgroundBitmap[0];
      }
      int width = backgroundBitmap[0].getIntrinsicWidth();
      int height = backgroundBitmap[0].getIntrinsicHeight();
      Bitmap overlayBitmap = Bitmap.createBitmap(width, height,
          Bitmap.Config.ARGB_8888);
      overlayBitmap.eraseColor(mOverlayColor);
      backgroundBitmap[1] = new BitmapDrawable(overlayBitmap);
      backgroundBitmap[1].setAlpha(mOverlayAlpha);
      LayerDrawable xml = new LayerDrawable(backgroundBitmap);
      setImageDrawable(xml);
    } else if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_OUTSIDE
        || action == MotionEvent.ACTION_CANCEL) {
      // Restoring the cached original and clearing the cache lets the next press cache the plain
      // image again rather than the layered one.
      setImageDrawable(mCache);
      mCache = null;
    }

    // Passing every event on keeps the badge's own click handling working.
    return super.onTouchEvent(event);
  }

  public void setHighlightedOutline(boolean value) {
    if (value)
      setBackgroundResource(R.drawable.people_view_friend_header_outline_highlighted);
    else
      setBackgroundResource(R.drawable.people_view_friend_header_outline);
  }
}
