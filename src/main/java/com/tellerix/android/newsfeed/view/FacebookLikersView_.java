/*
 * Subclass that gives FacebookLikersView its content. On the first onFinishInflate it inflates the
 * fb_likers_view layout into itself and looks up the text and avatars_container children by id.
 * The build methods construct an instance and call onFinishInflate at once, so a view made in code
 * has its children before setImagePool or setLiking touch them.
 */
package com.tellerix.android.newsfeed.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;

public final class FacebookLikersView_ extends FacebookLikersView {
	private Context context_;
	private boolean mAlreadyInflated_ = false;

	public FacebookLikersView_(Context context) {
		super(context);
		init_();
	}

	public FacebookLikersView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public FacebookLikersView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}
	
	private void init_() {
		context_ = getContext();
		if (context_ instanceof Activity) {
			Activity activity = (Activity)context_;
		}
	}

	private void afterSetContentView_() {
		text = (TextView) findViewById(R.id.text);
		// The cast requires the avatars_container view in the layout to be a
		// FacebookAvatarsContainer.
		avatarsContainer = (FacebookAvatarsContainer) findViewById(R.id.avatars_container);
	}

	@Override
	public void onFinishInflate() {
		// Without this flag a second onFinishInflate call would inflate the layout again and add a
		// duplicate set of children.
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.fb_likers_view, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	public static FacebookLikersView build(Context context) {
		FacebookLikersView_ instance = new FacebookLikersView_(context);
		instance.onFinishInflate();
		return instance;
	}
	
	public static FacebookLikersView build(Context context, AttributeSet attrs) {
		FacebookLikersView_ instance = new FacebookLikersView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}
	
	public static FacebookLikersView build(Context context, AttributeSet attrs, int defStyle) {
		FacebookLikersView_ instance = new FacebookLikersView_(context, attrs, defStyle);
		instance.onFinishInflate();
		return instance;
	}
}
