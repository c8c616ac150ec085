/*
 * Subclass of CommentView that carries out its annotations. It inflates the fb_comment layout into
 * itself, binds the child fields by id and calls initClickListeners. It also reposts
 * onLikingFinished through a Handler, so that call runs on the looper thread that created the
 * view. Each build method constructs an instance and calls onFinishInflate itself, so rows created
 * in code are inflated and bound before use.
 */
package com.tellerix.android.newsfeed.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellerix.fbnewsfeed.R;

public final class CommentView_
    extends CommentView
{

    /**
     * Limits inflation to one time even if onFinishInflate is called again.
     */
    private boolean mAlreadyInflated_ = false;

    private Context context_;
    /**
     * Bound to the constructing thread's Looper, so the view must be constructed on a thread that
     * has one, normally the main thread.
     */
    private Handler handler_ = new Handler();

    public CommentView_(Context context) {
        super(context);
        init_();
    }

    public CommentView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CommentView_(Context context, AttributeSet attrs, int defStyle) {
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
     * Runs right after inflation; the fields must be bound first because initClickListeners
     * dereferences btnLike and userPicture.
     */
    private void afterSetContentView_() {
        userPicture = ((ImageView) findViewById(R.id.user_picture));
        userName = ((TextView) findViewById(R.id.user_name));
        image = ((ImageView) findViewById(R.id.image));
        message = ((TextView) findViewById(R.id.message));
        timestamp = ((TextView) findViewById(R.id.timestamp));
        likesCount = ((TextView) findViewById(R.id.likes_count));
        repliesCount = ((TextView) findViewById(R.id.replies_count));
        btnLike = ((ToggleButton) findViewById(R.id.btn_like));
        btnReply = findViewById(R.id.btn_reply);
        likingProgress = ((ProgressBar) findViewById(R.id.liking_progress));
        initClickListeners();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.fb_comment, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static CommentView build(Context context, AttributeSet attrs, int defStyle) {
        CommentView_ instance = new CommentView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static CommentView build(Context context, AttributeSet attrs) {
        CommentView_ instance = new CommentView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CommentView build(Context context) {
        CommentView_ instance = new CommentView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Returns at once; the state change runs later on the Handler's thread, and a RuntimeException
     * there is logged, not rethrown.
     */
    @Override
    public void onLikingFinished(final boolean isLikeCommand) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentView_.super.onLikingFinished(isLikeCommand);
                } catch (RuntimeException e) {
                    Log.e("CommentView_", "A runtime exception was thrown while executing code in a runnable", e);

                }
            }
        }
        );
    }

}
