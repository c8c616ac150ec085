/*
 * Subclass that wires TagBox's annotated members. It inflates the tag_box layout into itself once,
 * binds tagList and the click listener, then runs onAfterViews. refreshTags is rerouted through
 * BackgroundExecutor and setTags through a Handler, so TagBox reads and formats tags off the UI
 * thread and updates the TextView on the thread that built the view.
 */
package com.tellerix.launcher.feed.hashtagfeed.tag_edit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.tellerix.soho.R;

public final class TagBox_
    extends TagBox
{

    private Context context_;
    private boolean mAlreadyInflated_ = false;
    /**
     * Created in the field initializer, so it posts to the looper of the thread that constructs
     * the view.
     */
    private Handler handler_ = new Handler();

    public TagBox_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        tagList = ((TextView) findViewById(R.id.tag_list));
        View view_tagBox = findViewById(R.id.tag_box);
        if (view_tagBox!= null) {
            view_tagBox.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TagBox_.this.onEditTagsClicked();
                }

            }
            );
        }
        onAfterViews();
    }

    @Override
    public void onFinishInflate() {
        // onFinishInflate runs both after XML inflation and from build, so the flag keeps a second
        // call from adding the layout's children twice.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.tag_box, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * The mechanism to instantiate the custom component TagBox.
     */
    public static TagBox build(Context context, AttributeSet attrs) {
        // Calling onFinishInflate directly gives a view built in code the same inflation and
        // binding as one inflated from XML.
        TagBox_ instance = new TagBox_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void setTags(final String tagText) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // Runtime failures in the posted work are logged instead of reaching the handler's
                // thread.
                try {
                    TagBox_.super.setTags(tagText);
                } catch (RuntimeException e) {
                    Log.e("TagBox_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void refreshTags() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    TagBox_.super.refreshTags();
                } catch (RuntimeException e) {
                    Log.e("TagBox_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
