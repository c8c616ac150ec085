/*
 * Subclass of PostWithTextOnlyView that inflates hashtag_post_text_only into itself and looks up
 * author, message, tag and title by id. The build methods create an instance and call
 * onFinishInflate by hand, so a view made in code gets its children. The mAlreadyInflated_ flag
 * makes any second call skip inflation.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tellerix.launcher.feed.hashtagfeed.HashtagView;
import com.tellerix.soho.R;

public final class PostWithTextOnlyView_ extends PostWithTextOnlyView {
    private Context context_;
    /**
     * Becomes true on the first onFinishInflate and stays true, so inflation happens at most once
     * per instance.
     */
    private boolean mAlreadyInflated_ = false;

    public PostWithTextOnlyView_(Context context) {
        super(context);
        init_();
    }

    public PostWithTextOnlyView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PostWithTextOnlyView_(Context context, AttributeSet attrs, int defStyle) {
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
        // These lookups need the layout already inflated into this view; run earlier, each would
        // return null.
        tag = (HashtagView) findViewById(R.id.hashtag_tag);
        author = (TextView) findViewById(R.id.hashtag_author);
        title = (TextView) findViewById(R.id.hashtag_title);
        message = (TextView) findViewById(R.id.hashtag_message);
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.hashtag_post_text_only, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * creates the view and inflates its layout
     */
    public static PostWithTextOnlyView build(Context context, AttributeSet attrs, int defStyle) {
        // All three build variants follow the same two steps: construct, then inflate through
        // onFinishInflate.
        PostWithTextOnlyView_ instance = new PostWithTextOnlyView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * creates the view and inflates its layout
     */
    public static PostWithTextOnlyView build(Context context, AttributeSet attrs) {
        PostWithTextOnlyView_ instance = new PostWithTextOnlyView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * creates the view and inflates its layout
     */
    public static PostWithTextOnlyView build(Context context) {
        PostWithTextOnlyView_ instance = new PostWithTextOnlyView_(context);
        instance.onFinishInflate();
        return instance;
    }
}
