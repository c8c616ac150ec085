/*
 * Concrete form of InstagramCommentsItem. On the first onFinishInflate it inflates
 * instagram_comment_item into itself, assigns the five view fields by id, and connects the resend
 * button's click to onResendClicked. Rows made in code should come from build, which triggers that
 * step; until it runs, the parent's fields are null and bind would fail.
 */
package com.tellerix.android.instagram.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.android.instagram.R;

public final class InstagramCommentsItem_ extends InstagramCommentsItem {

	private Context context_;
    private boolean mAlreadyInflated_ = false;

    public InstagramCommentsItem_(Context context) {
        super(context);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        userName = ((TextView) findViewById(R.id.user_name));
        resendCommentBtn = findViewById(R.id.resend_comment_btn);
        pendingCommentCover = findViewById(R.id.pending_comment_cover);
        avatar = ((ImageView) findViewById(R.id.avatar));
        commentText = ((TextView) findViewById(R.id.comment_text));
        // The button is looked up again for the listener; if the layout has no such id, the null
        // check skips the wiring and clicks go nowhere.
        View view_resend_comment_btn = findViewById(R.id.resend_comment_btn);
        if (view_resend_comment_btn!= null) {
            view_resend_comment_btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    onResendClicked();
                }

            });
        }
    }

    @Override
    public void onFinishInflate() {
        // Inflating once per instance keeps a repeated call from adding a second copy of the row
        // layout.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.instagram_comment_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static InstagramCommentsItem build(Context context) {
        InstagramCommentsItem_ instance = new InstagramCommentsItem_(context);
        instance.onFinishInflate();
        return instance;
    }

}
