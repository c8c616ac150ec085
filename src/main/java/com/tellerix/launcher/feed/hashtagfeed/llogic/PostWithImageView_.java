/*
 * Subclass of PostWithImageView that inflates the hashtag_post_with_image layout into itself and
 * assigns the annotated fields by view id. The static build methods construct an instance and call
 * onFinishInflate directly, because a view created in code is not inflated from XML. The
 * mAlreadyInflated_ flag stops any later call of onFinishInflate from inflating the layout a
 * second time.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.android.commons.view.FitWidthImageView;
import com.tellerix.launcher.feed.hashtagfeed.HashtagView;
import com.tellerix.soho.R;

public final class PostWithImageView_ extends PostWithImageView {
    private Context context_;
    /**
     * Set on the first onFinishInflate; guards against adding the layout's children twice.
     */
    private boolean mAlreadyInflated_ = false;

    public PostWithImageView_(Context context) {
        super(context);
        init_();
    }

    public PostWithImageView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PostWithImageView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = (Activity) context_;
        }
    }

    private void afterSetContentView_() {
        // Must run after inflate, since findViewById only finds the children once the layout has
        // been added to this view.
        message = (TextView) findViewById(R.id.hashtag_message);
        author = (TextView) findViewById(R.id.hashtag_author);
        tag = (HashtagView) findViewById(R.id.hashtag_tag);
        image = (FitWidthImageView) findViewById(R.id.hashtag_image);
        title = (TextView) findViewById(R.id.hashtag_title);
        videoMark = (ImageView) findViewById(R.id.hashtag_video_mark);
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.hashtag_post_with_image, this);
            afterSetContentView_();
        }
        // The superclass hook runs on every call, including a repeated call that skips inflation.
        super.onFinishInflate();
    }

    /**
     * creates the view and inflates its layout
     */
    public static PostWithImageView build(Context context, AttributeSet attrs, int defStyle) {
        PostWithImageView_ instance = new PostWithImageView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * creates the view and inflates its layout
     */
    public static PostWithImageView build(Context context, AttributeSet attrs) {
        PostWithImageView_ instance = new PostWithImageView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * creates the view and inflates its layout
     */
    public static PostWithImageView build(Context context) {
        PostWithImageView_ instance = new PostWithImageView_(context);
        instance.onFinishInflate();
        return instance;
    }
}
