/*
 * Subclass that wires resource values and setup into InstagramAvatarsContainer. Each constructor
 * reads the avatar gap and size dimensions, and onFinishInflate runs setupLayoutParams once. The
 * build factories call onFinishInflate themselves, so containers made in code get their layout
 * params like inflated ones.
 */
package com.tellerix.android.instagram.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.tellerix.android.instagram.R;

public final class InstagramAvatarsContainer_
    extends InstagramAvatarsContainer
{

  /**
   * Keeps setupLayoutParams to a single run if onFinishInflate is called again.
   */
  private boolean mAlreadyInflated_ = false;

  private Context context_;

  public InstagramAvatarsContainer_(Context context) {
      super(context);
      init_();
  }

  public InstagramAvatarsContainer_(Context context, AttributeSet attrs) {
      super(context, attrs);
      init_();
  }

  public InstagramAvatarsContainer_(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init_();
  }

  private void init_() {
      context_ = getContext();
      if (context_ instanceof Activity) {
          Activity activity = ((Activity) context_);
      }
      Resources resources_ = context_.getResources();
      this.instagramAvatarGap = resources_.getDimensionPixelOffset(R.dimen.instagram_avatar_gap);
      this.instagramAvatarSize = resources_.getDimensionPixelSize(R.dimen.instagram_avatar_size);
  }

  private void afterSetContentView_() {
      setupLayoutParams();
  }

  @Override
  public void onFinishInflate() {
      if (!mAlreadyInflated_) {
          mAlreadyInflated_ = true;
          afterSetContentView_();
      }
      super.onFinishInflate();
  }

  /**
   * Use these when creating from code: a bare constructor leaves mLayoutParams null until
   * onFinishInflate runs.
   */
  public static InstagramAvatarsContainer build(Context context) {
      InstagramAvatarsContainer_ builder = new InstagramAvatarsContainer_(context);
      builder.onFinishInflate();
      return builder;
  }

  public static InstagramAvatarsContainer build(Context context, AttributeSet attrs) {
      InstagramAvatarsContainer_ builder = new InstagramAvatarsContainer_(context, attrs);
      builder.onFinishInflate();
      return builder;
  }

  public static InstagramAvatarsContainer build(Context context, AttributeSet attrs, int defStyle) {
      InstagramAvatarsContainer_ builder = new InstagramAvatarsContainer_(context, attrs, defStyle);
      builder.onFinishInflate();
      return builder;
  }

}
