/*
 * Concrete form of InstagramLikersView. On the first onFinishInflate it inflates
 * instagram_likers_layout into itself and assigns avatarsContainer and text by id. Most of the
 * parent's methods use avatarsContainer or text directly, so they must not be called before this
 * step. The build methods run it for views made in code, and XML inflation reaches it through the
 * framework's onFinishInflate.
 */
package com.tellerix.android.instagram.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tellerix.android.instagram.R;

public final class InstagramLikersView_
    extends InstagramLikersView
{

    private Context context_;
    private boolean mAlreadyInflated_ = false;

    public InstagramLikersView_(Context context) {
        super(context);
        init_();
    }

    public InstagramLikersView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public InstagramLikersView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        avatarsContainer = ((InstagramAvatarsContainer) findViewById(R.id.avatars_container));
        text = ((TextView) findViewById(R.id.text));
    }

    @Override
    public void onFinishInflate() {
        // Runs once per instance: a repeated call skips inflating another copy but still reaches
        // super.onFinishInflate.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.instagram_likers_layout, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Each build overload constructs with the matching constructor and then calls onFinishInflate,
     * so the returned view already has its children and fields set.
     */
    public static InstagramLikersView build(Context context) {
        InstagramLikersView_ instance = new InstagramLikersView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static InstagramLikersView build(Context context, AttributeSet attrs) {
        InstagramLikersView_ instance = new InstagramLikersView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static InstagramLikersView build(Context context, AttributeSet attrs, int defStyle) {
        InstagramLikersView_ instance = new InstagramLikersView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
