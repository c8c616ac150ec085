/*
 * Extends FeedTitleView so that it fills itself from the feed_title layout, binds the title text,
 * shout button and arrow by id, and then runs initViews. The work happens in onFinishInflate. A
 * layout inflater calls it when the view comes from XML, and the build factories call it directly
 * when the view is made in code. A flag keeps the inflation to a single pass.
 */
package com.tellerix.launcher.feed;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.soho.R;

public final class FeedTitleView_ extends FeedTitleView {

	private Context context_;

	/**
	 * Set on the first onFinishInflate, so later calls skip inflating and binding and the children
	 * are never added twice.
	 */
	private boolean mAlreadyInflated_ = false;

	public FeedTitleView_(Context context) {
		super(context);
		init_();
	}

	public FeedTitleView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public FeedTitleView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	private void init_() {
		context_ = getContext();
		if (context_ instanceof Activity) {
			Activity activity = ((Activity) context_);
		}
	}

	/**
	 * Binding must come before initViews, which attaches the click listener to shoutButton and
	 * would fail on a null field.
	 */
	private void afterSetContentView_() {
		titleText = ((TextView) findViewById(R.id.title_text));
		shoutButton = ((ImageView) findViewById(R.id.shout_button));
		titleArrow = ((ImageView) findViewById(R.id.title_arrow));
		initViews();
	}

	@Override
	public void onFinishInflate() {
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.feed_title, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

    public static FeedTitleView build(Context context) {
        FeedTitleView_ instance = new FeedTitleView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static FeedTitleView build(Context context, AttributeSet attrs) {
        FeedTitleView_ instance = new FeedTitleView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static FeedTitleView build(Context context, AttributeSet attrs, int defStyle) {
        FeedTitleView_ instance = new FeedTitleView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
