/*
 * Subclass of CommentsLayout that carries out its annotations. onFinishInflate inflates
 * fb_comments_layout into this view once, binds the four child fields, wires the load-more click
 * and calls init. loadPage is moved onto BackgroundExecutor. onLoaded and onLoadFailed are posted
 * to a Handler created on the constructing thread, which gives the background fetch its way back
 * to the thread that owns the views. Each build method constructs and inflates in one step for
 * layouts made in code.
 */
package com.tellerix.android.newsfeed.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.fbnewsfeed.R;

public final class CommentsLayout_
    extends CommentsLayout
{

    /**
     * Limits inflation to one time even if onFinishInflate is called again.
     */
    private boolean mAlreadyInflated_ = false;

    private Context context_;
    /**
     * Bound to the constructing thread's Looper, so the layout must be built on the thread that
     * owns its views for the posted callbacks to land there.
     */
    private Handler handler_ = new Handler();

    public CommentsLayout_(Context context) {
        super(context);
        init_();
    }

    public CommentsLayout_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CommentsLayout_(Context context, AttributeSet attrs, int defStyle) {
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
        commentsProgress = findViewById(R.id.comments_progress);
        loadMoreComments = ((TextView) findViewById(R.id.load_more_comments));
        commentsContainer = ((LinearLayout) findViewById(R.id.comments_container));
        commentsCount = ((TextView) findViewById(R.id.comments_count));
        {
            View commentsProgress = findViewById(R.id.load_more_comments);
            if (commentsProgress!= null) {
                commentsProgress.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CommentsLayout_.this.onLoadMoreCommentsClicked();
                    }
                }
                );
            }
        }
        // init runs last, after every field above is bound.
        init();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.fb_comments_layout, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static CommentsLayout build(Context context, AttributeSet attrs, int defStyle) {
        CommentsLayout_ instance = new CommentsLayout_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static CommentsLayout build(Context context, AttributeSet attrs) {
        CommentsLayout_ instance = new CommentsLayout_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CommentsLayout build(Context context) {
        CommentsLayout_ instance = new CommentsLayout_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Posting makes the superclass onLoaded run on the Handler's thread even though loadPage calls
     * it from a background thread; a RuntimeException is logged, not rethrown.
     */
    @Override
    public void onLoaded(final CommentsModel commentsPage, final boolean initiatedByUser) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentsLayout_.super.onLoaded(commentsPage, initiatedByUser);
                } catch (RuntimeException e) {
                    Log.e("CommentsLayout_", "A runtime exception was thrown while executing code in a runnable", e);

                }
            }
        }
        );
    }

    /**
     * Posted like onLoaded, so the failure toast and view changes happen on the Handler's thread.
     */
    @Override
    public void onLoadFailed() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentsLayout_.super.onLoadFailed();
                } catch (RuntimeException e) {
                    Log.e("CommentsLayout_", "A runtime exception was thrown while executing code in a runnable", e);

                }
            }
        }
        );
    }

    /**
     * Returns immediately; the fetch runs on BackgroundExecutor, and a RuntimeException that
     * escapes it is logged, while the superclass method already turns its own exceptions into
     * onLoadFailed.
     */
    @Override
    public void loadPage(final String postId, final int offset, final boolean initiatedByUser) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentsLayout_.super.loadPage(postId, offset, initiatedByUser);
                } catch (RuntimeException e) {
                    Log.e("CommentsLayout_", "A runtime exception was thrown while executing code in a runnable", e);

                }
            }
        }
        );
    }

}
