/*
 * Builds the comments section view: it inflates instagram_comments_layout into itself, looks up
 * the label and the comments container, and then runs the parent's initLayoutParams. Both ways in
 * go through onFinishInflate: the framework calls it after XML inflation, and the static build
 * methods call it directly. A flag makes the inflation and lookups happen once per instance.
 */
package com.tellerix.android.instagram.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellerix.android.instagram.R;

public final class InstagramCommentsContainer_ extends InstagramCommentsContainer {

	private Context context_;
    private boolean mAlreadyInflated_ = false;

    public InstagramCommentsContainer_(Context context) {
        super(context);
        init_();
    }

    public InstagramCommentsContainer_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public InstagramCommentsContainer_(Context context, AttributeSet attrs, int defStyle) {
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
     * Runs right after the layout is inflated, so that by the time initLayoutParams is called both
     * fields hold the found views instead of null.
     */
    private void afterSetContentView_() {
        commentsLabel = ((TextView) findViewById(R.id.comments_label));
        commentsContainer = ((LinearLayout) findViewById(R.id.comments_container));
        initLayoutParams();
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second call from adding another copy of the layout;
        // super.onFinishInflate below still runs on every call.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.instagram_comments_layout, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * A view created in code gets no framework onFinishInflate call, so each build method makes
     * that call itself before returning the view.
     */
    public static InstagramCommentsContainer build(Context context) {
        InstagramCommentsContainer_ instance = new InstagramCommentsContainer_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static InstagramCommentsContainer build(Context context, AttributeSet attrs) {
        InstagramCommentsContainer_ instance = new InstagramCommentsContainer_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static InstagramCommentsContainer build(Context context, AttributeSet attrs, int defStyle) {
        InstagramCommentsContainer_ instance = new InstagramCommentsContainer_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
