/*
 * Subclass that wires FacebookAvatarsContainer's annotated members. Each constructor reads the gap
 * and size dimensions from resources, and onFinishInflate calls setupLayoutParams once. The build
 * methods construct an instance and call onFinishInflate directly, so a container made in code
 * gets its avatar layout params the same way as one inflated from XML.
 */
package com.tellerix.android.newsfeed.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.tellerix.fbnewsfeed.R;

public final class FacebookAvatarsContainer_ extends FacebookAvatarsContainer {
	private Context context_;
	private boolean mAlreadyInflated_ = false;

	public FacebookAvatarsContainer_(Context context) {
		super(context);
		init_();
	}

	public FacebookAvatarsContainer_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public FacebookAvatarsContainer_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}
	
	private void init_() {
		context_ = getContext();
		if (context_ instanceof Activity) {
			Activity activity = (Activity)context_;
		}
		Resources resources_ = context_.getResources();
		// getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize rounds
		// and keeps at least one pixel for a nonzero value.
		facebookLikersAvatarGap = resources_.getDimensionPixelOffset(R.dimen.facebook_likers_avatar_gap);
		facebookLikersAvatarSize = resources_.getDimensionPixelSize(R.dimen.facebook_likers_avatar_size);
	}

	private void afterSetContentView_() {
		setupLayoutParams();
	}

	@Override
	public void onFinishInflate() {
		// The flag limits setupLayoutParams to one run even if onFinishInflate is reached from
		// both inflation and build.
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	public static FacebookAvatarsContainer build(Context context) {
		FacebookAvatarsContainer_ instance = new FacebookAvatarsContainer_(context);
		instance.onFinishInflate();
		return instance;
	}
	
	public static FacebookAvatarsContainer build(Context context, AttributeSet attrs) {
		FacebookAvatarsContainer_ instance = new FacebookAvatarsContainer_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}
	
	public static FacebookAvatarsContainer build(Context context, AttributeSet attrs, int defStyle) {
		FacebookAvatarsContainer_ instance = new FacebookAvatarsContainer_(context, attrs, defStyle);
		instance.onFinishInflate();
		return instance;
	}
}
